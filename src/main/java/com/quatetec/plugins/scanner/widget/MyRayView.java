/*
 * A scan line that slides down this view in a repeating two-second cycle. It fades in over the
 * first fifth of each cycle and out over the last fifth. startRay needs a laid-out view and does
 * nothing while already running. stopRay may be called from any thread and does the reset on the
 * main thread.
 */
package com.quatetec.plugins.scanner.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatetec.plugins.scanner.R;

public class MyRayView extends FrameLayout {

    private Animation animation;

    private ImageView rayImage;
    private boolean animating = false;

    public MyRayView(Context context) {
        this(context, null);
    }

    public MyRayView(Context context, AttributeSet attrs) {
        super(context, attrs);

        rayImage = new ImageView(context);
        rayImage.setScaleType(ImageView.ScaleType.FIT_XY);
        rayImage.setBackgroundResource(R.drawable.my_scan_ray);
        // Hidden until startRay, and hidden again on reset.
        rayImage.setVisibility(View.INVISIBLE);

        final LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        addView(rayImage, params);
    }

    private void resetAnimation() {
        if (animation != null) {
            animation.cancel();
        }

        rayImage.clearAnimation();
        rayImage.setVisibility(View.INVISIBLE);
        animating = false;
    }

    public void startRay() {
        // Before layout the height is 0 and no travel distance exists, so the call returns and has
        // to be repeated after layout.
        if (getHeight() <= 0) {
            return;
        }

        // The flag makes repeated calls harmless while the animation is running.
        if (animating) {
            return;
        }

        final int frameCorner = getResources().getDimensionPixelSize(
                R.dimen.my_scan_window_corner_width);

        animating = true;

        rayImage.setVisibility(View.VISIBLE);

        // must defined in here base on frameCorner
        animation = new Animation() {
            @Override
            protected void applyTransformation(float interpolatedTime,
                    Transformation t) {
                // 0.0 ~ 0.2 alpha: 0.0 ~ 1.0
                if (interpolatedTime <= 0.2) {
                    // At t = 0.1 the alpha is 0.5. Between 0.2 and 0.8 it is left at whatever
                    // value was set last.
                    getRayImage().setAlpha((float) (interpolatedTime / 0.2));
                }

                // slide the ray down, starting at half the corner width
                final float offset = (frameCorner / 2)
                        + ((getHeight() - frameCorner - getRayImage()
                                .getHeight()) * interpolatedTime);
                // With a corner width of 20, a height of 600 and a 20px ray, the offset is 10 +
                // 560·t, going from 10 at t = 0 to 570 at t = 1.
                getRayImage().setTranslationY(offset);

                // 0.8 ~ 1.0 alpha: 1.0 ~ 0.0
                if (interpolatedTime >= 0.8) {
                    getRayImage().setAlpha(
                            (float) ((1.0f - interpolatedTime) / 0.2));
                }
            }
        };
        animation.setInterpolator(new LinearInterpolator());
        animation
                .setRepeatCount(Animation.INFINITE);
        animation.setDuration(2000);

        rayImage.startAnimation(animation);
    }

    public void stopRay() {
        // The animation and view calls must run on the main thread, so calls from other threads
        // are posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            resetAnimation();
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    resetAnimation();
                }
            });
        }
    }

    private ImageView getRayImage() {
        return rayImage;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // The view's animation is cleared when it leaves the window, so it does not keep running
        // on a detached view.
        if (animation != null) {
            rayImage.clearAnimation();
        }
    }
}
