// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.mobile.scansdk.activity;

import android.app.Activity;
import android.os.Bundle;

import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.mobile.scansdk.ui2.MPCustomScanView;

import java.util.List;

/**
 * Capture screen that shows the subclass's scan view. No camera is started here: results reach
 * the view only through deliverScanResults, which calls the same view callback the scan engine would.
 */
public abstract class MPaasToolsCaptureActivity extends Activity {

	private MPCustomScanView customScanView;

	protected abstract MPCustomScanView getCustomScanView();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		customScanView = getCustomScanView();
		setContentView(customScanView);
	}

	@Override
	protected void onResume() {
		super.onResume();
		customScanView.onResume();
	}

	/** Hands camera results to the scan view, as the engine does when it decodes a frame. */
	public void deliverScanResults(List<MPScanResult> results) {
		customScanView.onScanFinished(this, results);
	}
}
