/*
 * Holds shared static values for the paywall: subscription kinds, category names and web view
 * URLs. The page URLs are built from RAINBOW_API_URL once, at class initialization; because the
 * fields are not final, reassigning RAINBOW_API_URL later leaves them unchanged.
 */
package com.lorvalor.android.paywall;

import java.util.Arrays;
import java.util.List;

/**
 * This class contains static references for data manipulation in the paywall.
 */
public class PaywallContants {

    public enum SubscriptionType {
        ELBEREN,
        STORE,
        PARTNER
    }

    /**
     * Arrays.asList gives a fixed-size list, so add or remove throws
     * UnsupportedOperationException.
     */
    public static final List<String> ignoreCategoryList = Arrays.asList("Weather", "Traffic", "Video");

    public static String WP_API_URL = "";
    public static String RAINBOW_DEBUG_API_URL = "https://subscribe.debug.example/rbw-web-views/";
    public static String RAINBOW_API_URL = "https://subscribe.paywall.example/rbw-web-views/";
    /**
     * Fill the %d with String.format, for example 5 yields "?_=5#signin-menu".
     */
    public static String WEBVIEW_SIGN_IN_URL = RAINBOW_API_URL + "?_=%d#signin-menu";
    public static String WEBVIEW_WELCOME_URL = RAINBOW_API_URL + "?_=%d#initial-paywall";
    public static String WEBVIEW_UPGRADE_SUBSCRIPTION_URL = RAINBOW_API_URL + "?_=%d#upgrade-subscription";
    public static String WEBVIEW_STORE_ERROR_URL = RAINBOW_API_URL + "?_=%d#subscription-error";
    public static String WEBVIEW_PRINT_VERIFICATION_URL = RAINBOW_API_URL + "?_=%d#verify-subscription";
    public static String WEBVIEW_UPDATE_PAYMENT_URL = RAINBOW_API_URL +  "?_=%d#upgrade-subscription";
    public static String WEBVIEW_THANK_YOU_URL = RAINBOW_API_URL +   "?_=%d#thankyou";
    /**
     * Takes state, access token and expiry, in that order; fewer arguments make String.format
     * throw.
     */
    public static String WEBVIEW_FB_LOGIN_SUCCESS_URL = RAINBOW_API_URL +  "fb-redirect-landing.html?#state=%s&access_token=%s&expires_in=%d";
    public static String WEBVIEW_OFFER_URL = "";
}
