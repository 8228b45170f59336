// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.android.phone.scancode.export.adapter;

import android.graphics.Point;
import android.graphics.Rect;

/** One decoded code: its text and, when known, its bounds in the scanned image's pixels. */
public class MPScanResult {

	private final String text;
	private final Rect rect;
	private Point centerPoint;

	public MPScanResult(String text, Rect rect) {
		this.text = text;
		this.rect = rect;
	}

	public String getText() {
		return text;
	}

	public Rect getRect() {
		return rect;
	}

	public Point getCenterPoint() {
		return centerPoint;
	}

	public void setCenterPoint(Point centerPoint) {
		this.centerPoint = centerPoint;
	}
}
