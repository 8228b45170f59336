package com.quatetec.platform.update.diff;

public final class R {}
