/*
 * Routes a font fetch result to one of two callback methods, onSuccess with the typeface or
 * onFailure with the failure code, and runs that call on the supplied executor rather than on the
 * calling thread. The callback and executor are set once at construction and used by every
 * dispatch.
 */
package app.font;

import android.graphics.Typeface;

import java.util.concurrent.Executor;

/**
 * Dispatches font loading results to the appropriate callback on the executor.
 * This class encapsulates the logic for notifying success or failure callbacks.
 */
class FontResultDispatcher {
    private final FontProvider.Callback mCallback;
    private final Executor mExecutor;

    FontResultDispatcher(FontProvider.Callback callback, Executor executor) {
        mCallback = callback;
        mExecutor = executor;
    }

    private void notifyFailure(final int failureCode) {
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                mCallback.onFailure(failureCode);
            }
        });
    }

    private void notifySuccess(Typeface typeface) {
        final FontProvider.Callback callback = mCallback;
        mExecutor.execute(new Runnable() {
            @Override
            public void run() {
                callback.onSuccess(typeface);
            }
        });
    }

    /**
     * One callback method is scheduled per result, chosen by isSuccess, and only the field that
     * matches that branch is read.
     */
    void dispatch(FontFetcher.Result result) {
        if (result.isSuccess()) {
            notifySuccess(result.typeface);
        } else {
            notifyFailure(result.failureCode);
        }
    }
}
