/*
 * Answers DataProvider's queries from live sources: each paywall getter fetches the logged-in
 * WpUser from PaywallService at call time and returns null when nobody is logged in, while the
 * version and app name come from the application and string resources. Nothing is cached, so
 * values follow login and logout immediately.
 */
package com.lorvalor.rainbow.support;

import android.content.Context;
import android.text.TextUtils;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.WpUser;
import com.lorvalor.android.zendesk.DataProvider;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;

/** The app's values for the help pages: paywall state, the signed-in user and the app version. */
public class RainbowDataProvider extends DataProvider {

    public RainbowDataProvider(Context context) {
        super(context);
    }

    /** Upper-cases the first letter, e.g. "samsung" gives "Samsung". */
    public static String capitalize(String s) {
        // Null or empty input gives an empty string rather than null.
        if (TextUtils.isEmpty(s)) return "";
        char first = s.charAt(0);
        // An already upper-case first letter returns the same string; otherwise only the first
        // character changes, e.g. "iPhone" gives "IPhone".
        return Character.isUpperCase(first) ? s : Character.toUpperCase(first) + s.substring(1);
    }

    @Override
    public String getPaywallSource() {
        WpUser user = PaywallService.getLoggedInUser();
        return user == null ? null : user.getAccessPurchaseLocation();
    }

    @Override
    public boolean isPaywallTurnedOn() {
        // Unlike the other paywall getters, reads the PaywallService singleton instead of the
        // logged-in user.
        return PaywallService.getInstance().isTurnedOn();
    }

    @Override
    public String getLoginId() {
        WpUser user = PaywallService.getLoggedInUser();
        return user == null ? null : user.getUuid();
    }

    @Override
    public String getPaywallPartnerId() {
        WpUser user = PaywallService.getLoggedInUser();
        return user == null ? null : user.getPartnerId();
    }

    @Override
    public String getPaywallExpiration() {
        WpUser user = PaywallService.getLoggedInUser();
        return user == null ? null : user.getAccessExpiry();
    }

    @Override
    public String getPaywallType() {
        WpUser user = PaywallService.getLoggedInUser();
        return user == null ? null : user.getAccessLevel();
    }

    @Override
    public String getVersionName() {
        // context is the field inherited from DataProvider, set by the super constructor.
        return RainbowApplication.getVersionName(context);
    }

    @Override
    public String getAppName() {
        return context.getString(R.string.app_name);
    }
}
