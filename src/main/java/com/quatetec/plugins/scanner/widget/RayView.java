/*
 * An image view whose laid-out bounds are stored in a rect and passed to an attached FinderView as
 * its frame, so the clear window follows this view's position.
 */
package com.quatetec.plugins.scanner.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

public class RayView extends AppCompatImageView {

    private final Rect rect = new Rect();
    private FinderView finderView;

    public RayView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public RayView(Context context) {
        super(context);
    }

    /**
     * This returns the same instance each time, and it is updated on each layout.
     */
    public Rect getRect() {
        return rect;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // These bounds are relative to the parent, and FinderView uses them directly as its frame
        // coordinates.
        rect.set(left, top, right, bottom);

        if (finderView != null) {
            finderView.setFrame(left, top, right, bottom);
        }
    }

    /**
     * If this is set after layout, the finder gets its frame only on the next layout.
     */
    public void setFinderView(FinderView finderView) {
        this.finderView = finderView;
    }
}
