package com.lorvalor.util;

import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

import rx.Subscriber;

/** Reports non-fatal exceptions to the crash reporter. */
public final class CrashWrapper {
    private CrashWrapper() {}

    public static void sendException(Throwable throwable) {
        Log.w("CrashWrapper", throwable);
        FirebaseCrashlytics.getInstance().recordException(throwable);
    }

    /** Subscriber whose errors are reported instead of crashing the app. */
    public abstract static class CrashWrapperSubscriber extends Subscriber<Object> {
        @Override
        public void onCompleted() {}

        @Override
        public void onError(Throwable e) {
            sendException(e);
        }
    }
}
