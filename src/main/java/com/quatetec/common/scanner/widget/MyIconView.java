/*
 * Tappable marker for one of several scan results. It starts invisible with a fixed square size
 * taken from a dimension resource, and updatePosition centres it on the result's centre point
 * inside the parent and then shows it. Selection is held in its own field, which MyScanView's
 * click handler reads to hide the other icons.
 */
package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.graphics.Point;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatImageView;

import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.quatetec.common.R;

public class MyIconView extends AppCompatImageView {

	private final RelativeLayout.LayoutParams layoutParams;
	private ViewGroup parentView;
	private MPScanResult scanResult;
	private boolean selected;

	public MyIconView(Context context, final ViewGroup parent, MPScanResult result) {
		super(context);
		parentView = parent;
		scanResult = result;
		setVisibility(INVISIBLE);
		setImageResource(R.drawable.my_scan_icon_enter);
		int iconSize = context.getResources().getDimensionPixelSize(R.dimen.my_scan_multi_codes_icon_widths);
		layoutParams = new RelativeLayout.LayoutParams(iconSize, iconSize);
	}

	public void updatePosition() {
		// A result without a centre point keeps its icon invisible. The width and height read
		// below are only non-zero after layout, so this must run after layout, as MyScanView does
		// by posting it.
		Point centerPoint = scanResult.getCenterPoint();
		if (centerPoint == null) {
			return;
		}
		int centerX = centerPoint.x;
		int centerY = centerPoint.y;

		int childWidth = getWidth();
		int childHeight = getHeight();

		int childLeft = Math.max(centerX - childWidth / 2, 0);
		int childTop = Math.max(centerY - childHeight / 2, 0);

		// The clamp lets the icon's centre, not its right edge, reach the parent's edge. For
		// example, with a parent 1080 wide, an icon 96 wide and a centre x of 1100, left is 1052;
		// it is clamped to 1032, whose centre is 1080.
		if (childLeft + childWidth / 2 > parentView.getWidth()) {
			childLeft = parentView.getWidth() - childWidth / 2;
		}

		if (childTop + childHeight / 2 > parentView.getHeight()) {
			childTop = parentView.getHeight() - childHeight / 2;
		}
		setX(childLeft);
		setY(childTop);
		setVisibility(VISIBLE);
	}

	public MPScanResult getResult() {
		return scanResult;
	}

	@Override
	public RelativeLayout.LayoutParams getLayoutParams() {
		return layoutParams;
	}

	@Override
	public boolean isSelected() {
		return selected;
	}

	@Override
	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
