/*
 * Draws a scan window. A shadow fills everything outside the rectangle given to setBounds, and
 * four corner bitmaps mark its corners. The view stays invisible until setBounds stores the
 * rectangle, requests a redraw and shows it. The shadow color comes from the styleable shadowColor
 * attribute and can be changed with setShadowColor; setCornerColor recolors the corners.
 */
package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.media.BitmapUtils;

import com.quatetec.common.R;

public class FinderView extends View {

	private int shadowColor;
	private Paint paint;

	private Bitmap cornerLeftTop;
	private Bitmap cornerRightTop;
	private Bitmap cornerLeftBottom;
	private Bitmap cornerRightBottom;

	private int left;
	private int top;
	private int right;
	private int bottom;

	public FinderView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(context, attrs);
	}

	public FinderView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, attrs);
	}

	private void readAttributes(Context context, AttributeSet attrs) {
		if (attrs != null) {
			TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.scan);
			// Without an AttributeSet this read is skipped and shadowColor stays 0, which is fully
			// transparent, until setShadowColor is called.
			shadowColor = a.getColor(R.styleable.scan_shadowColor, 0x96000000);
			a.recycle();
		}
	}

	private void drawCorners(Canvas canvas) {
		// Alpha is reset to opaque because drawShadow left the paint carrying the shadow color's
		// alpha, which would otherwise fade the corners.
		paint.setAlpha(255);
		canvas.drawBitmap(cornerLeftTop, left, top, paint);
		// The right and bottom corners are offset by their bitmap size so each one sits inside the
		// window, flush with its edges.
		canvas.drawBitmap(cornerRightTop, right - cornerRightTop.getWidth(), top, paint);
		canvas.drawBitmap(cornerLeftBottom, left, bottom - cornerLeftBottom.getHeight(), paint);
		canvas.drawBitmap(cornerRightBottom, right - cornerRightBottom.getWidth(), bottom - cornerRightBottom.getHeight(), paint);
	}

	private void drawShadow(Canvas canvas) {
		paint.setColor(shadowColor);

		// Four non-overlapping bands: full-width strips above and below the window, and side
		// strips only from top to bottom. For example, a 1080x1920 view with window 140,560 to
		// 940,1360 paints rows 0 to 560 and 1360 to 1920, plus columns 0 to 140 and 940 to 1080
		// between them.
		canvas.drawRect(0, 0, getWidth(), top, paint);
		canvas.drawRect(0, top, left, bottom, paint);
		canvas.drawRect(right, top, getWidth(), bottom, paint);
		canvas.drawRect(0, bottom, getWidth(), getHeight(), paint);
	}

	private void init(Context context, AttributeSet attrs) {
		readAttributes(context, attrs);
		setVisibility(INVISIBLE);
		loadCornerBitmaps(context);
		paint = new Paint();
		paint.setAntiAlias(true);
	}

	private void loadCornerBitmaps(Context context) {
		Resources resources = context.getResources();
		cornerLeftTop = BitmapFactory.decodeResource(resources, R.drawable.scan_window_corner_left_top);
		cornerRightTop = BitmapFactory.decodeResource(resources, R.drawable.scan_window_corner_right_top);
		cornerLeftBottom = BitmapFactory.decodeResource(resources, R.drawable.scan_window_corner_left_bottom);
		cornerRightBottom = BitmapFactory.decodeResource(resources, R.drawable.scan_window_corner_right_bottom);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);
		drawShadow(canvas);
		drawCorners(canvas);
	}

	public void setBounds(int left, int top, int right, int bottom) {
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
		invalidate();
		setVisibility(VISIBLE);
	}

	public void setCornerColor(int color) {
		// No invalidate here, so the new color appears on the next redraw, such as the one
		// setBounds requests.
		cornerLeftTop = BitmapUtils.replaceColor(cornerLeftTop, color);
		cornerRightTop = BitmapUtils.replaceColor(cornerRightTop, color);
		cornerLeftBottom = BitmapUtils.replaceColor(cornerLeftBottom, color);
		cornerRightBottom = BitmapUtils.replaceColor(cornerRightBottom, color);
	}

	public void setShadowColor(int color) {
		shadowColor = color;
	}
}
