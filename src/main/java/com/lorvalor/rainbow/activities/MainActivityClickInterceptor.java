/*
 * Decides what a tap intercepted by the rainbow pager does. It looks up the content stub under the
 * tap. Unless that item is a house ad, a login promo or content the paywall must block, it starts
 * a pinch-style zoom into the item through the pager and MainActivity and reports the tap as
 * consumed.
 */
package com.lorvalor.rainbow.activities;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.newdata.model.ArticleStub;
import com.lorvalor.rainbow.model.AdContentStub;
import com.lorvalor.rainbow.model.LoginPromoContentStub;
import com.lorvalor.rainbow.model.NativeContentStub;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

final class MainActivityClickInterceptor implements RainbowViewPager.OnClickInterceptedListener {

    final MainActivity mainActivity;

    MainActivityClickInterceptor(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public final boolean onClickIntercepted(float x, float y) {
        int pos = mainActivity.pager.getPositionForCoordinates(x, y);
        NativeContentStub stub = mainActivity.getContentStub(pos);

        // House ads and login promos keep their own tap handling, so the tap is passed on
        // unconsumed.
        if (stub instanceof AdContentStub && ((AdContentStub) stub).isHouseAd() || stub instanceof LoginPromoContentStub) {
            return false;
        }

        boolean requiresPass = stub != null && "paywall_subscriber".equals(stub.getContentRestrictionCode());
        boolean isFree = stub != null && "free".equals(stub.getContentRestrictionCode());
        boolean isSubsAccountRequired = requiresPass && !PaywallService.getInstance().isPremiumUser();
        // A "free" code never shows the paywall. Otherwise PaywallService decides per section and
        // article, and a "paywall_subscriber" item also forces it for non-premium users. A null
        // stub skips the paywall and zooms in.
        boolean showPaywall = stub != null &&
                !isFree &&
                (PaywallService.getInstance()
                        .shouldShowPaywall(stub.getSectionId(), new ArticleStub(stub.getSectionId(), stub.getContentUrl())) ||
                        isSubsAccountRequired);

        if (!showPaywall) {
            mainActivity.pager.onScaleStart(x, y);
            mainActivity.autoScaleIn();
            mainActivity.handleBackToGoToPinch();
            return true;
        }
        return false;
    }
}
