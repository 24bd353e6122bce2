package com.lorvalor.rainbow;

import com.lorvalor.android.paywall.newdata.model.DeviceProfile;

/** What the paywall connector needs from the store flavour: its device-profile type and tracking listener. */
public class AppSidePaywallHelper {
    public final Class<? extends DeviceProfile> deviceProfileClass;
    public TrackFetchDeviceProfileListener trackFetchDeviceProfileListener;

    public AppSidePaywallHelper(Class<? extends DeviceProfile> deviceProfileClass) {
        this.deviceProfileClass = deviceProfileClass;
    }
}
