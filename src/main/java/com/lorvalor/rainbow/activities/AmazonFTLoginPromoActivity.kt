/*
 * Shows an onboarding promo screen offering three exits: sign up through a verification activity,
 * sign in through the paywall login, or skip for later. If the paywall connector reports no
 * free-trial subscription, the screen is never built and the user goes straight to the main
 * activity. Sign-up and sign-in launch child activities for a result under request codes 9898 and
 * 1, and onActivityResult routes on those codes. Every path that leaves the screen goes through
 * startMainActivity. A tracking listener is registered on the helper before sign-up starts and
 * cleared when its result comes back.
 */
package com.lorvalor.rainbow.activities

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.auth.PaywallLoginActivity
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper
import com.lorvalor.rainbow.support.AmazonFTTrackFetchDeviceProfileListener
import com.lorvalor.rainbow.text.WpTextAppearanceSpan
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.showCustomRainbowToast
import com.lorvalor.rainbow.util.toast
import com.lorvalor.rainbow.util.tracking.Measurement

/**
 * Activity class for Amazon FreeTrial Login promo screen
 */
class AmazonFTLoginPromoActivity : BaseActivity() {

    /**
     * Used only to tag log messages in onActivityResult.
     */
    private val tag: String = AmazonFTLoginPromoActivity::class.java.simpleName
    /**
     * Passed to every tracking call and to the device-profile listener, so all events from this
     * screen report the same promo type.
     */
    internal val trackingPromoType = Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ON_BOARDING

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val connector = PaywallService.getConnector()
        val freeTrialBasicSubscription = connector.freeTrialSub
        // Returning before setContentView means no views are looked up and no display is tracked.
        if (freeTrialBasicSubscription == null) {
            // skip onboarding if no free trial basic subs are set
            startMainActivity()
            return
        }

        setContentView(2131492893)

        // Each view lookup uses safe calls, so a view absent from the layout gets no typeface and
        // no listener.
        val headline = findViewById<TextView>(R.id.tv_onboarding_login_promo_headline)
        headline?.typeface = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", this)

        val summary = findViewById<TextView>(R.id.tv_onboarding_login_promo_summary)
        summary?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", this)

        val button = findViewById<Button>(R.id.bt_onboarding_sign_up_az)
        button?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", button.context)
        button?.setOnClickListener {
            // Ignores taps once the activity is closing, for example a tap that arrives after
            // another handler already called finish.
            if (isFinishing) {
                return@setOnClickListener
            }
            Measurement.trackAmazonFTLoginPromoSignUpClick(button.context, trackingPromoType)
            // Registered before launch so the fetch flow can report through it; it is cleared
            // again when request code 9898 returns.
            AmazonFTLoginPromoHelper.setTrackFetchDeviceProfileListener(AmazonFTTrackFetchDeviceProfileListener(applicationContext, trackingPromoType))
            val intent = Intent(this@AmazonFTLoginPromoActivity, AmazonFTFetchLWAVerifyActivity::class.java)
            // request code for the Amazon LWA fetch flow
            startActivityForResult(intent, 9898)
        }

        val signIn = findViewById<TextView>(R.id.tv_onboarding_sign_in)
        signIn?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", signIn.context)
        signIn?.setOnClickListener {
            if (isFinishing) {
                return@setOnClickListener
            }
            Measurement.trackAmazonFTLoginPromoSignInClick(signIn.context, trackingPromoType)
            val intentLogin = Intent(this@AmazonFTLoginPromoActivity, PaywallLoginActivity::class.java)
            // request code for the paywall login flow
            startActivityForResult(intentLogin, 1)
        }

        val remindLater = findViewById<TextView>(R.id.tv_onboarding_remind_later)
        remindLater?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", remindLater.context)
        remindLater?.setOnClickListener {
            if (isFinishing) {
                return@setOnClickListener
            }
            Measurement.trackAmazonFTOnboardingSkipped(remindLater.context)
            startMainActivity()
        }

        val uninstallMessage = findViewById<TextView>(R.id.tv_uninstall_message)
        uninstallMessage?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", this)

        // Recorded once per onCreate, and only when the promo is actually shown.
        Measurement.trackAmazonFTLoginPromoDisplay(this, trackingPromoType)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            1 -> {
                // On failure the early return keeps the user on the promo screen; on success
                // control falls through to startMainActivity.
                if (resultCode == RESULT_OK) {
                    Log.d(tag, "sign in success premium user")
                    showCustomRainbowToast(getString(R.string.login_promo_sign_in_success))
                } else {
                    Log.e(tag, "sign in unsuccessful")
                    return
                }
            }
            9898 -> {
                // If the activity is already closing, nothing more is done, so no toast is shown
                // and no navigation happens.
                if (isFinishing) {
                    return
                }

                AmazonFTLoginPromoHelper.setTrackFetchDeviceProfileListener(null)
                // On success the article is marked consumed and the success is tracked; on failure
                // only an error toast is shown, yet both outcomes then go on to the main activity.
                if (resultCode == RESULT_OK) {
                    PrefUtils.setAmazonFTLoginPromoArticleConsumed(this, true)
                    showCustomRainbowToast(getString(R.string.login_promo_sign_in_success))
                    Measurement.trackAmazonFTLoginPromoSignUpSuccess(this, trackingPromoType)
                } else {
                    toast(getString(R.string.unknown_error), Toast.LENGTH_SHORT)
                }
            }
            else -> {
                // Results for any other request code change nothing and keep this screen open.
                return
            }
        }
        // Reached after a successful sign-in or after any sign-up result.
        startMainActivity()
    }

    internal fun startMainActivity() {
        startActivity(Intent(this, Utils.getMainActivityClass(this)))
        overridePendingTransition(2130771999, 2130772003)
        // Finishing removes this screen from the back stack, so pressing back in the main activity
        // does not return to the promo.
        finish()
    }
}
