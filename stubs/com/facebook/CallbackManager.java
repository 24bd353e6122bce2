// Stand-in for the Facebook SDK: routes activity results to the registered login callback.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {
    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    void registerCallback(int requestCode, FacebookCallback<?> callback);

    final class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                private final java.util.Map<Integer, FacebookCallback<?>> callbacks = new java.util.HashMap<>();

                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    FacebookCallback<?> callback = callbacks.get(requestCode);
                    if (callback == null) return false;
                    callback.onCancel();
                    return true;
                }

                @Override
                public void registerCallback(int requestCode, FacebookCallback<?> callback) {
                    callbacks.put(requestCode, callback);
                }
            };
        }
    }
}
