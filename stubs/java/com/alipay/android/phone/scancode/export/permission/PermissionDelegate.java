// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.android.phone.scancode.export.permission;

import androidx.fragment.app.Fragment;

/** Lets the host app ask for and react to the camera permission. */
public interface PermissionDelegate {

	void onRequestPermission(Fragment fragment, int requestCode, String[] permissions);

	void onPermissionGranted(Fragment fragment, int requestCode, String[] permissions, int[] grantResults);

	void onPermissionDenied(Fragment fragment, int requestCode, String[] permissions, int[] grantResults);
}
