/*
 * Shows a URL passed in URL_PARAM, either by handing it to an external browser or by hosting a
 * WebViewFragment in the layout root. When offline it shows a no-connection notice and closes
 * before reading the URL. Back presses go to the fragment before closing the activity, and the
 * close, download and return-to-app callbacks finish it. The static launch helper records an
 * external-link event, then starts this activity or, on Jelly Bean and older, a plain ACTION_VIEW
 * intent.
 */
package com.lorvalor.rainbow.activities;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.fragments.WebViewFragment;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

public class SimpleWebViewActivity extends BaseActivity implements WebViewFragment.WebViewActivity {
    /**
     * Extra key built from the class's simple name, giving "SimpleWebViewActivity.url".
     */
    public static final String URL_PARAM = SimpleWebViewActivity.class.getSimpleName() + ".url";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Check if we're online
        if (!ReachabilityUtil.isConnectedOrConnecting(this)) {
            // Passing the airplane-mode state lets the notice tell airplane mode apart from other
            // offline causes; the return that follows keeps any layout from being set.
            UIUtils.informNoConnection(this, ReachabilityUtil.isAirplaneModeOn(this));
            finish();
            return;
        }

        String url = getIntent().getStringExtra(URL_PARAM);

        this.setContentView(2131492920);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Utils.openExternalBrowser(url, this);
            finish();
        }

        WebViewFragment webViewFragment = WebViewFragment.getInstance(url, true);
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        transaction.add(R.id.simple_webview_activity_root, webViewFragment);
        transaction.commit();
    }

    @Override
    public void onBackPressed() {
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.simple_webview_activity_root);
        boolean backPressToParent = true;

        if (fragment instanceof WebViewFragment) {
            // A true result from handleBackPress means the fragment used the press, so the
            // activity stays open.
            backPressToParent = !((WebViewFragment) fragment).handleBackPress();
        }

        if (backPressToParent) {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCloseClick() {
        finish();
    }

    @Override
    public final void onDownloadStart(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
        // Finishes first, then offers the download URL to any app that handles ACTION_VIEW. A
        // failure, such as no app to handle it, is logged to Crashlytics and shown as a short
        // toast.
        finish();
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            FirebaseCrashlytics.getInstance().log("onDownStart exception for url " + url);
            FirebaseCrashlytics.getInstance().recordException(e);
            Toast.makeText(this, getString(2131820719), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onReturnToAppUrlClicked() {
        finish();
    }

    public static boolean launch(final String uri, Context context) {
        // A null uri returns false without tracking or starting anything; any other value is
        // tracked, started and returns true.
        if (uri == null) {
            return false;
        }
        Intent intent = new Intent(context, SimpleWebViewActivity.class);
        intent.putExtra(SimpleWebViewActivity.URL_PARAM, uri);

        Measurement.trackExternalLink(Measurement.getMeasurementMap(), uri);
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.JELLY_BEAN) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(uri));
        }
        context.startActivity(intent);

        return true;
    }
}
