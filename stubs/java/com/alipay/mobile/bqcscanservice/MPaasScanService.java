// Stand-in for the mPaaS scan SDK (not served here): only what the app's scanner calls.
package com.alipay.mobile.bqcscanservice;

/** The camera scan service; the app only zooms it. There is no camera here. */
public interface MPaasScanService {

	void setZoom(int zoom);
}
