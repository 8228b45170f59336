/*
 * A black RelativeLayout holding one centred, stretched ImageView. fitBitmap sizes that view so
 * the bitmap keeps its aspect ratio inside given bounds. getBgImageBorderRect reports where the
 * image ends up, with negative edges clamped to 0.
 */
package com.quatetec.plugins.scanner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BgPreviewContainer extends RelativeLayout {

    /**
     * Field initializers run after the superclass constructor, so getContext() is already valid
     * here.
     */
    private ImageView imageView = new ImageView(getContext());

    public BgPreviewContainer(Context context) {
        this(context, null);
    }

    public BgPreviewContainer(Context context, AttributeSet attrs) {
        super(context, attrs);
        android.widget.RelativeLayout.LayoutParams lp = new android.widget.RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // FIT_XY stretches the bitmap to fill the view, so the aspect ratio is kept only by the
        // size fitBitmap computes.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        addView(imageView, lp);

        // 设置背景颜色
        setBackgroundColor(Color.BLACK);
    }

    public Point fitBitmap(Bitmap bitmap, int initWidth, int initHeight) {
        imageView.setImageBitmap(bitmap);
        // With no usable bounds, the bitmap is still shown, but nothing is resized and null is
        // returned.
        if (initWidth <= 0 || initHeight <= 0) {
            return null;
        }
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();

        int w = initWidth;
        int h = initHeight;
        // For example, a 2000x1000 bitmap in 1080x1920 bounds gives a height of 1080/2000*1000 =
        // 540, so the view is 1080x540. A 1000x2000 bitmap gives a width of 1920/2000*1000 = 960,
        // so the view is 960x1920.
        if (width >= height) {
            int scaledHeight = (int) (initWidth * 1.0f / width * height);
            if (scaledHeight <= initHeight) {
                h = scaledHeight;
            } else {
                w = (int) (initHeight * 1.0f / height * width);
            }
        } else {
            int scaledWidth = (int) (initHeight * 1.0f / height * width);
            if (scaledWidth > initWidth) {
                h = (int) (initWidth * 1.0f / width * height);
            } else {
                w = scaledWidth;
            }
        }

        // These are the params added in the constructor, so the cast holds and null occurs only if
        // the view has lost them.
        RelativeLayout.LayoutParams params = (LayoutParams) imageView.getLayoutParams();

        if (params != null) {
            params.height = h;
            params.width = w;
            params.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageView.setLayoutParams(params);

            return new Point(w,h);
        } else {
            return null;
        }
    }

    public Rect getBgImageBorderRect() {
        if (null != imageView) {
            // Position and size come from the last layout pass, so calling this right after
            // fitBitmap may still report the old size.
            int left = (int) imageView.getX();
            int top = (int) imageView.getY();
            int right = left + imageView.getWidth();
            int bottom = top + imageView.getHeight();
            // Each edge is clamped to 0 on its own.
            return new Rect(left > 0 ? left : 0, top > 0 ? top : 0, right > 0 ? right : 0, bottom > 0 ? bottom : 0);
        } else {
            return new Rect(0, 0, 0, 0);
        }
    }
}
