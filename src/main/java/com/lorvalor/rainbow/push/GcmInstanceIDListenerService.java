/*
 * On an instance ID token refresh, clears the stored registration id and then has the application
 * configure push again.
 */
package com.lorvalor.rainbow.push;

import com.google.android.gms.iid.InstanceIDListenerService;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.util.PrefUtils;

public class GcmInstanceIDListenerService extends InstanceIDListenerService {

    @Override
    public void onTokenRefresh() {
        PrefUtils.setPushRegistrationId(this, "");
        RainbowApplication.getInstance().configurePush();
    }
}
