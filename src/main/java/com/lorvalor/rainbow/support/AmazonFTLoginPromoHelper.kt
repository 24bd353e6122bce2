/*
 * Declares the contract for a promo flow that handles sign-in and sign-up, reports each outcome as
 * an Observable<Boolean>, and decides whether inline or takeover article promos may show. The
 * companion adds shared helpers: it turns a day count into readable months and days, verifies a
 * free-trial subscription on an IO thread and reports the outcome on the main thread, and attaches
 * a device-profile tracking listener to the paywall connector.
 */
package com.lorvalor.rainbow.support

import android.content.Context
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.newdata.model.PaywallResult
import com.lorvalor.rainbow.RainbowPaywallConnector
import com.lorvalor.rainbow.TrackFetchDeviceProfileListener
import rx.Observable
import rx.Subscriber
import rx.Subscription
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

interface AmazonFTLoginPromoHelper {

    fun handleSignIn()
    fun handleSignUp()
    fun isSignInSuccessful(): Observable<Boolean>
    fun isSignUpSuccessful(): Observable<Boolean>
    fun getNumberOfMonthsAndDays(): Observable<String>

    fun canShowInlineArticlePromo(): Boolean

    fun canShowArticleTakeOverLoginPromo(): Boolean

    companion object {

        /**
         * Uses fixed 30-day months. For example, 45 gives "1 month and 15 days", 60 gives "2
         * months" and 1 gives "1 day"; " and " appears only when both parts are present.
         */
        fun getNumberOfMonthsAndDays(unsubscribeDays: Long): String {
            val unsubscribeMonths: Long = unsubscribeDays / 30
            val days = unsubscribeDays % 30
            return ((if (unsubscribeMonths > 1) "$unsubscribeMonths months" else if (unsubscribeMonths == 1L) "1 month" else "")
                    + (if (unsubscribeMonths >= 1 && days >= 1) " and " else "")
                    + (if (days > 1) "$days days" else if (days == 1L) "1 day" else ""))
        }

        /**
         * Returns the Subscription so the caller can unsubscribe, for example when a screen goes
         * away. A null listener still runs the verification but reports nothing.
         */
        fun verifyFreeTrialSubscription(context: Context?,
                                        verificationListener: FreeTrialSubVerificationListener?): Subscription {
            // subscribeOn moves this blocking paywall call onto the IO scheduler, and observeOn
            // delivers the result on the main thread, so the listener may touch UI.
            return Observable.fromCallable {
                var commonResult: PaywallResult? = null
                // If no PaywallService instance exists, the result stays null, which onNext treats
                // as a failure.
                if (PaywallService.getInstance() != null) {
                    commonResult = PaywallService.verifyFreeTrialSubscriptionImpl(false, true)
                }
                // Only a successful result is stored as verified, so a failed check never
                // overwrites an earlier verified state.
                if (commonResult != null && commonResult.isSuccess) {
                    if (PaywallService.getInstance() != null) {
                        PaywallService.setFreeTrialSubscriptionVerified(commonResult)
                    }
                }
                return@fromCallable commonResult
            }
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeOn(Schedulers.io())
                    .subscribe(object : Subscriber<PaywallResult>() {
                        override fun onCompleted() {

                        }

                        override fun onNext(commonResult: PaywallResult?) {
                            if (commonResult != null && commonResult.isSuccess) {
                                verificationListener?.onVerificationSuccess()
                            } else {
                                verificationListener?.onVerificationFailure()
                            }
                        }

                        // An exception thrown inside the callable ends here. It is logged remotely
                        // only when a context was given, and the listener is always told of the
                        // failure.
                        override fun onError(e: Throwable?) {
                            if (context != null) {
                                RemoteLog.e("AzFTLogPrAc exception ${e?.message}", context, "paywall_error")
                            }
                            verificationListener?.onVerificationFailure()
                        }
                    })
        }

        /**
         * This has an effect only when the current connector is a RainbowPaywallConnector with a
         * helper; otherwise nothing happens. Passing null clears the listener.
         */
        fun setTrackFetchDeviceProfileListener(trackFetchDeviceProfileListener: TrackFetchDeviceProfileListener?) {
            val connector = PaywallService.getConnector()
            if (connector is RainbowPaywallConnector) {
                connector.appSidePaywallHelper?.trackFetchDeviceProfileListener = trackFetchDeviceProfileListener
            }
        }

    }
}
