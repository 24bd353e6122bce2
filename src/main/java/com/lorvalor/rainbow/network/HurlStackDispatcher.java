/*
 * Routes each Volley request to one of three HurlStack instances that share a single SSL socket
 * factory. A class annotated NoUrlRewriteRequest always goes direct. Otherwise a
 * DataServiceRequest class gets its URL rewritten through the data pattern, and an ImageRequest or
 * AnimatedImageRequest that is not an ImageNoRewriteUrlRequest is rewritten through the image
 * pattern. Everything else goes direct. The rewriters capture the constructor arguments, so
 * assigning the public pattern fields later does not change rewriting.
 */
package com.lorvalor.rainbow.network;

import android.os.Build;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.HttpStack;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageRequest;
import com.evrerel.android.commons.util.TLSSocketFactory;
import com.lorvalor.network.requests.AnimatedImageRequest;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.model.BundleConfig;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Map;

import javax.net.ssl.SSLSocketFactory;

import org.apache.http.HttpResponse;

public class HurlStackDispatcher implements HttpStack {

    private final HurlStack _hurlStack;
    private final HurlStack _hurlStackImageRedirect;
    private final HurlStack _hurlStackRedirect;

    public String imageServiceUrlPattern;
    public String dataServiceUrlPattern;

    public HurlStackDispatcher(String imageServiceUrlPattern, String dataServiceUrlPattern) {
        this.imageServiceUrlPattern = imageServiceUrlPattern;
        this.dataServiceUrlPattern = dataServiceUrlPattern;

        // Android below Lollipop gets TLSSocketFactory. If either constructor throws
        // GeneralSecurityException, the factory stays null and is passed to every stack as it is.
        SSLSocketFactory sslSocketFactory = null;

        try {

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                sslSocketFactory = new TLSSocketFactory();
            } else {
                sslSocketFactory = new SimpleSSLSocketFactory();
            }

        } catch (GeneralSecurityException e) {
            Log.e("HurlStackDispatcher", "SSL socket factory setup failed", e);
        }

        _hurlStack = new HurlStack(null, sslSocketFactory);

        _hurlStackImageRedirect = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                Log.d("HurlStackDispatcher", "rewriting URL");

                // Read on every rewrite. The pattern receives the original URL, followed by the
                // currently assigned bundle's image width for both remaining arguments.
                BundleConfig bundleConfig = RainbowApplication.getInstance().getAssignedBundleConfig();
                String redirect = String.format(imageServiceUrlPattern, originalUrl, bundleConfig.getImgWidth(), bundleConfig.getImgWidth());
                String.format("%s -> %s", originalUrl, redirect);
                return redirect;
            }
        }, sslSocketFactory);

        _hurlStackRedirect = new HurlStack(new HurlStack.UrlRewriter() {
            @Override
            public String rewriteUrl(String originalUrl) {
                Log.d("HurlStackDispatcher", "rewriting URL");
                // The data pattern receives only the original URL.
                String redirect = String.format(dataServiceUrlPattern, originalUrl);
                String.format("%s -> %s", originalUrl, redirect);
                return redirect;
            }
        }, sslSocketFactory);
    }

    @Override
    public final HttpResponse performRequest(Request<?> request, Map<String, String> additionalHeaders)
            throws IOException, AuthFailureError {

        // Checked first, so NoUrlRewriteRequest overrides both rewrite routes.
        if (request.getClass().getAnnotation(NoUrlRewriteRequest.class) == null) {
            if (request.getClass().getAnnotation(DataServiceRequest.class) != null) {
                return _hurlStackRedirect.performRequest(request, additionalHeaders);
            } else if (request instanceof AnimatedImageRequest ||
                    request instanceof ImageRequest) {
                // An ImageNoRewriteUrlRequest falls through to the direct stack below.
                if (!(request instanceof ImageNoRewriteUrlRequest)) {
                    return _hurlStackImageRedirect.performRequest(request, additionalHeaders);
                }
            }
        }

        Log.d("[dispatch]", "direct: " + request.getUrl());
        return _hurlStack.performRequest(request, additionalHeaders);
    }

}
