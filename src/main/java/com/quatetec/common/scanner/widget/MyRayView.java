/*
 * Animated scan line. beginRay shows an image and slides it down the view every 2000 ms, repeating
 * without end, and fades it in over the first fifth and out over the last fifth of each pass.
 * endRay cancels the animation and hides the image; when called off the main thread, it posts that
 * work to the main thread. The animating flag keeps repeated beginRay calls from stacking
 * animations.
 */
package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.quatetec.common.R;

public class MyRayView extends FrameLayout {

	private boolean animating = false;

	private Animation animation;

	private ImageView rayImage;

	public MyRayView(Context context) {
		this(context, null);
	}

	public MyRayView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rayImage = new ImageView(context);
		rayImage.setScaleType(ImageView.ScaleType.FIT_XY);
		rayImage.setBackgroundResource(R.drawable.my_scan_ray);
		rayImage.setVisibility(INVISIBLE);
		addView(rayImage, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
	}

	public void beginRay() {
		// Before layout the height is 0, so the call is ignored and not retried; a later beginRay
		// is needed.
		if (getHeight() <= 0) {
			return;
		}
		if (animating) {
			return;
		}
		final int cornerWidth = getResources().getDimensionPixelSize(R.dimen.my_scan_window_corner_width);
		animating = true;
		rayImage.setVisibility(VISIBLE);
		animation = new Animation() {
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				// Alpha rises linearly from 0 to 1 as time goes from 0 to 0.2; for example, 0.1
				// gives 0.5.
				if (interpolatedTime <= 0.2) {
					rayImage.setAlpha((float) (interpolatedTime / 0.2));
				}
				float layoutHeight = getHeight() - cornerWidth;
				// For example, with a height of 800, a corner width of 20 and an image 10 tall,
				// this gives 10 at time 0 and 780 at time 1, where the image's bottom sits 10
				// above the view's bottom.
				float translationY = cornerWidth / 2 + (layoutHeight - rayImage.getHeight()) * interpolatedTime;
				rayImage.setTranslationY(translationY);
				if (interpolatedTime >= 0.8) {
					rayImage.setAlpha((float) ((1 - interpolatedTime) / 0.2));
				}
			}
		};
		animation.setInterpolator(new LinearInterpolator());
		animation.setRepeatCount(Animation.INFINITE);
		animation.setDuration(2000);
		rayImage.startAnimation(animation);
	}

	private void resetRay() {
		if (animation != null) {
			animation.cancel();
		}
		rayImage.clearAnimation();
		rayImage.setVisibility(INVISIBLE);
		animating = false;
	}

	public void endRay() {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			resetRay();
		} else {
			// Off the main thread, the reset is posted so that the animation and visibility are
			// only touched on the main thread.
			post(new Runnable() {
				@Override
				public void run() {
					resetOnMainThread(MyRayView.this);
				}
			});
		}
	}

	private static void resetOnMainThread(MyRayView rayView) {
		rayView.resetRay();
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Stops the repeating animation while the view is detached; a later beginRay starts it again.
		if (animation != null) {
			rayImage.clearAnimation();
			animating = false;
		}
	}
}
