package com.lorvalor.rainbow;

import com.lorvalor.android.paywall.newdata.model.DeviceProfile;

/** The helper of this build's store flavour (Play store: no store device profile is ever stored). */
public final class AppSidePaywallHelperCreator {
    private AppSidePaywallHelperCreator() {
    }

    public static AppSidePaywallHelper getHelper() {
        return new AppSidePaywallHelper(DeviceProfile.class);
    }
}
