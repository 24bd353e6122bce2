/*
 * Hosts one WebView that loads the URL passed in the fragment arguments. onViewCreated picks one
 * of three setups by comparing that URL with string resources: a contact form that gets device and
 * app details appended as query parameters, a help-center page driven by ZendeskWebViewHelper with
 * a JavaScript bridge and a bottom toolbar, or a general page with zoom and download forwarding.
 * The host activity must implement WebViewActivity, because onAttach casts it and close,
 * return-to-app and download events go to it. The shared loading flag is set by the page callbacks
 * and read by onClick to choose between stop and reload.
 */
package com.lorvalor.rainbow.fragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.evrerel.util.Util;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.zendesk.DataProvider;
import com.lorvalor.android.zendesk.JavascriptEventListener;
import com.lorvalor.android.zendesk.ZendeskWebViewHelper;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.support.RainbowDataProvider;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * Implementing JavascriptEventListener lets the fragment be passed to ZendeskWebViewHelper as its
 * listener, which is where close and updateControls come in.
 */
public class WebViewFragment extends Fragment implements View.OnClickListener, JavascriptEventListener {
    /**
     * Keys are prefixed with the class's simple name, giving "WebViewFragment.url" and
     * "WebViewFragment.web_controls", so they don't clash with other entries in the arguments
     * Bundle.
     */
    public static final String URL_PARAM = WebViewFragment.class.getSimpleName() + ".url";
    private static final String SHOW_WEB_CONTROLS_PARAM = WebViewFragment.class.getSimpleName() + ".web_controls";

    private WebView webView;
    private String url;
    private ImageView stopRefreshButton;
    /**
     * True between onPageStarted and onPageFinished in the contact-form and general setups;
     * onClick reads it to choose between stopping and reloading.
     */
    private boolean loading = false;
    /**
     * Assigned only in the help-center branch, so handleBackPress can use a non-null value to tell
     * that setup apart.
     */
    private ZendeskWebViewHelper webViewHelper;
    private boolean showWebControls;
    /**
     * The three toolbar buttons are assigned only in the help-center branch and only when the
     * toolbar view exists, which is why updateControls null-checks each one.
     */
    private ImageButton bottomToolbarBackButton;
    private ImageButton bottomToolbarNextButton;
    private ImageButton bottomToolbarRefreshButton;
    /**
     * Set in onAttach and cleared in onDetach, so callbacks that run after detach see null.
     */
    private WebViewActivity webViewActivity;

    /**
     * Values go into the arguments Bundle rather than fields so they survive fragment recreation;
     * onCreate reads them back from there.
     */
    public static WebViewFragment getInstance(String url, boolean showWebControls) {
        Bundle b = new Bundle();
        b.putString(URL_PARAM, url);
        b.putBoolean(SHOW_WEB_CONTROLS_PARAM, showWebControls);
        WebViewFragment frag = new WebViewFragment();
        frag.setArguments(b);
        return frag;
    }

    @Override public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException if the host activity does not implement
        // WebViewActivity.
        this.webViewActivity = (WebViewActivity) activity;
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        if (webView != null) {
            // Releases the WebView's native resources; the field still refers to the destroyed
            // instance until onViewCreated assigns a new one.
            webView.destroy();
        }
    }

    @Override public void onDetach() {
        super.onDetach();
        webViewActivity = null;
    }

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle b = getArguments();
        // getArguments is dereferenced without a check, so the fragment has to be built through
        // getInstance.
        url = b.getString(URL_PARAM);
        showWebControls = b.getBoolean(SHOW_WEB_CONTROLS_PARAM);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(2131493054, container, false);
    }

    @SuppressLint("SetJavaScriptEnabled") @Override public void onViewCreated(View view, @Nullable Bundle
            savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Runs before any WebView in the layout is configured or loaded below.
        Utils.setWebViewDataDirectoryIfNeeded(getActivity().getPackageName());
        // setWebContentsDebuggingEnabled exists from KITKAT on and is switched on only when the
        // app's debuggable flag is set.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT
                && (getActivity().getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            android.webkit.WebView.setWebContentsDebuggingEnabled(true);
        }
        // The top controls may be absent from the layout, hence the null check; showWebControls
        // decides their visibility.
        View webControls = view.findViewById(R.id.web_controls);
        if (webControls != null) {
            webControls.setVisibility(showWebControls ? View.VISIBLE : View.GONE);
        }
        webView = (WebView) view.findViewById(R.id.webview);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebChromeClient(new WebChromeClient() {
        });
        ImageView stopImageView = (ImageView) view.findViewById(R.id.button_close);
        stopImageView.setOnClickListener(this);

        stopRefreshButton = (ImageView) view.findViewById(R.id.button_stop_refresh);
        stopRefreshButton.setOnClickListener(this);
        // An exact match with this string resource selects the contact-form setup.
        if (url.equals(getString(2131820684))) {

            webView.setWebViewClient(new ContactUsWebViewClient(url));
            String mUrl = url;
            StringBuilder sUrl = new StringBuilder();
            sUrl.append(mUrl);
            // Parameters are appended to the bare URL, e.g. url + "?native=true&os_version=" + the
            // release string.
            sUrl.append("?native=true");
            sUrl.append("&os_version=");
            String os_version = android.os.Build.VERSION.RELEASE;
            Activity activity = WebViewFragment.this.getActivity();
            sUrl.append(os_version);
            String versionName = Util.getAppVersionCode(activity) + "," + com.evrerel.util.Util.getAppVersionName
                    (activity);

            // With MANUFACTURER "abc" and MODEL "X1" this adds "AndroidDevice:abc,X1"; with MODEL
            // "abc X1" it adds "AndroidDevice:abc X1", so the maker is not repeated.
            sUrl.append("&hardware_type=").append("AndroidDevice:")
                    .append(android.os.Build.MODEL.startsWith(android.os.Build.MANUFACTURER) ? android.os.Build.MODEL : android.os.Build.MANUFACTURER + "," + android.os.Build.MODEL);
            sUrl.append("&connectivity=").append(Util.detectConnectionType(activity));
            // versionName joins the version code and version name with a comma, e.g. "42,1.2.3".
            sUrl.append("&app_version=").append(versionName);
            sUrl.append("&app_name=").append("Android_Rainbow");
            sUrl.append("&uuid=").append(PrefUtils.getUniqueDeviceId(activity));
            webView.loadUrl(sUrl.toString());
        } else if (!TextUtils.isEmpty(url) && (
                url.startsWith(getString(2131821187)) ||
                        url.startsWith(getString(2131821190)) ||
                        url.startsWith(getString(2131821188)))) {
            // In this branch the top controls are hidden whatever showWebControls says; the flag
            // governs the bottom toolbar instead.
            webControls.setVisibility(View.GONE);
            View bottomToolbar = view.findViewById(R.id.web_controls_bottom_toolbar);
            if (bottomToolbar != null) {
                bottomToolbar.setVisibility(showWebControls ? View.VISIBLE : View.GONE);
                bottomToolbarBackButton = (ImageButton) bottomToolbar.findViewById(R.id.button_back);
                bottomToolbarNextButton = (ImageButton) bottomToolbar.findViewById(R.id.button_next);
                bottomToolbarRefreshButton = (ImageButton) bottomToolbar.findViewById(R.id.button_refresh);
                bottomToolbarBackButton.setOnClickListener(this);
                bottomToolbarNextButton.setOnClickListener(this);
                bottomToolbarRefreshButton.setOnClickListener(this);
            }
            Context context = getActivity().getApplicationContext();
            DataProvider dataProvider = new RainbowDataProvider(context);

            String connectionType = Util.detectConnectionType(context);
            String deviceId = PrefUtils.getUniqueDeviceId(context);
            String deviceName = android.os.Build.MODEL;
            String manufacturer = android.os.Build.MANUFACTURER;

            // A MODEL that already starts with MANUFACTURER is passed alone to capitalize;
            // otherwise the capitalized manufacturer, a space and the raw model are joined, e.g.
            // capitalize("abc") + " X1".
            deviceName = deviceName.startsWith(manufacturer) ? RainbowDataProvider.capitalize
                    (deviceName) : RainbowDataProvider.capitalize
                    (manufacturer) + " " + deviceName;
            // The helper receives this fragment as its event listener; its webViewClient and
            // javaScriptInterface are installed on the WebView next.
            webViewHelper = new ZendeskWebViewHelper(dataProvider, this, connectionType, deviceId, deviceName);
            this.webView.setWebViewClient(webViewHelper.webViewClient);
            // Page scripts reach the helper's interface through the "NativeApp" object, which
            // relies on JavaScript having been enabled above.
            webView.addJavascriptInterface(webViewHelper.javaScriptInterface, "NativeApp");

            // DOM storage is enabled before loadUrl so the first page load can already use it.
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.loadUrl(url);
        } else {
            // When the URL contains either resource string, an anonymous-user cookie is set before
            // loadUrl so it is present on the first request.
            if (!TextUtils.isEmpty(url) && (url.contains(getString(2131821181)) || url.contains
                    (getString(2131821183)))) {
                PaywallService.getInstance().cookiesService.setAnonymousUserCookie(getContext());
            }
            // Pinch zoom is enabled without the on-screen zoom buttons, and overview mode fits the
            // page to the view width.
            webView.getSettings().setBuiltInZoomControls(true);
            webView.getSettings().setDisplayZoomControls(false);
            webView.getSettings().setLoadWithOverviewMode(true);

            webView.setWebViewClient(new WebViewClient() {
                @Override public void onPageStarted(WebView view, String url, final Bitmap favicon) {
                    final Activity activity = getActivity();
                    // The icon and description change only when the flag actually flips, so
                    // repeated page starts before a finish leave the button alone.
                    if (isAdded() || activity != null) {
                        if (loading != true) {
                            loading = true;
                            stopRefreshButton.setContentDescription(loading ? getString(2131820642) : getString(2131820641));
                            stopRefreshButton.setImageResource(loading ? 2131231062 : 2131231063);
                        }
                    }
                }

                @Override public void onPageFinished(WebView view, String url) {
                    final Activity activity = getActivity();
                    if (isAdded() || activity != null) {
                        if (loading != false) {
                            loading = false;
                            stopRefreshButton.setContentDescription(loading ? getString(2131820642) : getString(2131820641));
                            stopRefreshButton.setImageResource(loading ? 2131231062 : 2131231063);
                        }
                    }
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    // URLs Utils recognises as special are handed to handleSpecialUrl, whose
                    // result tells the WebView whether to skip the load; all other URLs return
                    // false and load in place.
                    if (Utils.isSpecialUrl(url)) {
                        return Utils.handleSpecialUrl(getActivity(), url);

                    }
                    return false;
                }
            });
            webView.setDownloadListener(new DownloadListener() {
                @Override
                public void onDownloadStart(String url, String userAgent, String contentDisposition,
                                            String mimetype, long contentLength) {
                    // Downloads are forwarded to the host activity and dropped once the fragment
                    // is detached.
                    if (webViewActivity != null) {
                        webViewActivity.onDownloadStart(url, userAgent, contentDisposition, mimetype, contentLength);
                    }
                }
            });
            this.webView.getSettings().setDomStorageEnabled(true);
            this.webView.loadUrl(url);
        }
    }

    @Override public void onResume() {
        super.onResume();
        // The WebView is resumed and paused along with the fragment, so its extra processing such
        // as JavaScript timers stops while the fragment is not resumed.
        if (webView != null) {
            webView.onResume();
        }
    }

    @Override public void onPause() {
        super.onPause();
        if (webView != null) {
            webView.onPause();
        }
    }

    /**
     * The fragment is the click listener for the close, stop/refresh and bottom toolbar buttons,
     * so the view id tells them apart.
     */
    @Override public void onClick(View v) {
        switch (v.getId()) {
            case R.id.button_close:
                webViewActivity.onCloseClick();
                break;
            case R.id.button_stop_refresh:
                // Stops the page while it is still loading and reloads it once loading has
                // finished.
                if (loading) {
                    webView.stopLoading();
                } else {
                    webView.reload();
                }
                break;
            case R.id.button_back:
                if (webView.canGoBack()) {
                    webView.goBack();
                }
                break;
            case R.id.button_next:
                if (webView.canGoForward()) {
                    webView.goForward();
                }
                break;
            case R.id.button_refresh:
                webView.reload();
                break;
        }
    }

    /**
     * Returns true only after stepping back through the WebView history; help-center pages, where
     * webViewHelper is set, return false and leave back handling to the caller.
     */
    public boolean handleBackPress() {
        if (webView != null && webView.canGoBack()) {
            if (webViewHelper == null) {
                webView.goBack();
                return true;
            }
        }
        return false;
    }

    // The contact form signals alerts and the return action through "parature_form://" URLs
    final class ContactUsWebViewClient extends WebViewClient {

        String contactUsUrl;

        /**
         * contactUsUrl is the prefix that the form's special URLs are matched against.
         */
        public ContactUsWebViewClient(String url) {
            contactUsUrl = url;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(contactUsUrl + "parature_form://alert/")) {
                String alertMessage = getMessageFromUrl(url, contactUsUrl);
                // The dialog is shown only while the activity exists and is not finishing, but the
                // URL is consumed either way by returning true.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setMessage(alertMessage);
                    builder.setCancelable(false);
                    builder.setPositiveButton("OK", null);
                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
                return true;
            } else if (url.startsWith(contactUsUrl + "parature_form://return_to_app")) {
                // Returning true keeps the WebView from trying to load the custom scheme after the
                // host has been told.
                webViewActivity.onReturnToAppUrlClicked();
                return true;
            }
            // Any other URL loads normally inside the WebView.
            return false;

        }

        @Override
        public void onPageStarted(WebView view, String url, final Bitmap favicon) {
            final Activity activity = getActivity();
            if (isAdded() || activity != null) {
                if (loading != true) {
                    loading = true;
                    stopRefreshButton.setContentDescription(loading ? getString(2131820642)
                            : getString(2131820641));
                    stopRefreshButton.setImageResource(loading ? 2131231062 : 2131231063);

                }
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            final Activity activity = getActivity();
            if (isAdded() || activity != null) {
                if (loading != false) {
                    loading = false;
                    stopRefreshButton.setContentDescription(loading ? getString(2131820642)
                            : getString(2131820641));
                    stopRefreshButton.setImageResource(loading ? 2131231062 : 2131231063);

                }
            }
        }

        private String getMessageFromUrl(String url, String contactUsUrl) {
            // This default is returned when decoding throws UnsupportedEncodingException.
            String msg = "Please verify the fields and try again.";
            String substring1 = contactUsUrl + "parature_form://alert/";
            try {
                // replace strips every occurrence of the alert prefix, then URL decoding turns %XX
                // sequences and '+' into characters, so "Check+email%21" becomes "Check email!".
                msg = URLDecoder.decode(url.replace(substring1, ""), "UTF-8");
            } catch (UnsupportedEncodingException e) {
            }
            return msg;
        }
    }

    /**
     * A close request from the page is forwarded to the host exactly like the close button.
     */
    @Override public void close() {
        webViewActivity.onCloseClick();

    }

    /**
     * Back and forward become clickable only when the WebView history allows them, and refresh is
     * clickable only while callbacksAvailable is false.
     */
    @Override public void updateControls(boolean callbacksAvailable) {
        if (webView != null) {
            if (bottomToolbarBackButton != null) {
                bottomToolbarBackButton.setClickable(webView.canGoBack());
            }
            if (bottomToolbarNextButton != null) {
                bottomToolbarNextButton.setClickable(webView.canGoForward());
            }
            if (bottomToolbarRefreshButton != null) {
                bottomToolbarRefreshButton.setClickable(!callbacksAvailable);
            }
        }
    }

    /**
     * Contract the host activity must fulfil; onAttach casts to it and the fragment forwards
     * close, return-to-app and download events through it.
     */
    public interface WebViewActivity {
        void onCloseClick();

        void onReturnToAppUrlClicked();

        void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long
                contentLength);
    }
}
