package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class BgPreviewContainer extends RelativeLayout {

	/**
	 * Field initializers run after the superclass constructor, so getContext() is already
	 * available here.
	 */
	private ImageView imageView = new ImageView(getContext());

	public BgPreviewContainer(Context context) {
		this(context, null);
	}

	public BgPreviewContainer(Context context, AttributeSet attrs) {
		super(context, attrs);
		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);
		layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		addView(imageView, layoutParams);

		setBackgroundColor(Color.BLACK);
	}

	/**
	 * 将图片按照原长宽比例适应容器长宽，然后居中摆放。
	 *
	 * @param bgImage
	 * @param width
	 * @param height
	 * @return - the width and height of the image or null if it is failed to scale the image.
	 */
	public Point fitBitmap(Bitmap bgImage, int width, int height) {
		// The bitmap is set before the size check, so it is shown even when null is returned.
		imageView.setImageBitmap(bgImage);
		if (height <= 0 || width <= 0) {
			return null;
		}
		int adjustedWidth = width;
		int adjustedHeight = height;
		int imageWidth = bgImage.getWidth();
		int imageHeight = bgImage.getHeight();
		// Landscape example: 2000x1000 in 1080x1920 gives scaledHeight 540, so the box is
		// 1080x540. If the scaled height exceeds the container, the height stays and the width is
		// scaled from it.
		if (imageWidth >= imageHeight) {
			int scaledHeight = (int) (width * 1.0f / imageWidth * imageHeight);
			if (scaledHeight <= height) {
				adjustedHeight = scaledHeight;
			} else {
				adjustedWidth = (int) (height * 1.0f / imageHeight * imageWidth);
			}
		} else {
			// Portrait example: 1000x2000 in 1080x1920 gives scaledWidth 960, so the box is
			// 960x1920. If it is too wide, the width stays and the height is scaled from it.
			int scaledWidth = (int) (height * 1.0f / imageHeight * imageWidth);
			if (scaledWidth > width) {
				adjustedHeight = (int) (width * 1.0f / imageWidth * imageHeight);
			} else {
				adjustedWidth = scaledWidth;
			}
		}
		LayoutParams layoutParams = (LayoutParams) imageView.getLayoutParams();
		if (layoutParams != null) {
			layoutParams.height = adjustedHeight;
			layoutParams.width = adjustedWidth;
			layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
			imageView.setLayoutParams(layoutParams);
			return new Point(adjustedWidth, adjustedHeight);
		} else {
			return null;
		}
	}

	/**
	 * Edges are given in parent coordinates, and negative values are clamped to 0.
	 */
	public Rect getBgImageBorderRect() {
		if (imageView != null) {
			int left = (int) imageView.getX();
			int top = (int) imageView.getY();
			int width = imageView.getWidth();
			int height = imageView.getHeight();
			int right = left + width <= 0 ? 0 : left + width;
			int bottom = top + height <= 0 ? 0 : top + height;
			left = left <= 0 ? 0 : left;
			top = top <= 0 ? 0 : top;
			return new Rect(left, top, right, bottom);
		}
		return new Rect(0, 0, 0, 0);
	}
}
