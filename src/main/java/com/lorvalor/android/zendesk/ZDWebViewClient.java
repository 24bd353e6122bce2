/*
 * WebView client that notifies the weakly held listener through updateControls, passing true when
 * a page starts loading and false when it finishes.
 */
package com.lorvalor.android.zendesk;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.ref.WeakReference;

public final class ZDWebViewClient extends WebViewClient {
    private WeakReference<JavascriptEventListener> listener;

    public ZDWebViewClient(WeakReference<JavascriptEventListener> listener) {
        this.listener = listener;
    }

    @Override
    public final void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Super runs first so the default WebViewClient handling happens before the listener is
        // notified.
        super.onPageStarted(view, url, favicon);

        // Skipped silently if no listener reference was given or the listener has been collected.
        if ( listener != null && listener.get() != null) {
            listener.get().updateControls(true);
        }
    }

    @Override
    public final void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if ( listener != null && listener.get() != null) {
            listener.get().updateControls(false);
        }
    }
}
