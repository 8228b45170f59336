/*
 * Shows the scan error layout with a transparent status bar and a padded title bar; the back icon
 * and the retry button both just finish the activity.
 */
package com.quatetec.common.scanner;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.quatetec.common.R;

import app.media.ViewUtils;

public class ScanExceptionActivity extends AppCompatActivity {

	private void onBackClicked(View view) {
		finish();
	}

	private void onRetryClicked(View view) {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_scan_exception);

		ViewUtils.setStatusBarTransparent(this, true);
		ViewUtils.adjustTitleBarPadding(findViewById(R.id.ll_title), this);

		findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);

		findViewById(R.id.retry_button).setOnClickListener(this::onRetryClicked);
	}
}
