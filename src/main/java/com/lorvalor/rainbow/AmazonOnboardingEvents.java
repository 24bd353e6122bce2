/*
 * Forwards onboarding promo events (display, sign-up click, sign-in click) to Measurement, each
 * tagged with the ON_BOARDING promo type. One shared instance is created on the first newInstance
 * call and keeps that first context; later contexts are ignored.
 */
package com.lorvalor.rainbow;

import android.content.Context;

import com.lorvalor.rainbow.amazon.lwa.OnBoardingEventsListener;
import com.lorvalor.rainbow.util.tracking.Measurement;

/**
 * Events for Amazon Onboarding
 */
public final class AmazonOnboardingEvents implements OnBoardingEventsListener {

  private static AmazonOnboardingEvents amazonOnboardingEvents;
  Context context;

  private AmazonOnboardingEvents(Context ctx) {
    this.context = ctx;
  }

  public static AmazonOnboardingEvents newInstance(Context ctx) {
    if (amazonOnboardingEvents == null) {
      amazonOnboardingEvents = new AmazonOnboardingEvents(ctx);
    }
    return amazonOnboardingEvents;
  }

  @Override public void signUp() {
    Measurement.trackAmazonFTLoginPromoSignUpClick(context, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ON_BOARDING);
  }

  @Override public void subscribeClick() {
    Measurement.trackAmazonFTLoginPromoSignInClick(context, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ON_BOARDING);
  }

  @Override public void viewCreated() {
    Measurement.trackAmazonFTLoginPromoDisplay(context, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ON_BOARDING);
  }

  @Override public void subscribeNow() {
    // The trial length is the paywall connector's expDateVariance plus one, for example 6 becomes
    // "7". The same values go to both the create-payment and the add-to-cart tracking calls.
    long trialPeriod = RainbowApplication.getInstance().getPaywallConnector().expDateVariance() + 1;
    Measurement.trackCreatePayment(null, "1:00", String.valueOf(trialPeriod), "countdown calendar");
    Measurement.trackAddToCart(null, "1:00", String.valueOf(trialPeriod), "countdown calendar");
  }
}
