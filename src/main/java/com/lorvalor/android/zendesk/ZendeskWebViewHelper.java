package com.lorvalor.android.zendesk;

import java.lang.ref.WeakReference;

/**
 * This is a helper for the Zendesk WebView. It controls the JavascriptInterface and the WebViewClient.
 * It synchronizes the communications between those components and the controlling activity using {@link com.lorvalor.android.zendesk.JavascriptEventListener}.
 */
@SuppressWarnings({"unused", "WeakerAccess"})
public final class ZendeskWebViewHelper {
    private WeakReference<JavascriptEventListener> listener;
    private DataProvider dataProvider;

    // Public so the caller can install both on its WebView; they are built once per helper.
    public ZDWebViewClient webViewClient;
    public ZDJavaScriptInterface javaScriptInterface;

    public ZendeskWebViewHelper(DataProvider dataProvider, JavascriptEventListener listener, String deviceConnectivity, String deviceId, String deviceName) {
        this.dataProvider = dataProvider;
        // Only a weak reference is kept, so the caller must hold the listener itself; the client
        // and interface share this reference.
        this.listener = new WeakReference<>(listener);

        webViewClient = new ZDWebViewClient(this.listener);
        javaScriptInterface = new ZDJavaScriptInterface(deviceConnectivity, deviceId, deviceName, this.listener, dataProvider);
    }

}
