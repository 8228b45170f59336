/*
 * Image view that stores its layout rectangle, in parent coordinates, on every layout. When a
 * FinderView is attached, it also passes that rectangle to it as the window bounds, which makes it
 * visible.
 */
package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

public class RayView extends AppCompatImageView {

	private final Rect rect = new Rect();

	private FinderView finderView;

	public RayView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public RayView(Context context) {
		super(context);
	}

	/**
	 * Returns the field itself, so the caller sees later layout updates.
	 */
	public Rect getRect() {
		return rect;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		rect.set(left, top, right, bottom);
		if (finderView != null) {
			finderView.setBounds(left, top, right, bottom);
		}
	}

	public void setFinderView(FinderView finderView) {
		this.finderView = finderView;
	}
}
