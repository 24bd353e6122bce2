/*
 * Receives a Boolean result, hides the upsell layout and moves it to a fixed offset, then either
 * starts the subscription flow or refreshes the upsell text. The subscription branch runs only on
 * builds without either store flag, and only when a mini paywall click is pending, the result is
 * true and the user is not premium.
 */
package com.lorvalor.rainbow.fragments;

import android.view.View;

import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.util.Utils;

import rx.Subscriber;

/**
 * Hides the upsell layout and either opens the subscription flow after a mini paywall click or updates the upsell text.
 */
final class ArticleFragment$19 extends Subscriber {

    public void onCompleted() {
    }

    public void onError(Throwable throwable) {
    }

    public void onNext(Object obj) {
        // The emission must be a Boolean; any other type fails this cast.
        Boolean result = (Boolean) obj;
        float hiddenTranslationY = fragment.requireContext().getResources().getDimension(2131165540);
        fragment.tag.upsellLayout.setVisibility(View.GONE);
        fragment.tag.upsellLayout.setTranslationY(hiddenTranslationY);
        if (!Utils.IS_AMAZON_BUILD && !Utils.IS_SAMSUNG_BUILD && fragment.upsellOnClickListener.miniPaywallClicked && result.booleanValue() && !RainbowApplication.getInstance().getPaywallConnector().isPremiumUser()) {
            // The pending click is cleared before subscribing, so later emissions fall back to
            // updating the upsell text.
            fragment.upsellOnClickListener.miniPaywallClicked = false;
            RainbowApplication.getInstance().getPaywallConnector().subscribe(fragment.getActivity());
            return;
        } else {
            fragment.setUpsellText(result);
            return;
        }
    }

    final ArticleFragment fragment;

    ArticleFragment$19(ArticleFragment articlefragment) {
        fragment = articlefragment;
    }
}
