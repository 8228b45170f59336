// Stand-in for Huawei Mobile Services (com.huawei.hms:* is not served here).
package com.huawei.hmf.tasks;

/** An HMS call's outcome; here every call has already ended when the task is handed out. */
public class Task<T> {
    private final Exception failure;

    public Task(Exception failure) {
        this.failure = failure;
    }

    public Task<T> addOnFailureListener(OnFailureListener listener) {
        if (failure != null) {
            listener.onFailure(failure);
        }
        return this;
    }
}
