/*
 * Supplies the paywall library with the app's own data and actions: logging to Logcat and the
 * remote log, crash-report breadcrumbs, store type and environment, subscription and free-trial
 * state kept in preferences, and launching the paywall and search screens. Most state lives in
 * PrefUtils preferences or is read from the PaywallService singleton, so those must be set up
 * before the query methods run. A few values are computed once and cached in fields: the billing
 * key, the Wi-Fi IP address, and the client id and secret. The client id and secret are decrypted
 * with the byte key the constructor decodes, so the constructor must run before either getter is
 * called.
 */
package com.lorvalor.rainbow;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.gson.Gson;
import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.paywall.PaywallConnector;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.billing.PaywallNativeSubscribeActivity;
import com.lorvalor.android.paywall.billing.PaywallNativeToastActivity;
import com.lorvalor.android.paywall.billing.StoreBillingHelper;
import com.lorvalor.android.paywall.newdata.model.DeviceProfile;
import com.lorvalor.android.paywall.newdata.model.IAPSubItems;
import com.lorvalor.android.paywall.newdata.model.StoreReceipt;
import com.lorvalor.android.paywall.newdata.model.Subscription;
import com.lorvalor.rainbow.activities.NativePaywallActivity;
import com.lorvalor.rainbow.activities.SearchActivity;
import com.lorvalor.rainbow.event.SubscriptionStatusChanged;
import com.lorvalor.rainbow.fragments.NativePaywallDialog;
import com.lorvalor.rainbow.model.LwaProfile;
import com.lorvalor.rainbow.support.ExteriorTrackingLibHelper;
import com.lorvalor.rainbow.util.EncryptionException;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.util.EncryptionUtils;

import de.greenrobot.event.EventBus;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class RainbowPaywallConnector extends PaywallConnector implements IRainbowPaywallConnector {

    private final String storeType;
    private final String storeEnv;
    private final String appName;
    /**
     * Filled on the first getIpAddress call and not refreshed afterwards; it stays null while no
     * WifiManager is available.
     */
    private String userIpAddress;
    /**
     * Notified by paywallClosed; it may be null, and then closing does nothing.
     */
    PaywallActionListener paywallActionListener;

    public interface PaywallActionListener{
        void paywallActivityClosed();
    }
    /**
     * Overwritten with the paywall service UUID on each call of the three-argument logE.
     */
    String UUID = null;
    public final AppSidePaywallHelper appSidePaywallHelper;
    private static final String TAG = RainbowPaywallConnector.class.getSimpleName();
    public final RainbowApplication rainbowApplication;

    public RainbowPaywallConnector(RainbowApplication rainbowApplication, String storeType, String storeEnv, String appName) {
        super(rainbowApplication);
        this.rainbowApplication = rainbowApplication;
        this.storeType = storeType;
        this.storeEnv = storeEnv;
        this.appName = appName;
        appSidePaywallHelper = AppSidePaywallHelperCreator.getHelper();
        // The resource holds hex text, and the decoded bytes become the decryption key for
        // getClientId and getClientSecret.
        key = EncryptionUtils.hexStringToByteArray(rainbowApplication.getString(R.string.k));
    }

    public final boolean isOnline() {
        return ReachabilityUtil.isConnectedOrConnecting(RainbowApplication.getInstance());
    }

    public final String billingEncryptedKey() {
        // Lazily cached; if the config returns null, the lookup is repeated on the next call.
        if (null != cachedKey)
            return cachedKey;
        cachedKey = RainbowApplication.getInstance().getConfig().getPaywallConfig().getPlayLicense();
        return cachedKey;
    }

    public final void logE(String tag, String message, Throwable throwable) {
        // Records the current UUID in the field, then sends the message to the remote log under
        // the paywall_error category.
        UUID = PaywallService.getInstance().getUUID();
        RemoteLog.p(tag, message, rainbowApplication, "paywall_error");
    }

    public final void logE(String tag, String message) {
        // A null tag falls back to the category name for Logcat only; RemoteLog gets the tag as
        // passed.
        Log.e(tag == null ? "paywall_error" : tag, message);
        RemoteLog.p(tag, message, rainbowApplication, "paywall_error");
    }

    public final void logW(String tag, String message){
        Log.w(tag == null ? "paywall_warning" : tag, message);
        RemoteLog.p(tag, message, rainbowApplication, "paywall_warning");
    }

    public final void logD(String tag, String message) {
        Log.d(tag == null ? "paywall_debug" : tag, message);
        RemoteLog.p(tag, message, rainbowApplication, "paywall_debug");
    }

    public final String getStoreType() {
        return storeType;
    }

    public final String getStoreEnv() {
        return storeEnv;
    }

    public final void breadcrumb(String message) {
        FirebaseCrashlytics.getInstance().log(message);
    }

    public final void logHandledException(Exception exception) {
        FirebaseCrashlytics.getInstance().recordException(exception);
    }

    public final void paywallClosed() {
        if (paywallActionListener != null) {
            paywallActionListener.paywallActivityClosed();
        }
    }

    public final void onSubscriptionStatusChanged(boolean isPremiumUser) {
        // Posts on the default EventBus, so any subscriber to SubscriptionStatusChanged hears the
        // new premium state.
        EventBus.getDefault().post(new SubscriptionStatusChanged(isPremiumUser));
    }

    public final String getAppName() {
        return appName;
    }

    public final String getAppVersion() {
        return RainbowApplication.getVersionName(rainbowApplication);
    }

    public final String getUserAgent() {
        return Measurement.getUserAgent();
    }

    public final String getIpAddress() {
        // Computed once; a later change of network does not update the cached value.
        if (userIpAddress == null) {
            WifiManager wifiManager = (WifiManager) rainbowApplication.getSystemService(Context.WIFI_SERVICE);
            if(wifiManager != null) {
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ip = wifiInfo.getIpAddress();
                userIpAddress = String.format(Locale.US, "%d.%d.%d.%d",
                        (ip & 0xff), (ip >> 8 & 0xff), (ip >> 16 & 0xff), (ip >> 24 & 0xff));
            }
        }
        return userIpAddress;
    }

    public final Set<String> getAllowedPwSections() {
        return rainbowApplication.getConfig().getPaywallConfig().getPwOmitSections();
    }

    public final Subscription getFreeTrialSub() {
        // The subscription is kept as a JSON string and parsed again with Gson on each call; a
        // missing preference gives null.
        String subscription = PrefUtils.getFreeTrialSub();
        if (subscription == null) {
            return null;
        }
        return new Gson().fromJson(subscription, Subscription.class);
    }

    public final void saveIAPSubItems(IAPSubItems iapSubItems) {
        PrefUtils.setPrefPaywallIAPSubItems(rainbowApplication, iapSubItems);
    }

    public final IAPSubItems getIAPSubItems() {
        return PrefUtils.getPrefPaywallIAPSubItems(rainbowApplication);
    }

    public final boolean isPremiumUser() {
        // Guards against the service singleton not existing yet, and reports non-premium in that
        // case.
        return PaywallService.getInstance() != null && PaywallService.getInstance().isPremiumUser();
    }


    public final boolean expiredFreeTrial() {
        long freeTrialExpiryDate = PrefUtils.getFreeTrialExpiryDate(rainbowApplication);
        // The expiry is in epoch milliseconds and a value of 0 or less means none is stored;
        // Amazon builds treat no date as expired, while other builds count only a positive date in
        // the past, e.g. expiry 1000 with now 2000 is expired.
        return (Utils.IS_AMAZON_BUILD && freeTrialExpiryDate <= 0) || (freeTrialExpiryDate > 0 && freeTrialExpiryDate < System.currentTimeMillis());
    }

    public final long expDateVariance() {
        // Integer division by one day's milliseconds truncates toward zero, so 1.5 days left gives
        // 1 and half a day already passed gives 0; with no stored date the result is a large
        // negative number.
        return (PrefUtils.getFreeTrialExpiryDate(rainbowApplication) - System.currentTimeMillis())
                / 86400000L;
    }

    public final boolean expiredFreeTrialAndNotSubscribed() {
        boolean premiumUser = isPremiumUser();
        if (premiumUser) {
            // Querying this method also sets the analytics meter value to "subscribed" for premium
            // users.
            PaywallService.getInstance().getOmniture().setMeterValue("subscribed");
        }
        // True only when the paywall is on, the trial has expired, and the user is not premium.
        return PaywallService.getInstance().isTurnedOn() && expiredFreeTrial() && !premiumUser;
    }

    public final long getFreeTrialExpDate() {
        return PrefUtils.getFreeTrialExpiryDate(rainbowApplication);
    }

    public final boolean hasUserEverSubscribed() {
        return everSubscribedD1Sub();
    }

    public final boolean everSubscribedD1Sub() {
        // Compares each stored receipt's SKU with the configured SKU, ignoring case; a null
        // receipt list gives false.
        List<StoreReceipt> receipts = PrefUtils.getPrefAllReceipts(rainbowApplication);
        if (receipts != null) {
            for (StoreReceipt receipt : receipts) {
                if (receipt.sku.equalsIgnoreCase(rainbowApplication.getConfig().getPaywallConfig().getSku())) {
                    return true;
                }
            }
        }
        return false;
    }

    public final DeviceProfile getDeviceProfile() {
        return PrefUtils.getDeviceProfile((Context) RainbowApplication.getInstance(), appSidePaywallHelper.deviceProfileClass);
    }

    public final boolean isWpUserLoggedIn() {
        return PaywallService.getInstance().isWpUserLoggedIn() ;
    }

    public final boolean hasUserSubscribedEver() {
        return everSubscribedD1Sub();
    }

    public final long getFreeTrialExpiryDate() {
        return PrefUtils.getFreeTrialExpiryDate(rainbowApplication);
    }

    public final boolean loggedInUserHasValidAccessLevel() {
        // The logged-in user needs a non-null access level other than "NONE"; the user is fetched
        // from the service for each check.
        return (PaywallService.getInstance().getLoggedInUser() != null && PaywallService.getInstance().getLoggedInUser().getAccessLevel() != null && !"NONE".equals(PaywallService.getInstance().getLoggedInUser().getAccessLevel()));
    }
    public final boolean passedFreeTrialNPaywalled() {
        // Calls shouldShowPaywall with an empty string and null, and only after the expired-trial
        // check passes.
        if (expiredFreeTrialAndNotSubscribed() && PaywallService.getInstance().shouldShowPaywall("",null))
            return true;
        return false;
    }

    public final boolean showPaywall(Context context) {
        // Check if temp access is enabled due to missing receipts
        if (PrefUtils.isTempAccessForMissingReceipts(context)) {
            return false;
        }
        // Temp access has already returned false above, so a user without receipts is never sent
        // to the paywall here.
        if (passedFreeTrialNPaywalled()) {
            Intent intentPaywall;

            // Amazon and Samsung builds use the library's subscribe activity and other builds use
            // the app's own one; subscribe makes the same choice.
            if (Utils.IS_AMAZON_BUILD || Utils.IS_SAMSUNG_BUILD) {
                intentPaywall = new Intent(context, PaywallNativeSubscribeActivity.class);
            }
            else {
                intentPaywall = new Intent(context, NativePaywallActivity.class);
            }
            ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(), "PAYWALL_OVERLAY", null);
            Measurement.trackPaywallOverlay("paywall: past top stories");
            // Unlike subscribe, no FLAG_ACTIVITY_NEW_TASK is added, so the caller must pass a
            // context that can start an activity without it, such as an Activity.
            context.startActivity(intentPaywall);

            return true;
        }
        return false;
    }

    public static boolean isPaywallEnabled() {
        return PaywallService.getInstance().isTurnedOn();
    }
    public final void startSearchActivity(Context context) {
        Intent intent = new Intent(context, SearchActivity.class);
        // REORDER_TO_FRONT brings an existing SearchActivity forward instead of stacking a new
        // one.
        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        context.startActivity(intent);
    }

    public final Intent getNativeToastIntent(Context context) {
        // Returns an intent only on an Amazon device whose LWA profile id is "cancel", with a
        // verified cached subscription, an existing sub type, and the toast not yet shown;
        // otherwise it returns null.
        Subscription subscription = PaywallService.getBillingHelper().cachedSubscription();
        if (!Utils.isAmazonDevice()) {
            return null;
        }
        DeviceProfile deviceProfile = getDeviceProfile();
        if (!(deviceProfile instanceof LwaProfile) || !((LwaProfile) deviceProfile).lwaId.equalsIgnoreCase("cancel") || subscription == null || !subscription.isVerified()) {
            return null;
        }
        if (!PrefUtils.isNativeToastShown(context) && subscription.getExistingSubType() != null) {
            Intent intentNativeToast  = new Intent(context, PaywallNativeToastActivity.class);
            // A PRIME upgrade sets PARAM_IS_PRIME to true and a non-upgrade sets it to false; an
            // upgrade from another type carries no extra.
            if (subscription.getExistingSubType().equalsIgnoreCase("PRIME") && subscription.isUpgrade()) {
                intentNativeToast.putExtra(PaywallNativeToastActivity.PARAM_IS_PRIME, true);
                return intentNativeToast;
            }
            if (!subscription.isUpgrade()) {
                intentNativeToast.putExtra(PaywallNativeToastActivity.PARAM_IS_PRIME, false);
            }
                return intentNativeToast;
        }
        else {
            return null;
        }
    }

    public final void subscribe(Context context) {
        // Defaults to reason 0 and the DEFAULT paywall type, passed by its ordinal.
        subscribe(context, 0, NativePaywallDialog.PaywallType.DEFAULT.ordinal());
    }

    public final void subscribe(Context context, int reason, int paywallType) {
        Intent intentPaywall;
        if (Utils.IS_AMAZON_BUILD || Utils.IS_SAMSUNG_BUILD) {
            intentPaywall = new Intent(context, PaywallNativeSubscribeActivity.class);
        }
        else {
            intentPaywall = new Intent(context, NativePaywallActivity.class);
        }
        // The activity is started from the application context, which requires NEW_TASK;
        // SINGLE_TOP reuses the instance if it is already on top.
        intentPaywall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intentPaywall.putExtra("reason", reason);
        intentPaywall.putExtra("paywall_type_ordinal", paywallType);
        rainbowApplication.startActivity(intentPaywall);
    }


    public final void resetLoginAfterIapFlag() {
        PrefUtils.setLoginAfterIapDialog(RainbowApplication.getInstance().getApplicationContext(), false);
    }

    public static boolean canShowLoginAfterIapDialog() {
        // Requires all of the following: not an Amazon build, a cached subscription, no logged-in
        // WP user, the dialog not yet shown, and the service's loginDialogEnabled flag set.
        return !Utils.IS_AMAZON_BUILD && PaywallService.getBillingHelper().cachedSubscription() != null
                && !PaywallService.getInstance().isWpUserLoggedIn()
                && !PrefUtils.isLoginAfterIapDialogShown(RainbowApplication.getInstance().getApplicationContext())
                && PaywallService.getInstance().loginDialogEnabled;
    }


    public final void setPaywallSubSource(String paywallSubSource) {
        PrefUtils.setPrefPaywallSubSource(rainbowApplication,paywallSubSource);
    }

    public final void setPaywallDeviceSubSource(String deviceSubSource) {
        PrefUtils.setPrefPaywallDeviceSubSource(rainbowApplication,deviceSubSource);
    }

    public final void setPaywallSubShortTitle(String shortTitle) {
        PrefUtils.setPrefPaywallSubShortTitle(rainbowApplication,shortTitle);
    }

    public final void setPaywallSubProduct(String product) {
        PrefUtils.setPrefPaywallSubProduct(rainbowApplication,product);
    }

    /**
     * Stores whether this user's device profile has already been sent.
     * @param deviceProfileSent  True if the DeviceProfile has already been sent, False otherwise
     */
    public final void setPrefDeviceProfileSent(boolean deviceProfileSent) {
        PrefUtils.setPrefDeviceProfileSent(rainbowApplication,deviceProfileSent);
    }

    public final void logPurchaseEvent(StoreBillingHelper.PurchaseResultStatus purchaseResultStatus, String sku) {
        String reason = null;
        boolean success = true;
        // Maps RESULT_ERROR to "Error" and RESULT_CANCELED to "User Cancelled"; any other status
        // counts as success and adds no reason.
        if (purchaseResultStatus == StoreBillingHelper.PurchaseResultStatus.RESULT_ERROR) {
            success = false;
            reason = "Error";
        } else if (purchaseResultStatus == StoreBillingHelper.PurchaseResultStatus.RESULT_CANCELED) {
            success = false;
            reason = "User Cancelled";
        }
        Bundle bundle = new Bundle();
        bundle.putString("item_id", sku);
        bundle.putString("item_category", this.storeType);
        bundle.putString("success", String.valueOf(success));
        if (!success) {
            bundle.putString("Reason", reason);
        }
    }

    public final String getDeviceId() {
        return PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance().getApplicationContext());
    }

    public final void setPaywallSubCurrentRateID(String currentRateId) {
        PrefUtils.setPrefPaywallSubCurrentRateID(rainbowApplication,currentRateId);
    }

    public final void setPaywallSubAttributes(Map<String, String> subAttributes) {
        PrefUtils.setPrefPaywallSubAttributes(rainbowApplication,subAttributes);
    }

    public final Set<String> getPaywallSubAttributes() {
        return PrefUtils.getPrefPaywallSubAttributes(rainbowApplication);
    }

    public final void setPaywallTrackingInfo(String trackingInfo) {
        PrefUtils.saveSubscriberTrackingInfoIntoPrefs(rainbowApplication,trackingInfo);
    }

    public final String getPaywallTrackingInfo() {
        return PrefUtils.getSubscriberTrackingInfoPrefs(rainbowApplication);
    }

    public final void setPaywallSubscriberType(String subscriberType) {
        PrefUtils.setPrefPaywallSubscriberType(rainbowApplication, subscriberType);
    }

    public final String getPaywallSubSource() {
        return PrefUtils.getPrefPaywallSubSource(rainbowApplication);
    }

    public final String getPrefPaywallSubShortTitle() {
        return PrefUtils.getPrefPaywallSubShortTitle(rainbowApplication);
    }

    private String clientId;

    public final void onLoginComplete(String userId, boolean isSuccessLogin) {
        String eventType = "PAYWALL_LOGIN_SUCCESS";

        // Tracks the PAYWALL_LOGIN_SUCCESS event through the flavoured tracking helper.
        ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(), eventType, null);
    }

    public final String getClientId() {
        if (null != clientId)
            return clientId;
        try {
            // Decrypts the hex-encoded resource with the constructor's key and caches the result;
            // on EncryptionException it returns null and tries again on the next call.
            clientId = new String(EncryptionUtils.decrypt(key, EncryptionUtils.hexStringToByteArray(rainbowApplication.getString(R.string.at))));
        } catch (EncryptionException e) {
            e.printStackTrace();
        }
        return clientId;
    }

    private String clientSecret;

    public final String getClientSecret() {
        if (null != clientSecret)
            return clientSecret;
        try {
            // Same lazy decrypt-and-cache pattern as getClientId, using its own resource.
            clientSecret = new String(EncryptionUtils.decrypt(key, EncryptionUtils.hexStringToByteArray(rainbowApplication.getString(R.string.au))));
        } catch (EncryptionException e) {
            e.printStackTrace();
        }
        return clientSecret;
    }

    private String cachedKey;
    /**
     * Set once in the constructor and shared by both decrypting getters.
     */
    private byte[] key;

}
