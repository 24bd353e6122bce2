// Stand-in for com.amazon.device.messaging.ADM (Amazon Device Messaging). No ADM server stands behind it:
// registration is accepted and never completes, so no registration id is issued.
package com.amazon.device.messaging;

import android.content.Context;

public class ADM {
    public ADM(Context context) {
    }

    public void startRegister() {
    }

    public String getRegistrationId() {
        return null;
    }
}
