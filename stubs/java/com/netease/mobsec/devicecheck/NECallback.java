// Stand-in for a piece of the NetEase device-check SDK that the app's copy of it calls (not served here).
package com.netease.mobsec.devicecheck;

import com.netease.mobsec.xs.network.Result;

public interface NECallback {
    void onResult(Result result);
}
