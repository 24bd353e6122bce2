/*
 * Shared constant values: user guide and back-navigation codes, store type names, a preference
 * timeout and an ad request URL template.
 */
package com.lorvalor.rainbow.util;

public class Constants {

    public static final int DOLLAR_ONE_START = 30;
    public static final int DOLLAR_ONE_END = 0;
    public static final int DOLLAR_ONE_MID = 6;
    public static final String SAVED_EMPTY_URL = "savedemptyurl";
    /**
     * 7*24*60*60*1000 = 604,800,000 is computed in int arithmetic, where it fits, and then widened
     * to long.
     */
    public static final long USER_PREF_TIMEOUT_IN_MS = 7 * 24 * 60 * 60 * 1000; // 1 week

    /**
     * User guide state codes, each distinct, from 0 for finished to 7 for deactivated.
     */
    public static final int USER_GUIDE_FINISH = 0;
    public static final int USER_GUIDE_OPENING_ANIM = 1;
    public static final int USER_GUIDE_ZOOM_INTO_ARTICLE = 2;
    public static final int USER_GUIDE_SWIPE_TO_ARTICLE = 3;
    public static final int USER_GUIDE_ZOOM_OUT_ARTICLE = 4;
    public static final int USER_GUIDE_TOGGLE_MENU = 5;
    public static final int USER_GUIDE_FINAL_MESSAGE = 6;
    public static final int USER_GUIDE_DEACTIVATED = 7;

    /**
     * Back-press action codes, each distinct, numbered 0 through 5.
     */
    public static final int BACK_FINISH = 0;
    public static final int BACK_GOTO_PINCH = 1;
    public static final int BACK_GOTO_PREV_SECTION = 2;
    public static final int BACK_GOTO_FIRST_SECTION = 3;
    public static final int BACK_GOTO_HAM_MENU = 4;
    public static final int BACK_GOTO_PARENT_ARTICLE = 5;


    public static final String STORE_TYPE_AMAZON = "amazon";
    public static final String STORE_TYPE_PLAYSTORE = "playStore";

    // Url template to retrieve ads; %s is filled with the ad unit name
    public static final String ADS_BASE_URL = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/701/%s_apps&" +
            "ciu_szs=300x250&impl=s&gdfp_req=1&env=vp&output=vast&unviewed_position_start=1&url=[referrer_url]&correlator=[timestamp]&scp=vid=15,30";
}
