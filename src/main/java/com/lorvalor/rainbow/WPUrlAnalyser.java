package com.lorvalor.rainbow;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.evrerel.util.Util;
import com.lorvalor.rainbow.activities.SingleNativeContentActivity;
import com.lorvalor.rainbow.util.Utils;

/**
 * Decides where a tapped link opens: the app's own article links in SingleNativeContentActivity,
 * every other link in the browser.
 */
public final class WPUrlAnalyser {
    private static final WPUrlAnalyser INSTANCE = new WPUrlAnalyser();

    /** Told when the intent is ready (return false to keep it from starting) and when loading ends. */
    public interface AnalysedUrlListener {
        boolean onIntentReady(Intent intent);

        String getAppSection();

        void onCancelLoader();
    }

    public AnalysedUrlListener analysedUrlListener;

    private WPUrlAnalyser() {}

    public static WPUrlAnalyser getWPUrlAnalyser() {
        return INSTANCE;
    }

    /** True for http(s) links on the app's own site, or to the content server's articles, that do not point at a file such as an image or PDF. */
    public boolean canTryToOpenArticleNatively(String url, Context context) {
        if (url == null || context == null) return false;
        Uri uri = Uri.parse(url);
        String scheme = uri.getScheme();
        if (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme)) return false;
        String path = uri.getPath() == null ? "" : uri.getPath().toLowerCase();
        if (path.matches(".*\\.(jpg|jpeg|png|gif|pdf|mp3|mp4)$")) return false;
        return Utils.isInternalUrl(url, context) || url.startsWith(ConfigService.contentBaseUrl(context) + "/article/");
    }

    public void analyseAndStartIntent(Context context, String url) {
        AnalysedUrlListener listener = analysedUrlListener;
        try {
            if (context == null || url == null) return;
            Intent intent;
            if (canTryToOpenArticleNatively(url, context)) {
                intent = new Intent(context, SingleNativeContentActivity.class);
                intent.putExtra(SingleNativeContentActivity.ContentURLExtraParam, url);
                if (listener != null && listener.getAppSection() != null) intent.putExtra(Intent.EXTRA_REFERRER_NAME, listener.getAppSection());
            } else {
                intent = Util.createBrowserIntent(url, context);
            }
            if (listener == null || listener.onIntentReady(intent)) {
                context.startActivity(intent);
            }
        } catch (android.content.ActivityNotFoundException e) {
            android.util.Log.w("WPUrlAnalyser", "no activity for " + url, e);
        } finally {
            if (listener != null) listener.onCancelLoader();
        }
    }
}
