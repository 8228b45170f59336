/*
 * Custom scanner UI. It inflates the scan layout, wires the back, gallery and torch clicks, and
 * starts or stops the ray on camera and scan callbacks. One result goes straight to the
 * ScanCallback. Several results hide the torch and scan window and place a MyIconView on each
 * result's centre; tapping one hides the others and reports it. For a picked image, decodeAndShow
 * fits a thumbnail into the view, maps each result's centre from image pixels onto the fitted
 * area, and then shows the results the same way.
 */
package com.quatetec.common.scanner.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alipay.android.phone.scancode.export.adapter.MPScanError;
import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.mobile.scansdk.ui2.MPCustomScanView;
import com.quatetec.common.R;
import com.quatetec.common.log.AppLog;

import app.media.BitmapUtils;

import java.util.ArrayList;
import java.util.List;

import app.scan.ScanResultData;

public class MyScanView extends MPCustomScanView implements View.OnClickListener {

	private BgPreviewContainer previewContainer;
	private TextView finishTip;
	private FrameLayout frameLayout;
	private RelativeLayout scanRectLayout;
	private View torchView;

	private final List<MyIconView> icons = new ArrayList<>();

	private boolean torchOn;

	private ScanCallback callback;
	private MyRayView rayView;
	private ImageView torchIcon;
	private TextView torchDesc;

	public MyScanView(Context context) {
		super(context);
		initViews(context);
		setOnTouchListener(this);
	}

	/**
	 * Raw height comes before raw width, and display height before display width. The point from
	 * mapPointToRotated is then shifted by targetArea's top-left corner into this view's
	 * coordinates.
	 */
	public void mapCenterPoints(List<MPScanResult> scanResults, int rawHeight, int rawWidth, int displayRotation, int displayHeight, int displayWidth, Rect targetArea) {
		for (MPScanResult result : scanResults) {
			if (result.getRect() != null) {
				int centerX = result.getRect().centerX();
				int centerY = result.getRect().centerY();
				// A centre at or below 0 on either axis is skipped and keeps whatever centre point
				// the result already had.
				if (centerX <= 0 || centerY <= 0) {
					continue;
				}
				Point point = BitmapUtils.mapPointToRotated(centerX, centerY, rawWidth, rawHeight, displayRotation, displayWidth, displayHeight);
				// A null point is stored as it is, which leaves that result's icon invisible in
				// updatePosition.
				if (point != null && targetArea != null) {
					point.x += targetArea.left;
					point.y += targetArea.top;
				}
				result.setCenterPoint(point);
			}
		}
	}

	public Point fitPreview(Bitmap bgBitmap, int width, int height) {
		if (previewContainer != null) {
			if (previewContainer.getVisibility() != VISIBLE) {
				previewContainer.setVisibility(VISIBLE);
			}
			return previewContainer.fitBitmap(bgBitmap, width, height);
		}
		return null;
	}

	public void showResults(final Context context, final List<MPScanResult> scanResults) {
		// An empty list creates no icon and fires no callback, so the screen stays as it was.
		if (scanResults.size() > 1) {
			// show icons.
			torchView.setVisibility(GONE);
			scanRectLayout.setVisibility(GONE);
			frameLayout.setVisibility(VISIBLE);
			finishTip.setVisibility(VISIBLE);
			for (MPScanResult result : scanResults) {
				final MyIconView icon = new MyIconView(context, MyScanView.this, result);
				addView(icon, icon.getLayoutParams());
				// Every icon added stays in icons, and a click below hides every unselected icon
				// in the list.
				icons.add(icon);
				icon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Selection is only ever set here, so the tapped icon stays visible while
						// all the others are hidden before the result is reported.
						icon.setSelected(true);
						for (MyIconView iconView : icons) {
							if (iconView.isSelected()) {
								continue;
							}
							iconView.setVisibility(GONE);
						}
						if (callback != null) {
							callback.onResultSelected(icon, icon.getResult());
						}
					}
				});
			}
			// Positioning is posted so that it runs after the pending layout pass, because
			// updatePosition needs the icons' laid-out size.
			post(new Runnable() {
				@Override
				public void run() {
					for (MyIconView icon : icons) {
						icon.updatePosition();
					}
				}
			});
		} else if (scanResults.size() == 1) {
			if (callback != null) {
				// A single result is reported with a null view, since no icon is created for it.
				callback.onResultSelected(null, scanResults.get(0));
			}
		}
	}

	public void decodeAndShow(Context context, List<MPScanResult> results, String path) {
		ScanResultData imageData = BitmapUtils.decodeThumbnail(context, path, 1500);
		// If decoding fails or yields no bitmap, nothing is shown and the ray keeps running.
		if (imageData != null && imageData.bitmap != null) {
			previewContainer.setVisibility(VISIBLE);
			int rawWidth = imageData.originalWidth;
			int rawHeight = imageData.originalHeight;
			int displayRotation = imageData.rotation;
			int targetWidth = getMeasuredWidth();
			int targetHeight = getMeasuredHeight();
			// fitPreview returns the fitted image size. For example, a 1000x2000 image in a
			// 1080x1920 view gives 960x1920. If it returns null, the full measured size is used.
			Point point = fitPreview(imageData.bitmap, targetWidth, targetHeight);
			if (point != null) {
				targetWidth = point.x;
				targetHeight = point.y;
			}
			// The fitted area is centred, like the image inside BgPreviewContainer. For 960x1920
			// in 1080x1920, left is 60 and top is 0, giving a targetArea of 60,0 to 1020,1920.
			int left = (getMeasuredWidth() - targetWidth) / 2;
			int top = (getMeasuredHeight() - targetHeight) / 2;
			int right = left + targetWidth;
			int bottom = top + targetHeight;
			Rect targetArea = new Rect(left, top, right, bottom);
			// Height is passed before width to match mapCenterPoints' parameter order.
			mapCenterPoints(results, rawHeight, rawWidth, displayRotation, targetHeight, targetWidth, targetArea);
			showResults(context, results);
			rayView.endRay();
			rayView.setVisibility(GONE);
		}
	}

	private void initViews(Context context) {
		// With attachToRoot set to true, the inflated views become children of this view, so the
		// lookups below search inside it.
		LayoutInflater.from(context).inflate(R.layout.view_my_scan, this, true);
		findViewById(R.id.iv_back).setOnClickListener(this);
		findViewById(R.id.iv_gallery).setOnClickListener(this);
		rayView = findViewById(R.id.ray);

		torchView = findViewById(R.id.ll_torch);
		torchView.setOnClickListener(this);
		torchIcon = findViewById(R.id.iv_torch);
		torchDesc = findViewById(R.id.tv_torch_desc);
		previewContainer = findViewById(R.id.ll_bgPreview);
		scanRectLayout = findViewById(R.id.rl_sacn);
		finishTip = findViewById(R.id.tv_finish_tip);
		frameLayout = findViewById(R.id.fl);
	}

	private void toggleTorch() {
		// switchTorch's return value becomes the new state, so the icon and text follow it rather
		// than simply flipping.
		torchOn = switchTorch();
		updateTorchUi();
	}

	private void updateTorchUi() {
		if (torchOn) {
			torchIcon.setImageResource(R.drawable.my_torch_on);
			torchDesc.setText(R.string.my_torch_on_tip);
		} else {
			torchIcon.setImageResource(R.drawable.my_torch_off);
			torchDesc.setText(R.string.my_torch_off_tip);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		if (id == R.id.iv_back) {
			if (callback != null) {
				callback.onBackClicked(v);
			}
		} else if (id == R.id.iv_gallery) {
			if (callback != null) {
				callback.onGalleryClicked(v);
			}
		} else if (id == R.id.ll_torch) {
			toggleTorch();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Each resume marks the torch as off and shows the off icon and text, without calling
		// switchTorch.
		torchOn = false;
		updateTorchUi();
	}

	@Override
	public void onCameraOpenFailed() {
		rayView.endRay();
		AppLog.debug("MyScanView", "无法打开相机");
	}

	@Override
	public void onPreviewShow() {
		rayView.beginRay();
	}

	@Override
	public void onScanFailed(Context context, MPScanError error) {
		AppLog.debug("MyScanView", error.getMsg());
	}

	@Override
	public void onScanFinished(Context context, List<MPScanResult> results) {
		showResults(context, results);
	}

	@Override
	public void onStartScan() {
		rayView.beginRay();
	}

	@Override
	public void onStopScan() {
		rayView.endRay();
	}

	public void setCallback(ScanCallback callback) {
		this.callback = callback;
	}

	public interface ScanCallback {
		void onResultSelected(View v, MPScanResult result);

		void onBackClicked(View v);

		void onGalleryClicked(View v);
	}
}
