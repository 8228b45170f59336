/*
 * Scan activity built on the mPaaS capture screen. It supplies a custom scan view whose callbacks
 * either finish with the decoded text, close the screen, or open an image picker. A picked image
 * is decoded off the UI thread and its results are shown back on the UI thread. As the permission
 * delegate, it forwards requests to the fragment and finishes if a permission is denied.
 */
package com.quatetec.plugins.scanner;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.Fragment;

import com.alipay.android.phone.scancode.export.adapter.MPScanResult;
import com.alipay.android.phone.scancode.export.permission.PermissionDelegate;
import com.alipay.mobile.scansdk.activity.MPaasToolsCaptureActivity;
import com.alipay.mobile.scansdk.ui2.MPCustomScanView;
import com.quatetec.plugins.scanner.widget.MyScanView;

import java.util.List;

import l6.ThreadUtils;

public class MyScanActivity extends MPaasToolsCaptureActivity implements PermissionDelegate {
    /**
     * This is assigned in getCustomScanView and read in onActivityResult, so handling a picked
     * image depends on that method having run first.
     */
    private MyScanView scanView;

    @Override
    protected MPCustomScanView getCustomScanView() {
        scanView = new MyScanView(this);
        scanView.setCallback(new MyScanView.Callback() {
            @Override
            public void onScanResult(View v, MPScanResult scanResult) {
                forwardResult(MyScanActivity.this, scanResult);
            }


            @Override
            public void onClose(View v) {
                MyScanActivity.this.finish();
            }

            @Override
            public void onPickImage(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Request code 2 must match the check in onActivityResult, or the picked image is
                // ignored.
                MyScanActivity.this.startActivityForResult(intent, 2);
            }
        });
        return scanView;
    }

    /**
     * Nothing extra is needed once a permission is granted, so the capture screen simply carries
     * on.
     */
    @Override
    public void onPermissionGranted(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {

    }

    @Override
    public void onPermissionDenied(Fragment fragment, int requestCode, String[] permissions, int[] grantResults) {
        finish();
    }

    @Override
    public void onRequestPermission(Fragment fragment, int requestCode, String[] permissions) {
        // The fragment issues the request, so the grant result is delivered back through that
        // fragment.
        fragment.requestPermissions(permissions, requestCode);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker gives no data, so there is nothing to scan.
        if (data == null) {
            return;
        }
        if (requestCode == 2) {
           ThreadUtils.runInBackground(new Runnable() {
                @Override
                public void run() {
                    // The picked item's URI, as a string, is what gets passed on as the path.
                    final String path = data.getDataString();
                    final List<MPScanResult> results = scanView.scanFromPath(path);
                    // showScanResults works on views, so it is posted back to the UI thread once
                    // the slow decode has finished.
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            scanView.showScanResults(MyScanActivity.this, results, path);
                        }
                    });
                }
            });
        }
    }

    private static void forwardResult(MyScanActivity activity, MPScanResult scanResult) {
        activity.finishWithResult(scanResult);
    }

    private void finishWithResult(MPScanResult scanResult) {
        // A null result becomes "", so the caller always gets a "text" extra with RESULT_OK, even
        // when nothing was decoded.
        String result = scanResult == null ? "" : scanResult.getText();
        Intent intent = new Intent();
        intent.putExtra("text", result);
        setResult(RESULT_OK, intent);
        finish();
    }
}
