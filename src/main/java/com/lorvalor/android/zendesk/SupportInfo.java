/*
 * Collects device, app and paywall details into package-visible final fields, all fixed at
 * construction. Connectivity, device id and device name come from the caller, the OS string from
 * the platform, and everything else from a DataProvider. toString prints only app name, version,
 * device name and connectivity.
 */
package com.lorvalor.android.zendesk;

/** The identity the support pages ask for (serialised to JSON for getSupportIdentity()). */
public class SupportInfo {
    final String deviceConnectivity;
    final String deviceId;
    final String deviceName;
    final String deviceOs;
    final String appName;
    final String appVersion;
    final String loginId;
    final boolean paywallTurnedOn;
    final String paywallSource;
    final String paywallPartnerId;
    final String paywallExpiration;
    final String paywallType;

    public SupportInfo(String deviceConnectivity, String deviceId, String deviceName, DataProvider dataProvider) {
        this.deviceConnectivity = deviceConnectivity;
        this.deviceId = deviceId;
        this.deviceName = deviceName;
        // Built from the platform's release string, not from the caller.
        this.deviceOs = "Android " + android.os.Build.VERSION.RELEASE;
        // With a null DataProvider every provider-sourced string stays null and paywallTurnedOn is
        // false, so the object can still be built.
        this.appName = dataProvider == null ? null : dataProvider.getAppName();
        this.appVersion = dataProvider == null ? null : dataProvider.getVersionName();
        this.loginId = dataProvider == null ? null : dataProvider.getLoginId();
        // The && short-circuits, so isPaywallTurnedOn is never called on a null provider.
        this.paywallTurnedOn = dataProvider != null && dataProvider.isPaywallTurnedOn();
        this.paywallSource = dataProvider == null ? null : dataProvider.getPaywallSource();
        this.paywallPartnerId = dataProvider == null ? null : dataProvider.getPaywallPartnerId();
        this.paywallExpiration = dataProvider == null ? null : dataProvider.getPaywallExpiration();
        this.paywallType = dataProvider == null ? null : dataProvider.getPaywallType();
    }

    @Override
    public String toString() {
        // Leaves out the login id and all paywall fields.
        return "SupportInfo{" + appName + " " + appVersion + ", " + deviceName + ", " + deviceConnectivity + "}";
    }
}
