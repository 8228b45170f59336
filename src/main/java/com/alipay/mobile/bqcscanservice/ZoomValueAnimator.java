/*
 * Animates a float from start to start + range over a duration that defaults to 300 ms. It drives
 * a 0-to-1 ValueAnimator and maps each fraction linearly onto the range. Each value goes to an
 * optional listener, along with start and end callbacks. The setters return this, so the factory
 * result can be configured in a chain before start().
 */
package com.alipay.mobile.bqcscanservice;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.os.Looper;

public class ZoomValueAnimator {
	/**
	 * Duration in milliseconds; it is read only when start() builds the animator, so changes after
	 * start() do not affect a running animation.
	 */
	private long duration = 300;
	private float start;
	private float range;

	private ZoomValueAnimatorListener listener;

	private ZoomValueAnimator setRange(float start, float range) {
		this.start = start;
		this.range = range;
		return this;
	}

	/**
	 * 此方法在非主线程中没有Looper的情况下会返回null，导致空指针异常，需要确认调用的地方在主线程中。
	 * @param start 开始的值
	 * @param range 动画变化值的范围，一般为“目标值-开始值”
	 * @return 动画对象，没有Looper时为null
	 */
	public static ZoomValueAnimator createZoomValueAnimator(float start, float range) {
		if (Looper.myLooper() == null) {
			return null;
		}

		return new ZoomValueAnimator().setRange(start, range);
	}

	public ZoomValueAnimator setDuration(long duration) {
		this.duration = duration;
		return this;
	}

	public ZoomValueAnimator setZoomValueAnimatorListener(ZoomValueAnimatorListener listener) {
		this.listener = listener;
		return this;
	}

	public void start() {
		// The animator always runs from 0 to 1 and the real value is derived per frame, so start
		// and range never reach the platform animator.
		ValueAnimator anim = ValueAnimator.ofFloat(0f, 1f);
		anim.setDuration(duration);
		anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				if (null != animation) {
					float fraction = (Float) animation.getAnimatedValue();
					// Linear mapping; for example start 1.0, range 3.0 and fraction 0.5 give 1.0 +
					// 3.0 * 0.5 = 2.5, and the last frame yields start + range.
					float value = start + range * fraction;
					if (null != listener) {
						listener.onAnimationUpdate(value);
					}
				}
			}
		});

		// Only start and end are forwarded; repeat and cancel have empty bodies.
		anim.addListener(new Animator.AnimatorListener() {

			@Override
			public void onAnimationStart(Animator animation) {
				if (null != listener) {
					listener.onAnimationStart();
				}
			}

			@Override
			public void onAnimationRepeat(Animator animation) {

			}

			@Override
			public void onAnimationEnd(Animator animation) {
				if (null != listener) {
					listener.onAnimationEnd();
				}
			}

			@Override
			public void onAnimationCancel(Animator animation) {

			}
		});

		// Each call builds a new ValueAnimator, so calling start() twice runs two animations that
		// share the same listener.
		anim.start();
	}

	/**
	 * 监听当前动画值变化，动画开始结束的回调接口
	 *
	 */
	public interface ZoomValueAnimatorListener {
		/**
		 * 回调当前计算出的动画值
		 * @param currentValue 当前动画值
		 */
		public void onAnimationUpdate(float currentValue);

		/**
		 * 回调动画开始
		 */
		public void onAnimationStart();

		/**
		 * 回调动画结束
		 */
		public void onAnimationEnd();
	}
}
