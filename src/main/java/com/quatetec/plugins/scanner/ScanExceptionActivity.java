/*
 * Shows a scan error screen with a styled status bar and a title bar padded to the status bar
 * height. Back and retry both just finish, which returns to the screen that launched it.
 */
package com.quatetec.plugins.scanner;

import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import l6.StatusBarUtils;

public class ScanExceptionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_exception);
        StatusBarUtils.applyStatusBar(this,true);
        StatusBarUtils.fitStatusBarHeight(findViewById(R.id.ll_title),this);
        this.findViewById(R.id.iv_back).setOnClickListener(this::onBackClicked);
        this.findViewById(R.id.retry_button).setOnClickListener(this::onRetryClicked);
    }

    private void onBackClicked(View view){
        finish();
    }

    private void onRetryClicked(View view){

        // Retry has the same effect as back: it closes this screen so the caller can start over.
        finish();
    }
}
