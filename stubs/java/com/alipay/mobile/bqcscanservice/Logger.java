// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.mobile.bqcscanservice;

import android.util.Log;

/** Scan-service logger: the message parts are joined and written to logcat. */
public final class Logger {

	private Logger() {
	}

	public static void d(String tag, Object... parts) {
		Log.d(tag, join(parts));
	}

	public static void e(String tag, Object... parts) {
		Log.e(tag, join(parts));
	}

	private static String join(Object[] parts) {
		StringBuilder sb = new StringBuilder();
		if (parts != null) {
			for (Object part : parts) {
				sb.append(part);
			}
		}
		return sb.toString();
	}
}
