/*
 * Bridge object whose two annotated methods can be called from page JavaScript: one serializes
 * device values and provider data into a JSON string, and the other forwards a close request to
 * the listener.
 */
package com.lorvalor.android.zendesk;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.google.gson.Gson;

import java.lang.ref.WeakReference;

public class ZDJavaScriptInterface {
    private DataProvider dataProvider;

    private String deviceConnectivity;
    private String deviceId;
    private String deviceName;
    /**
     * Weakly held, so this bridge does not keep the listener alive, and the listener may be
     * cleared at any time.
     */
    private WeakReference<JavascriptEventListener> listener;

    public ZDJavaScriptInterface(String deviceConnectivity, String deviceId, String deviceName, WeakReference<JavascriptEventListener> listener, DataProvider dataProvider) {
        this.deviceConnectivity = deviceConnectivity;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        this.listener = listener;
        this.dataProvider = dataProvider;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    @JavascriptInterface
    public String getSupportIdentity() {
        // A new SupportInfo is built on every call rather than cached.
        SupportInfo supportInfo = new SupportInfo(deviceConnectivity, deviceId, deviceName, dataProvider);
        String supportInfoJson = new Gson().toJson(supportInfo);
        Log.d(ZDJavaScriptInterface.class.getSimpleName(), "Support Identity json : " + supportInfo.toString());
        Log.d(ZDJavaScriptInterface.class.getSimpleName(), "Support Identity json : " + supportInfoJson);
        return supportInfoJson;
    }

    @SuppressWarnings({"unused", "WeakerAccess"})
    @JavascriptInterface
    public void closeView(){
        // Both checks are needed: the field itself may be null, and get() returns null once the
        // listener has been collected.
        if(listener != null && listener.get() != null) {
            listener.get().close();
        }
    }
}
