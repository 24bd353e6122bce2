/*
 * Declares what the paywall library needs from the host app: logging, network and store facts,
 * device identity, stored purchase and subscription attributes, and callbacks for sign-in, paywall
 * close and subscription changes. PaywallService.init keeps one instance in a static field, and
 * the rest of the library reaches it through PaywallService.getConnector(). Most callers skip the
 * call when that getter returns null, but the billing activities call it directly, so init must
 * run before they start.
 */
package com.lorvalor.android.paywall;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.lorvalor.android.paywall.billing.StoreBillingHelper;
import com.lorvalor.android.paywall.newdata.model.DeviceProfile;
import com.lorvalor.android.paywall.newdata.model.IAPSubItems;
import com.lorvalor.android.paywall.newdata.model.Subscription;

import java.util.Map;
import java.util.Set;

/** What the paywall needs from the app: logging, device and store facts, stored purchase data. */
public abstract class PaywallConnector {
    /**
     * Kept for subclasses, which get the Application at construction and can use it as a
     * long-lived context.
     */
    protected final Application application;

    public PaywallConnector(Application application) {
        this.application = application;
    }

    /**
     * NativePaywallListenerActivity checks this before buying; false shows the network-error toast
     * and closes instead of starting the purchase.
     */
    public abstract boolean isOnline();
    public abstract String billingEncryptedKey();
    public abstract void logE(String tag, String message, Throwable throwable);
    public abstract void logE(String tag, String message);
    public abstract void logW(String tag, String message);
    public abstract void logD(String tag, String message);
    public abstract String getStoreType();
    public abstract String getStoreEnv();
    public abstract void breadcrumb(String message);
    public abstract void logHandledException(Exception exception);
    /**
     * PaywallService.handlePaywallActivityResult calls this after every paywall result, and the
     * native purchase screen calls it when the purchase is canceled.
     */
    public abstract void paywallClosed();
    /**
     * Receives PaywallService.isPremiumUser() after sign-out and after a paywall screen returns
     * RESULT_OK.
     */
    public abstract void onSubscriptionStatusChanged(boolean isPremiumUser);
    public abstract String getAppName();
    public abstract String getAppVersion();
    public abstract String getUserAgent();
    public abstract String getIpAddress();
    public abstract Set<String> getAllowedPwSections();
    /**
     * PaywallService treats a null trial, or one that is not both verified and active, as
     * unverified.
     */
    public abstract Subscription getFreeTrialSub();
    public abstract void saveIAPSubItems(IAPSubItems iapSubItems);
    public abstract IAPSubItems getIAPSubItems();
    public abstract void startSearchActivity(Context context);
    public abstract Intent getNativeToastIntent(Context context);
    public abstract void subscribe(Context context);
    /**
     * Called once for each purchase outcome with the SKU that was bought, before the outcome is
     * handled.
     */
    public abstract void logPurchaseEvent(StoreBillingHelper.PurchaseResultStatus purchaseResultStatus, String sku);
    public abstract String getDeviceId();
    public abstract DeviceProfile getDeviceProfile();
    public abstract void setPrefDeviceProfileSent(boolean deviceProfileSent);
    public abstract void setPaywallSubSource(String paywallSubSource);
    public abstract void setPaywallDeviceSubSource(String deviceSubSource);
    public abstract void setPaywallSubShortTitle(String shortTitle);
    public abstract void setPaywallSubProduct(String product);
    public abstract void setPaywallSubCurrentRateID(String currentRateId);
    public abstract void setPaywallSubAttributes(Map<String, String> subAttributes);
    public abstract Set<String> getPaywallSubAttributes();
    public abstract void setPaywallTrackingInfo(String trackingInfo);
    public abstract String getPaywallTrackingInfo();
    public abstract void setPaywallSubscriberType(String subscriberType);
    public abstract String getPaywallSubSource();
    public abstract String getPrefPaywallSubShortTitle();
    /**
     * AuthHelper.signIn reports here with the entered email and false.
     */
    public abstract void onLoginComplete(String userId, boolean isSuccessLogin);
    public abstract String getClientId();
    public abstract String getClientSecret();
    public abstract long getFreeTrialExpiryDate();
    public abstract boolean hasUserEverSubscribed();
}
