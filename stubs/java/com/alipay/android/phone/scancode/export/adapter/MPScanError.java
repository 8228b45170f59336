// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.android.phone.scancode.export.adapter;

/** A scan failure reported to the custom scan view. */
public class MPScanError {

	private final String msg;

	public MPScanError(String msg) {
		this.msg = msg;
	}

	public String getMsg() {
		return msg;
	}
}
