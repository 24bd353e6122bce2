package com.lorvalor.android.paywall.newdata.response;

/** Answer of the paywall server's device-subscription check. */
public class DeviceSubVerification {
    public boolean success;
    public String status;
    public String message;
    public Long expirationDate;
}
