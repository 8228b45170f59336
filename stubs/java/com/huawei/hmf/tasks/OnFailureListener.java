// Stand-in for Huawei Mobile Services (com.huawei.hms:* is not served here).
package com.huawei.hmf.tasks;

public interface OnFailureListener {
    void onFailure(Exception e);
}
