package com.lorvalor.rainbow.activities;

/** A screen that may ask the paywall to hold back its verify calls after initialisation. */
public interface PaywallVerifyCallsSuppressHelper {
    boolean isActivityLoadingPushAlert();

    boolean shouldSuppressPostPaywallInitVerifyCalls();
}
