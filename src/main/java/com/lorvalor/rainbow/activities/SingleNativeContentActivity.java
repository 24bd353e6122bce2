/*
 * Shows one piece of content given by URL in the intent extras, either natively or in a web view.
 * onCreate reads the extras and wires the buttons, then either queues a NativeArticleRequest or
 * adds a WebViewFragment at once. The request calls back into onResponse or onErrorResponse on
 * this activity. onResponse records tracking and then hands galleries and videos to their own
 * activities, or adds an ArticleFragment. The launch-source flags read in onCreate are shared
 * state that later decides tracking labels and fragment arguments, and the text-to-speech
 * controller from the application is kept in step through onResume, onPause and play requests.
 */
package com.lorvalor.rainbow.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.WPUrlAnalyser;
import com.lorvalor.rainbow.event.TextToSpeechPlayerEvent;
import com.lorvalor.rainbow.fragments.ArticleFragment;
import com.lorvalor.rainbow.fragments.WebViewFragment;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.model.NativeFourNineteen;
import com.lorvalor.rainbow.model.TrackingInfo;
import com.lorvalor.rainbow.model.nativecontent.NativeContent;
import com.lorvalor.rainbow.model.nativecontent.VideoContent;
import com.lorvalor.rainbow.network.NativeArticleRequest;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.TextToSpeechController;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Events;
import com.lorvalor.rainbow.util.tracking.Measurement;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Volley's Response.Listener is used without a type argument, so onResponse receives a plain
 * Object and casts it to NativeContent; the fragment callback interfaces let ArticleFragment and
 * WebViewFragment ask this activity to close, download, or update the bookmark icon.
 */
public class SingleNativeContentActivity extends BaseActivity implements View.OnClickListener, Response.ErrorListener,
        Response.Listener, ArticleFragment.ArticleFragmentToActivityCommunicator, WebViewFragment.WebViewActivity,
        TextToSpeechController.OnPlayRequestListener {

    /**
     * Each extra key is the class's simple name plus a suffix, so this one is
     * "SingleNativeContentActivity.contentUrlParam"; callers must use these constants rather than
     * literal strings for the extras to be found.
     */
    public static final String ContentURLExtraParam = SingleNativeContentActivity.class.getSimpleName()
            + ".contentUrlParam";

    public static final String ScreenTypeExtraParam = SingleNativeContentActivity.class.getSimpleName()
            + ".screenTypeParam";

    public static final String IsPushArticleParam = SingleNativeContentActivity.class.getSimpleName()
            + ".isPushArticleParam";
    public static final String IsDeepLinkOrginated = SingleNativeContentActivity.class.getSimpleName()
            + ".isDeepLinkOrginated";
    public static final String IsWpmmArticle = SingleNativeContentActivity.class.getSimpleName()
            + ".isWpmmArticle";
    public static final String IsSharingPushArticle = SingleNativeContentActivity.class.getSimpleName()
            + ".isSharingPushArticle";

    public static final String IsAmazonLiveCardRecommendedArticleParam = SingleNativeContentActivity.class
            .getSimpleName() + ".IsAmazonLiveCardRecommendedArticleParam";
    public static final String IsAmazonPMRRecommendedArticleParam = SingleNativeContentActivity.class.getSimpleName()
            + ".IsAmazonPMRRecommendedArticleParam";


    /**
     * URL to load, taken from the extras; when it is null, onCreate shows the error state and
     * returns before any request is made.
     */
    private String contentUrl;
    /**
     * Optional view: layouts without it fall back to finishing the activity (or a toast and
     * finish) instead of showing an error panel.
     */
    private View errorCurtain;
    private boolean isPushArticle;
    private boolean isSharingPushArticle;
    private boolean isDeepLinkOrginated;
    private boolean isWpmmArticle;

    /**
     * Read once in onCreate; only on phones are the bottom nav buttons shown and the favorite
     * check result applied to the icon.
     */
    private boolean isPhone;

    /**
     * Local copy of the bookmark state used to pick the nav-bar icon; it is flipped on click and
     * overwritten when the fragment reports its favorite check.
     */
    private boolean isCurrentFragmentArticleBookmarked;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        isPhone = Utils.isPhone(this);

        // layout may be passed in the intent
        int screenLayout = getIntent().getIntExtra(ScreenTypeExtraParam, 2131492921);
        // getIntExtra falls back to the built-in default when the caller passes no layout, so
        // every launch gets some layout.
        setContentView(screenLayout);

        errorCurtain = findViewById(R.id.single_article_error_curtain);

        final Bundle extras = getIntent().getExtras();

        if (extras != null) {
            contentUrl = extras.getString(ContentURLExtraParam);
            isPushArticle = extras.getBoolean(IsPushArticleParam);
            isAmazonLiveCardRecommendedArticleParam = extras.getBoolean(IsAmazonLiveCardRecommendedArticleParam);
            isAmazonPMRRecommendedArticleParam = extras.getBoolean(IsAmazonPMRRecommendedArticleParam);
            // Either Amazon source marks the article as Amazon-recommended; the two separate flags
            // are still kept to tell PMR from live card in tracking.
            isAmazonRecommendedArticle = isAmazonLiveCardRecommendedArticleParam || isAmazonPMRRecommendedArticleParam;
            // These three flags default to false when the extra is absent.
            isSharingPushArticle = extras.getBoolean(IsSharingPushArticle, false);
            isDeepLinkOrginated = extras.getBoolean(IsDeepLinkOrginated, false);
            isWpmmArticle = extras.getBoolean(IsWpmmArticle, false);
        }

        // Set Close button - if we have one
        View closeButton = findViewById(R.id.button_close);
        if (closeButton != null) {
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
        }

        // Set Open-App button - if we have one
        Button openButton = (Button) findViewById(R.id.bt_open_home);
        if (openButton != null) {
            openButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Starts the app's main activity and closes this one, so back from the main
                    // screen does not return here.
                    Class activityClass = Utils.getMainActivityClass(SingleNativeContentActivity.this);

                    Intent intent = new Intent(SingleNativeContentActivity.this, activityClass);
                    startActivity(intent);
                    finish();
                }
            });
        }

        // Handle missing contentUrl
        if (contentUrl == null) {
            // With no URL there is nothing to load: show the error panel if the layout has one,
            // otherwise warn and close, and log the case remotely either way.
            if (errorCurtain != null) {
                errorCurtain.setVisibility(View.VISIBLE);
            } else {
                // don't have anything else to do...
                Toast.makeText(this, "Unable to open article, please try later!",
                        Toast.LENGTH_LONG).show();
                finish();
            }

            RemoteLog.e("external article: null contentUrl " + isPushArticle, this,
                    "app_error");
            return;
        }

        Log.d(SingleNativeContentActivity.class.getSimpleName(), "onCreate() content url is " + contentUrl);
        // OK we do have a contentUrl, make the error curtain invisible
        errorCurtain.setVisibility(View.GONE);

        View navButtonsLayout = findViewById(R.id.layout_phone_menu_buttons);
        final View commentsButton = findViewById(R.id.iv_comments_popup_article);
        final View bookmarkButton = findViewById(R.id.iv_bookmark_popup_article);
        final View shareButton = findViewById(R.id.iv_share_popup_article);

        persistentPlayerFrame = (FrameLayout) findViewById(R.id.persistent_player_frame);

        if (isPhone) {
            if (navButtonsLayout != null) {
                navButtonsLayout.setVisibility(View.VISIBLE);
            }

            // The comments button is made visible and clickable only on API level 16 (Jelly Bean)
            // and above; below that it keeps its layout visibility.
            if (commentsButton != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                commentsButton.setVisibility(View.VISIBLE);
                commentsButton.setOnClickListener(this);
            }

            if (bookmarkButton != null) {
                bookmarkButton.setOnClickListener(this);
            }

            if (shareButton != null) {
                shareButton.setOnClickListener(this);
            }
        }

        // Only URLs the analyser accepts are requested natively; the request calls back into
        // onResponse or onErrorResponse on this activity.
        if (WPUrlAnalyser.getWPUrlAnalyser().canTryToOpenArticleNatively(contentUrl, this)) {
            NativeArticleRequest nativeArticleRequest = new NativeArticleRequest(contentUrl, this
                    , this);

            if (isPushArticle) {
                // Push articles bypass Volley's cache so the latest version is fetched rather than
                // a stored copy.
                nativeArticleRequest.setShouldCache(false);
            }

            RainbowApplication.getInstance().getRequestQueue().add(nativeArticleRequest);
        } else {
            if (navButtonsLayout != null) {
                // The nav buttons act on an ArticleFragment, which this web view path never adds,
                // so they are hidden.
                navButtonsLayout.setVisibility(View.INVISIBLE);
            }
            String possibleRedirectUrl = contentUrl;

            // no error response exists on this path, so the parse always fails and the url is kept
            VolleyError noError = null;
            try {
                NativeFourNineteen fourNineteen = new Gson().fromJson(
                        new String(noError.networkResponse.data, "UTF-8"), NativeFourNineteen.class);
                if (fourNineteen.contenturl != null) {
                    possibleRedirectUrl = fourNineteen.contenturl;
                }
            } catch (Exception e) {
            }

            // The web fragment is added only while the activity is still alive;
            // commitAllowingStateLoss lets the commit go through even after state has been saved.
            if (possibleRedirectUrl != null && !isFinishing()) {
                WebViewFragment webFragment = WebViewFragment.getInstance(possibleRedirectUrl, false);
                FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
                transaction.add(R.id.fragment_article, webFragment);
                transaction.commitAllowingStateLoss();
            }
        }

        // Recording is skipped when the activity is recreated (savedInstanceState not null), so a
        // rotation does not mark the same article twice; the write runs on a background-priority
        // thread off the UI thread.
        if (savedInstanceState == null && isAmazonRecommendedArticle) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                    // Add current shown article to list of consumed articles
                    PrefUtils.setConsumedRecommendationArticle(SingleNativeContentActivity.this, contentUrl);
                }
            }).start();
        }

    }

    /**
     * Whether article was consumed or not (From Amazon API)
     */
    private boolean isAmazonRecommendedArticle;

    /**
     * Set from the extras in onCreate. PMR selects the PMR launch source and the
     * "partner_managed_row" label in tracking; otherwise an Amazon article is tracked as live
     * card.
     */
    private boolean isAmazonLiveCardRecommendedArticleParam;
    private boolean isAmazonPMRRecommendedArticleParam;


    @Override
    public final void onResponse(final Object response) {
        final NativeContent nativeContent = (NativeContent) response;
        // The response can arrive after the user has left; nothing is tracked or shown in that
        // case.
        if (isFinishing())
            return;

        TrackingInfo omniture = nativeContent.getOmniture();

        // With no tracking info nothing is tracked at all. Push and Amazon launches share one
        // branch: for example, a push article sets PUSH_ALERT and the label "push", while an
        // Amazon PMR article sets PMR and "partner_managed_row".
        if (omniture != null ) {
            if ((isAmazonRecommendedArticle || isPushArticle)) {
                if (isAmazonRecommendedArticle) {
                    Measurement.setAppLaunchSource(isAmazonPMRRecommendedArticleParam ? Measurement.APP_LAUNCH_SOURCE.PMR : Measurement.APP_LAUNCH_SOURCE.LIVE_CARD);
                } else {
                    Measurement.setAppLaunchSource(Measurement.APP_LAUNCH_SOURCE.PUSH_ALERT);
                }
                NativeContentStub stub = new NativeContentStub();
                stub.setContentUrl(nativeContent.getContentUrl());
                stub.setTitle(nativeContent.getTitle());
                Measurement.trackNavigation(getApplicationContext(), isPushArticle?"push":(isAmazonPMRRecommendedArticleParam?"partner_managed_row":"livecard"), "page-load", omniture.getChannel(), omniture.getPageName(), "article", "", stub, omniture,true);

            } else if(isDeepLinkOrginated){
                // The WPMM content id is set to the source URL only for WPMM articles and cleared
                // to null for other deep links.
                Measurement.setWpmmArticleContentId(isWpmmArticle?nativeContent.getSourceUrl():null);
                NativeContentStub stub = new NativeContentStub();
                stub.setContentUrl(nativeContent.getContentUrl());
                stub.setShareUrl(nativeContent.getSourceUrl());
                stub.setTitle(nativeContent.getTitle());
                Measurement.trackNavigation(getApplicationContext(), "deep_link", "page-load", omniture.getChannel(), omniture.getPageName(), "article", "", stub, omniture,true);
            }else{
                // Any launch that is not push, Amazon or deep link is tracked as a search launch.
                Measurement.trackLaunchFromSearch(nativeContent.getContentUrl(),getApplicationContext(), Events.EVENT_SCREEN_LAUNCH, "deep_link", "page-load", omniture == null ? null : omniture.getChannel(), omniture == null ? null : omniture.getPageName(), omniture == null ? null : omniture.getContentType(), null, null);
            }

        }
        // give way to Gallery features
        String contentType = nativeContent.getType();


        // Galleries open in their own activity with the original request URL, and this activity
        // finishes so back does not return to a blank screen.
        if ("gallery".equals(contentType)) {
            Intent intent = new Intent(this, NativeFullGalleryActivity.class);
            intent.putExtra(NativeFullGalleryActivity.galleryUrlParam, contentUrl);

            startActivity(intent);
            finish();

            return;
        }

        // Video content is handed over whole in a VideoInfo; the content id is taken from the
        // video's own tracking info when present, else null.
        if (nativeContent instanceof VideoContent) {
            Intent intent = new Intent(this, NativeFullVideoActivity.class);
            VideoContent vc = (VideoContent) nativeContent;

            intent.putExtra(NativeFullVideoActivity.IsLeafPageParamName, true);

            NativeFullVideoActivity.VideoInfo vi = new NativeFullVideoActivity.VideoInfo(
                    vc.getMediaURL(),
                    vc.getHost(),
                    null,
                    nativeContent.getContentUrl(),
                    vc.getImageURL(),
                    vc.getCaption(),
                    nativeContent.getTitle(),
                    vc.getSubtitlesURL(),
                    vc.isPreRollOnly(),
                    vc.isPlayAdForEachVideo(),
                    vc.isAutoPlayPreRoll(),
                    null
                    ,vc.isVertical(),
                    vc.getFallbackURL(),
                    vc.getOmniture() != null ? vc.getOmniture().getContentId() : null,
                    vc.isLive());

            intent.putExtra(NativeFullVideoActivity.VideoInfoExtraParamName, vi);
            // Request code 3 is matched in onActivityResult, which finishes this activity once the
            // video activity returns.
            startActivityForResult(intent, 3);



            return;
        }

        String openedArticleUrl = contentUrl;

        // The parsed content is cached under the requested URL, which is also the URL passed to
        // ArticleFragment.
        RainbowApplication.getInstance().getCacheManager().alc.put(openedArticleUrl, nativeContent);

        // Checked again because starting the gallery or video activity is skipped here, but the
        // activity may have started finishing meanwhile.
        if (isFinishing())
            return;

        // The third argument is true only when the article is not push, Amazon or WPMM. The source
        // label goes in order push, link, amazonRecommended; for example, a deep link that is not
        // a push gives "link".
        ArticleFragment articleFragment = ArticleFragment.getInstance(openedArticleUrl,nativeContent.getOmniture()!=null?nativeContent.getOmniture().getChannel():null,!isPushArticle && !isAmazonRecommendedArticle && !isWpmmArticle,isPushArticle?"push":(isDeepLinkOrginated?"link":(isAmazonRecommendedArticle?"amazonRecommended":isAmazonLiveCardRecommendedArticleParam?"amazonLiveCard":isAmazonPMRRecommendedArticleParam?"amazonPMR":"section")));

        // make so that "Save" icon is shown
        articleFragment.isShowSaveIcon = true;

        // Sharing pushes ask the fragment to open the share flow on its own.
        articleFragment.shouldOpenShare = isSharingPushArticle;
        articleFragment.isDeepLinkOriginated = isDeepLinkOrginated;
        articleFragment.isSingleNativeContent = true;


        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.fragment_article, articleFragment);

        // commitAllowingStateLoss avoids the saved-state check, but any IllegalStateException that
        // is still thrown is logged and reported to Crashlytics rather than crashing.
        try {
            transaction.commitAllowingStateLoss();
        } catch (IllegalStateException ise) {
            Log.e(SingleNativeContentActivity.class.getSimpleName(), "openAsNativeArticle IllegalStateException");
            FirebaseCrashlytics.getInstance().recordException(ise);
        }
    }

    @Override
    public final void onErrorResponse(VolleyError error) {
        if (isFinishing())
            return;

        // A push article that fails to load is opened in the external browser and this activity
        // closes, whatever the error was.
        if (isPushArticle) {
            // maybe network error. for now, log error and open contentUrl in
            // system browser
            RemoteLog.e("external article: error fetching push article " + contentUrl,
                    this,"app_error");

            View navButtonsLayout = findViewById(R.id.layout_phone_menu_buttons);
            if (navButtonsLayout != null) {
                navButtonsLayout.setVisibility(View.INVISIBLE);
            }
            Utils.openExternalBrowser(contentUrl, this);

            finish();
        } else if ((error.networkResponse != null)
                && ((error.networkResponse.statusCode == 415) || (error.networkResponse.statusCode == 206))) {
            String articleURL = parseRedirectUrl(error.networkResponse);

            if (!TextUtils.isEmpty(articleURL) && !isWaPoHomePage(articleURL)) {
                Utils.openExternalBrowser(articleURL, this);

                finish();
            } else {

                finish();
            }
        } else {
            // Any other error shows the error panel when the layout has one, otherwise closes.
            if (errorCurtain != null) {
                errorCurtain.setVisibility(View.VISIBLE);
            } else {
                finish();
            }
        }
    }

    /**
     * True only when the host matches exactly and the path has no segments; a URL with no host
     * makes getHost return null, and the resulting exception is caught and yields false.
     */
    private static boolean isWaPoHomePage(String url) {
        try {
            Uri uri = Uri.parse(url);
            if (uri.getHost().equals("www.news.example")
                    && uri.getPathSegments().size() == 0) {
                return true;
            }
        } catch (Throwable e) {
            // not a valid URL
        }
        return false;
    }

    /**
     * The body is decoded with the platform default charset. A body that is not JSON, or one
     * without the "contenturl" key, throws inside the try and returns null, which the caller
     * treats as empty.
     */
    private static String parseRedirectUrl(NetworkResponse networkResponse) {
        try {
            String jsonString = new String(networkResponse.data);
            JSONObject jsonObject = new JSONObject(jsonString);
            return jsonObject.getString("contenturl");
        } catch (Throwable e) {
            return null;
        }
    }

    @Override
    public void onBackPressed() {

        // Back first goes to the web view's own history; only when WebViewFragment.handleBackPress
        // returns false does the activity handle it.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_article);
        if (fragment instanceof WebViewFragment) {
            if (((WebViewFragment) fragment).handleBackPress()) {
                // If can navigate back - don't finish activity
            } else {
                super.onBackPressed();
            }
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public final void onCloseClick() {
        finish();
    }

    /**
     * Finishes before starting the viewer. If no app handles the URL, startActivity throws and a
     * short toast is shown instead.
     */
    @Override
    public final void onDownloadStart(String url,
                                String userAgent,
                                String contentDisposition,
                                String mimetype,
                                long contentLength) {
        // Close activity before leaving application - not waiting for user to come back
        finish();

        // Try to open url in other application...
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            startActivity(intent);
        } catch (Exception e) {
            Toast.makeText(this, getString(2131820719), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void onReturnToAppUrlClicked() {
        // The shared controller's play-request listener is cleared so it no longer points at this
        // activity once it finishes.
        TextToSpeechController ttsController = RainbowApplication.getInstance().getTextToSpeechController();
        ttsController.onPlayRequestListener = null;
        finish();
    }


    @Override
    public void onResume() {
        super.onResume();

        // The text-to-speech player is attached only when the layout contains its button bar.
        View playerLayout = findViewById(R.id.tts_buttons_layout);
        if (null == playerLayout) return;


        TextToSpeechController ttsController = RainbowApplication.getInstance().getTextToSpeechController();
        ttsController.onResume(playerLayout, this);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Pause is sent to the controller even when onResume skipped it because the layout had no
        // player bar.
        TextToSpeechController ttsController = RainbowApplication.getInstance().getTextToSpeechController();
        ttsController.onPause();
    }

    @Override
    public final void onPlayRequested(String media) {
        TextToSpeechController ttsController = RainbowApplication.getInstance().getTextToSpeechController();

        // If the controller is on another article, it is switched to this one and an event asks
        // the fragment to start playback. For example, the controller holds A while this shows B:
        // contentUrl and nextPageKey become B and the event is posted. If it already holds B, or
        // this activity has no URL, the current playback just resumes.
        String currentTtsUrl = ttsController.contentUrl;

        if (contentUrl != null && (currentTtsUrl == null || !currentTtsUrl.equals(contentUrl))) {
            currentTtsUrl = contentUrl;
            ttsController.nextPageKey = ttsController.contentUrl = currentTtsUrl;
            EventBus.getDefault().post(new TextToSpeechPlayerEvent("com.lorvalor.rainbow.action_tts_speech.handle_play_fragment",
                    ttsController.contentUrl, true));
        } else {
            ttsController.play();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the video activity is started with request code 3.
        if (requestCode == 3) {
            // As we launched video over-the-top - we finish as well...
            finish();
        }
    }

    /**
     * Picks one of two drawables by the bookmarked flag; layouts without the bookmark view are
     * left untouched.
     */
    private void changeBookMarkIconOnNavBar(boolean isCurrentFragmentArticleBookmarked) {
        final ImageView bookmarkButton;
        bookmarkButton = (ImageView) findViewById(R.id.iv_bookmark_popup_article);
        if (null == bookmarkButton) return;
        bookmarkButton.setImageDrawable(ContextCompat.getDrawable(this, isCurrentFragmentArticleBookmarked?
                2131230838:
                2131230837));
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();

        // 1. Share
        // 2. toggleFavorite
        // 3. Open Comments via chrome tab

        if ((id == R.id.iv_bookmark_popup_article) || (id == R.id.iv_comments_popup_article)
                || (id == R.id.iv_share_popup_article)) {

            // Share, bookmark and comments clicks are forwarded only when the article slot holds
            // an ArticleFragment; for a web view they do nothing.
            Fragment currFragment = getSupportFragmentManager().findFragmentById(R.id.fragment_article);

            if (currFragment instanceof ArticleFragment) {
                ArticleFragment articleFragment = (ArticleFragment) currFragment;
                if (view.getId() == R.id.iv_share_popup_article) {
                    articleFragment.onShareButtonClick(false);
                } else if (view.getId() == R.id.iv_bookmark_popup_article) {
                    // The icon is flipped before the fragment changes the favorite, so it reflects
                    // the new state at once.
                    isCurrentFragmentArticleBookmarked = !isCurrentFragmentArticleBookmarked;
                    changeBookMarkIconOnNavBar(isCurrentFragmentArticleBookmarked);
                    articleFragment.onFavoriteButtonClickedOnPhone();
                }
                else {
                    articleFragment.launchCommentsChromeCustomTab();
                }
            }
        }
    }

    @Override
    public final void onFavoriteCheckComplete(boolean isFavorite, String title) {
        // Tablets have no nav-bar bookmark icon to update, so the result is ignored there.
        if (!isPhone) {
            return;
        }
        isCurrentFragmentArticleBookmarked = isFavorite;

        changeBookMarkIconOnNavBar(isFavorite);
    }
}
