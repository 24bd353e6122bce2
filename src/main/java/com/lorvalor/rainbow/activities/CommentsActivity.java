/*
 * Shows a web page of comments in a WebView, taking the URL from the launching Intent. When the
 * device is offline, the screen informs the user and finishes before any layout is set. Links open
 * inside the same WebView, and a progress bar stays until a page finishes loading. The back key
 * steps through the WebView's history before it leaves the screen.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;

public class CommentsActivity extends BaseActivity {

    /**
     * The key is built from SimpleWebViewActivity's simple name, so callers must use this constant
     * rather than a name derived from this class.
     */
    public static final String URL_PARAM = SimpleWebViewActivity.class.getSimpleName()+".url";

    private WebView commentsView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!ReachabilityUtil.isConnectedOrConnecting(this)) {
            UIUtils.informNoConnection(this, ReachabilityUtil.isAirplaneModeOn(this));
            finish();
            return;
        }

        // Runs before setContentView, and so before this screen's WebView is inflated.
        Utils.setWebViewDataDirectoryIfNeeded(getPackageName());

        Intent intent = getIntent();
        String urlParam = intent.getStringExtra(URL_PARAM);

        setContentView(R.layout.activity_comments);

        commentsView = (WebView) findViewById(R.id.comments_view);
        Button closeButton = (Button) findViewById(R.id.close_btn);
        FrameLayout parentview = (FrameLayout) findViewById(R.id.parent);
        final ProgressBar progressBar = (ProgressBar) findViewById(R.id.progressBarC);

        // JavaScript and DOM storage are enabled and caching is turned off, so each load fetches
        // the page fresh.
        commentsView.getSettings().setJavaScriptEnabled(true);
        commentsView.getSettings().setDomStorageEnabled(true);
        commentsView.setWebChromeClient(new WebChromeClient() {
        });
        commentsView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                // hold keeps the screen underneath still while this one slides out to the right.
                overridePendingTransition(R.anim.hold, R.anim.slide_out_right);
            }
        });

        commentsView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Loading the URL here and returning true keeps every link inside this WebView
                // instead of handing it to another app.
                view.loadUrl(url);
                return true;
            }


            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                progressBar.setVisibility(View.GONE);
            }
        });

        progressBar.setVisibility(View.VISIBLE);
        commentsView.loadUrl(urlParam);

        ((TransitionDrawable) parentview.getBackground()).startTransition(1000);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // Back moves through the WebView's history first; only when there is none does the
            // default handling close the screen.
            if ((commentsView != null) && commentsView.canGoBack()) {
                commentsView.goBack();
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }
}
