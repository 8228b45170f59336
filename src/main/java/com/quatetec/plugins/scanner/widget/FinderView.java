/*
 * An overlay that dims everything outside a frame rectangle and draws a corner bitmap inside each
 * of the frame's four corners. It stays invisible until setFrame supplies the frame, which RayView
 * does on each layout. The shadow colour comes from the "scan" styleable attributes; without
 * attributes it stays 0 until setShadowColor is called. Colour setters change state without
 * redrawing, so their effect appears on the next draw.
 */
package com.quatetec.plugins.scanner.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.ColorInt;
import androidx.annotation.Nullable;

import com.quatetec.plugins.scanner.R;

import l6.BitmapTintUtils;

public class FinderView extends View {

    private int frameLeft;
    private int frameTop;
    private int frameRight;
    private int frameBottom;
    private Bitmap cornerLeftTop;
    private Bitmap cornerRightTop;
    private Bitmap cornerLeftBottom;
    private Bitmap cornerRightBottom;
    private int shadowColor;

    private Paint paint;

    public FinderView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public FinderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    private void readAttributes(Context context, @Nullable AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.scan);

        // The default, when the attribute is absent, is a translucent black.
        shadowColor = a.getColor(R.styleable.scan_shadowColor, 0x96000000);

        a.recycle();
    }

    /**
     * The right and bottom bitmaps are shifted back by their own width or height, so every corner
     * sits inside the frame.
     */
    private void drawCorners(Canvas canvas) {

        // drawShadow has just set the paint colour, including the shadow's alpha. Resetting the
        // alpha to 255 keeps the corners opaque.
        paint.setAlpha(255);

        // pre corner_left_top
        canvas.drawBitmap(cornerLeftTop, frameLeft, frameTop, paint);

        // pre corner_right_top
        canvas.drawBitmap(cornerRightTop, frameRight - cornerRightTop.getWidth(), frameTop, paint);

        // pre corner_left_bottom
        canvas.drawBitmap(cornerLeftBottom, frameLeft, frameBottom - cornerLeftBottom.getHeight(),
                paint);

        // pre corner_right_bottom
        canvas.drawBitmap(cornerRightBottom, frameRight - cornerRightBottom.getWidth(),
                frameBottom - cornerRightBottom.getHeight(), paint);
    }

    /**
     * The four rectangles tile the area outside the frame without overlap. The top and bottom
     * strips span the full width; the left and right strips cover only frameTop to frameBottom.
     */
    private void drawShadow(Canvas canvas) {

        paint.setColor(shadowColor);

        // top
        canvas.drawRect(0, 0, getWidth(), frameTop, paint);

        // left
        canvas.drawRect(0, frameTop, frameLeft, frameBottom, paint);

        // right
        canvas.drawRect(frameRight, frameTop, getWidth(), frameBottom, paint);

        // bottom
        canvas.drawRect(0, frameBottom, getWidth(), getHeight(), paint);
    }

    private void init(Context context, @Nullable AttributeSet attrs) {
        readAttributes(context, attrs);
        // Hidden until setFrame. With the default frame of 0,0,0,0, the bottom strip alone would
        // shade the whole view.
        setVisibility(INVISIBLE);

        loadCorners(context);

        paint = new Paint();
        paint.setAntiAlias(true);
    }

    private void loadCorners(Context context) {

        Resources res = context.getResources();

        cornerLeftTop = BitmapFactory.decodeResource(res,
                R.drawable.scan_window_corner_left_top);

        cornerRightTop = BitmapFactory.decodeResource(res,
                R.drawable.scan_window_corner_right_top);

        cornerLeftBottom = BitmapFactory.decodeResource(res,
                R.drawable.scan_window_corner_left_bottom);

        cornerRightBottom = BitmapFactory.decodeResource(res,
                R.drawable.scan_window_corner_right_bottom);
    }

    /**
     * The shadow and corners are drawn after super.draw, so they appear over the background and
     * content.
     */
    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);

        drawShadow(canvas);
        drawCorners(canvas);
    }

    public void setFrame(int l, int t, int r, int b) {
        frameLeft = l;
        frameTop = t;
        frameRight = r;
        frameBottom = b;

        // redraw with the new frame
        invalidate();

        // The first call to setFrame is what makes the overlay appear.
        setVisibility(VISIBLE);
    }

    /**
     * Each bitmap is replaced by its tinted version, with no invalidate, so the new colour shows
     * on the next redraw.
     */
    public void setCornerColor(@ColorInt int color) {
        cornerLeftTop = BitmapTintUtils.tint(cornerLeftTop, color);
        cornerRightTop = BitmapTintUtils.tint(cornerRightTop, color);
        cornerLeftBottom = BitmapTintUtils.tint(cornerLeftBottom, color);
        cornerRightBottom = BitmapTintUtils.tint(cornerRightBottom, color);
    }

    public void setShadowColor(int color) {
        shadowColor = color;
    }
}
