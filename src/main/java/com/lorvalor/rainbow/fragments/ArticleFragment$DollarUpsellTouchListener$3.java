/*
 * Subscriber that copies each emitted Integer into the touch listener's positionValue field, so
 * the field holds the latest value. Completion and errors are ignored and leave the last stored
 * value in place.
 */
package com.lorvalor.rainbow.fragments;

import rx.Subscriber;

/**
 * Stores the emitted position value in the touch listener.
 */
final class ArticleFragment$DollarUpsellTouchListener$3 extends Subscriber {

    public void onCompleted() {
    }

    public void onError(Throwable throwable) {
    }

    public void onNext(Object obj) {
        java.lang.Integer integer = (java.lang.Integer) obj;
        touchListener.positionValue = integer;
    }

    final ArticleFragment.DollarUpsellTouchListener touchListener;


    ArticleFragment$DollarUpsellTouchListener$3(ArticleFragment.DollarUpsellTouchListener dollarupselltouchlistener) {
        touchListener = dollarupselltouchlistener;
    }
}
