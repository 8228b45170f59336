/*
 * Scan screen built on the capture activity. getCustomScanView supplies a MyScanView whose
 * callback returns a chosen result, finishes on back, or opens the system picker for an image. A
 * picked image comes back through onActivityResult, is scanned off the main thread with
 * scanFromPath, and its results are drawn on the main thread by decodeAndShow. The chosen result's
 * text is returned to the caller as the "text" extra with RESULT_OK. Permissions are requested
 * through the fragment, and a denial closes the screen.
 */
package com.quatetec.common.scanner;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.media.AsyncRunner;

import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.permission.PermissionDelegate;
import com.alipay.mobile.scansdk.activity.MPaasToolsCaptureActivity;
import com.alipay.mobile.scansdk.ui2.MPCustomScanView;
import com.quatetec.common.scanner.widget.MyScanView;

import java.util.List;

public class MyScanActivity extends MPaasToolsCaptureActivity implements PermissionDelegate {

	private MyScanView scanView;

	@Override
	public void onRequestPermission(Fragment fragment, int requestCode, String[] permissions) {
		fragment.requestPermissions(permissions, requestCode);
	}

	@Override
	public void onPermissionDenied(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
		finish();
	}

	static void forwardResult(MyScanActivity activity, MPScanResult result) {
		activity.finishWithResult(result);
	}

	/**
	 * Finish this activity and attach the scan result to the parent activity.
	 */
	private void finishWithResult(MPScanResult scanResult) {
		// A null scan result still finishes with RESULT_OK, carrying an empty "text" extra.
		String result = "";
		if (scanResult != null) {
			result = scanResult.getText();
		}
		Intent intent = new Intent();
		intent.putExtra("text", result);
		setResult(Activity.RESULT_OK, intent);
		finish();
	}

	/**
	 * select from gallery to get result
	 **/
	private static final int SELECT_FROM_GALLERY = 2;

	@Override
	protected MPCustomScanView getCustomScanView() {
		// Kept in the field because onActivityResult later uses the same view to scan and show a
		// picked image.
		scanView = new MyScanView(this);
		scanView.setCallback(new MyScanView.ScanCallback() {
			@Override
			public void onResultSelected(View view, MPScanResult result) {
				forwardResult(MyScanActivity.this, result);
			}

			@Override
			public void onBackClicked(View view) {
				finish();
			}

			@Override
			public void onGalleryClicked(View view) {
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, SELECT_FROM_GALLERY);
			}
		});
		return scanView;
	}

	/**
	 * 启动相册扫码返回的intent数据
	 *
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A pick that returns no data, such as a cancelled one, returns here before any scanning.
		if (null == data) {
			return;
		}
		if (requestCode == SELECT_FROM_GALLERY) {
			AsyncRunner.runInBackground(new Runnable() {
				@Override
				public void run() {
					// The picked content URI string is both the scan input and the path that
					// decodeAndShow decodes for the preview.
					final String path = data.getDataString();
					final List<MPScanResult> results = scanView.scanFromPath(path);
					AsyncRunner.runOnMainThread(new Runnable() {
						@Override
						public void run() {
							scanView.decodeAndShow(MyScanActivity.this, results, path);
						}
					});
				}
			});
		}
	}

	@Override
	public void onPermissionGranted(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {

	}
}
