/*
 * Keeps one cookie list; getCookies returns null before any update and after resetCookies.
 */
package com.lorvalor.android.paywall;

import java.util.List;

/**
 * This class controls session cookie management
 */
public class WebViewDataService {

    private List<Object> cookies;

    public void resetCookies() {
        cookies = null;
    }

    /**
     * Stores the caller's list reference itself.
     */
    public void updateCookies(List<Object> cookies) {
        this.cookies = cookies;
    }

    public List<Object> getCookies() {
        return cookies;
    }
}
