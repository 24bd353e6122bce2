/*
 * Returns, as a boxed Boolean, whether the paywall service singleton reports the user as logged
 * in. Exceptions from the service reach whoever invokes call.
 */
package com.lorvalor.rainbow.fragments;

import com.lorvalor.android.paywall.PaywallService;

import java.util.concurrent.Callable;

/**
 * Checks whether the user is logged in.
 */
final class ArticleFragment$20 implements Callable {
    final ArticleFragment fragment;


    ArticleFragment$20(ArticleFragment articlefragment) {
        fragment = articlefragment;
    }


    public Boolean call() throws Exception {
        return Boolean.valueOf(PaywallService.getInstance().isWpUserLoggedIn());
    }
}
