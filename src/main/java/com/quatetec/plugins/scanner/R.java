package com.quatetec.plugins.scanner;

public final class R {}
