/*
 * Shows an in-article promo card with sign-up and sign-in actions, restyles its texts for night
 * mode and switches the card to a success state. onCreateView inflates the layout, wires both
 * click handlers and subscribes to two observables from the host's AmazonFTLoginPromoHelper: the
 * remaining-time text and sign-up success. Both subscriptions share one CompositeSubscription,
 * which onDestroyView and onDetach clear. Sign-in is followed through the isUserSigningIn flag,
 * set on click and checked in the next onResume. setScale shifts the main container up by half the
 * header height each time the vertical scale reaches 1.
 */
package com.lorvalor.rainbow.fragments

import android.content.Context
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat

import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.flowout.FlowableListViewLayout
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper
import com.lorvalor.rainbow.support.AmazonFTTrackFetchDeviceProfileListener
import com.lorvalor.rainbow.text.WpTextAppearanceSpan
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.showCustomRainbowToast
import com.lorvalor.rainbow.util.tracking.Measurement

import rx.android.schedulers.AndroidSchedulers
import rx.subscriptions.CompositeSubscription

class AmazonFTLoginPromoFragment : ContentFragment() {

    /**
     * Passed to every Measurement call in this class, so display, click and success events all
     * carry the same promo type.
     */
    internal val trackingPromoType = Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.ARTICLE_TAKE_OVER
    /**
     * Set by the sign-in click and consumed in onResume, so the login result is checked once, when
     * the fragment resumes after handleSignIn.
     */
    internal var isUserSigningIn: Boolean = false
    /**
     * Stops setScale from restarting the translation while y stays at 1; it resets when y moves
     * off 1, so the next return to 1 animates again.
     */
    private var handledScaled: Boolean = false
    /**
     * Holds the subscriptions made in onCreateView; clear() unsubscribes them but keeps the
     * composite usable for the next onCreateView.
     */
    private val compositeSubscription = CompositeSubscription()
    /**
     * Set only when the attached context implements the helper type; otherwise it stays null and
     * every helper call below does nothing through ?. chaining.
     */
    internal var amazonFTLoginPromoHelper: AmazonFTLoginPromoHelper? = null

    override fun getFlowableListView(): FlowableListViewLayout? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is AmazonFTLoginPromoHelper) {
            amazonFTLoginPromoHelper = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(2131492998, container, false)
        val themeHelper = ThemeHelper(activity)
        if (view != null) {
            val isNightModeEnabled = themeHelper.isNightModeEnabled

            val container = view.findViewById<ViewGroup>(R.id.rl_article_login_promo_container)
            if (container != null) {
                // The container background is set in both modes, choosing one of two colours by
                // night mode.
                container.setBackgroundColor(ContextCompat.getColor(view.context, if (isNightModeEnabled) 2131099693 else 2131099692))
            }

            // Applied to the texts only in night mode; in day mode they keep the colours set by
            // the layout.
            val customWhite = ContextCompat.getColor(view.context, 2131099852)

            val headlineTextView = view.findViewById<TextView>(R.id.tv_article_login_promo_headline)
            if (headlineTextView != null) {
                headlineTextView.typeface = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", headlineTextView.context)
                if (isNightModeEnabled) {
                    headlineTextView.setTextColor(customWhite)
                }
            }

            val summaryTextView = view.findViewById<TextView>(R.id.tv_article_login_promo_summary)
            if (summaryTextView != null) {
                summaryTextView.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", summaryTextView.context)
                if (isNightModeEnabled) {
                    summaryTextView.setTextColor(customWhite)
                }
            }

            val signUpBtn = view.findViewById<Button>(R.id.bt_article_sign_up_az)
            if (signUpBtn != null) {
                signUpBtn.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", signUpBtn.context)
                signUpBtn.setOnClickListener {
                    // Clicks that arrive while the activity is gone or finishing are ignored, so
                    // no tracking or helper call runs then.
                    if (activity != null && !activity!!.isFinishing) {
                        // Marks the button as the origin of the sign-up, so the success
                        // subscription records success only after a click here.
                        signUpBtn.tag = true
                        Measurement.trackAmazonFTLoginPromoSignUpClick(signUpBtn.context, trackingPromoType)
                        // The listener is registered before handleSignUp starts the flow, so it is
                        // in place for any profile fetch that flow triggers.
                        AmazonFTLoginPromoHelper.setTrackFetchDeviceProfileListener(
                                AmazonFTTrackFetchDeviceProfileListener(signUpBtn.context.applicationContext, trackingPromoType))
                        amazonFTLoginPromoHelper?.handleSignUp()
                    }
                }
            }
            val remainingDaysTv: TextView? = view.findViewById(R.id.tv_article_free_trial_remaining_days)
            if (remainingDaysTv != null) {
                remainingDaysTv.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", remainingDaysTv.context)
                if (isNightModeEnabled) {
                    remainingDaysTv.setTextColor(customWhite)
                }
            }
            // Observed on the main thread because the callback writes to a view; with no helper no
            // subscription exists and the text keeps its inflated content.
            val getNumberOfMonthsAndDaysSubscription = amazonFTLoginPromoHelper?.getNumberOfMonthsAndDays()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { monthsDays ->
                if (remainingDaysTv != null) {
                    // Each emitted value is put into the format string, so the text is rewritten
                    // on every emission.
                    remainingDaysTv.text = String.format(getString(2131820830), monthsDays)
                }
            }
            if (getNumberOfMonthsAndDaysSubscription != null) {
                compositeSubscription.add(getNumberOfMonthsAndDaysSubscription)
            }
            val signIn: TextView? = view.findViewById(R.id.tv_article_sign_in)
            if (signIn != null) {
                signIn.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", signIn.context)
                if (isNightModeEnabled) {
                    signIn.setTextColor(customWhite)
                }
                signIn.setOnClickListener {
                    if (activity != null && !activity!!.isFinishing) {
                        signIn.tag = true
                        Measurement.trackAmazonFTLoginPromoSignInClick(signIn.context, trackingPromoType)
                        // Set before handleSignIn, so the flag is already true if that call leaves
                        // the fragment and it later resumes.
                        isUserSigningIn = true
                        amazonFTLoginPromoHelper?.handleSignIn()
                    }
                }
            }
            // On a true emission, the card switches to its success state; false emissions change
            // nothing.
            val checkSignUpSubscription = amazonFTLoginPromoHelper?.isSignUpSuccessful()?.observeOn(AndroidSchedulers.mainThread())?.subscribe { isSignUpSuccess ->
                if (isSignUpSuccess) {
                    val signUpBtn = view.findViewById<View>(R.id.bt_article_sign_up_az)
                    // Success is tracked only while the tag is Boolean true, and the tag is then
                    // set false, so later true emissions or a sign-up started elsewhere record
                    // nothing.
                    if (signUpBtn != null && signUpBtn.tag is Boolean) {
                        if (signUpBtn.tag as Boolean) {
                            signUpBtn.tag = false
                            Measurement.trackAmazonFTLoginPromoSignUpSuccess(activity, trackingPromoType)
                        }
                    }
                    // Reads the fragment's current view rather than the captured one; if it is
                    // null there is nothing to update.
                    val rootView = this@AmazonFTLoginPromoFragment.view
                    if (rootView != null) {
                        val checkMark = rootView.findViewById<View>(R.id.iv_article_login_promo_success_checkmark)
                        if (checkMark != null) {
                            checkMark.visibility = View.VISIBLE
                        }
                        val headlineTextView = rootView.findViewById<TextView>(R.id.tv_article_login_promo_headline)
                        if (headlineTextView != null) {
                            // In this sign-up success state the summary gets new text, while the
                            // sign-in success in onResume hides the summary instead.
                            headlineTextView.text = getString(2131820827)
                        }
                        val summaryTextView = rootView.findViewById<TextView>(R.id.tv_article_login_promo_summary)
                        if (summaryTextView != null) {
                            summaryTextView.text = getString(2131820828)
                        }
                        val signUpBtn = rootView.findViewById<View>(R.id.bt_article_sign_up_az)
                        if (signUpBtn != null) {
                            // Hiding the three action views leaves only the checkmark and the
                            // success texts on the card.
                            signUpBtn.visibility = View.GONE
                        }
                        val remainingDays = rootView.findViewById<View>(R.id.tv_article_free_trial_remaining_days)
                        if (remainingDays != null) {
                            remainingDays.visibility = View.GONE
                        }
                        val signIn = rootView.findViewById<View>(R.id.tv_article_sign_in)
                        if (signIn != null) {
                            signIn.visibility = View.GONE
                        }
                    }
                }
            }
            if (checkSignUpSubscription != null) {
                compositeSubscription.add(checkSignUpSubscription)
            }
        }
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Display is tracked once per created view and only while the activity is present and not
        // finishing.
        val fragmentActivity = activity
        if (fragmentActivity != null) {
            if (!fragmentActivity.isFinishing) {
                Measurement.trackAmazonFTLoginPromoDisplay(fragmentActivity, trackingPromoType)
            }
        }
    }

    override fun onResume() {
        super.onResume()
        Log.d("AmazonFTLoginFragment", "onResume userSignIn $isUserSigningIn")
        if (isUserSigningIn) {
            // The flag is reset before the check, so one sign-in click gives one success or
            // failure result even if the fragment resumes again.
            isUserSigningIn = false
            val paywallService = PaywallService.getInstance()
            // The sign-in result is read from the PaywallService singleton's login state, not from
            // a value returned by handleSignIn.
            if (paywallService.isWpUserLoggedIn) {
                val rootView = view
                if (rootView != null) {
                    val checkMark = rootView.findViewById<View>(R.id.iv_article_login_promo_success_checkmark)
                    if (checkMark != null) {
                        checkMark.visibility = View.VISIBLE
                    }
                    val headlineTextView = rootView.findViewById<TextView>(R.id.tv_article_login_promo_headline)
                    if (headlineTextView != null) {
                        headlineTextView.text = getString(2131820827)
                    }
                    val summaryTextView = rootView.findViewById<View>(R.id.tv_article_login_promo_summary)
                    if (summaryTextView != null) {
                        summaryTextView.visibility = View.GONE
                    }
                    val signUpBtn = rootView.findViewById<View>(R.id.bt_article_sign_up_az)
                    if (signUpBtn != null) {
                        signUpBtn.visibility = View.GONE
                    }
                    val remainingDays = rootView.findViewById<View>(R.id.tv_article_free_trial_remaining_days)
                    if (remainingDays != null) {
                        remainingDays.visibility = View.GONE
                    }
                    val signIn = rootView.findViewById<View>(R.id.tv_article_sign_in)
                    if (signIn != null) {
                        signIn.visibility = View.GONE
                    }
                }
            } else {
                //failed to login Amazon user
                if (activity != null) {
                    // A failed sign-in only shows a toast; the card keeps its original buttons so
                    // the user can retry.
                    activity!!.showCustomRainbowToast(getString(2131820823))
                }
            }
        }
    }

    override fun onDetach() {
        super.onDetach()
        // Clearing again here covers detach after the view is gone; clearing an empty composite
        // has no effect.
        compositeSubscription.clear()
    }

    override fun setScale(x: Float, y: Float, headerHeightInPixels: Int) {
        super.setScale(x, y, headerHeightInPixels)
        val rootView = view
        if (rootView != null) {
            val titleViewGroup = rootView.findViewById<ViewGroup>(R.id.ll_article_login_promo_main_container)
            if (titleViewGroup != null) {
                // Exact float comparison: only a scale of exactly 1 triggers the shift, and any
                // other value re-arms it.
                if (y == 1f) {
                    if (!handledScaled) {
                        val headerViewHeight = headerHeightInPixels.toFloat()
                        // For example, a 200 px header moves the container by -100 px, half the
                        // header height.
                        val newPadding = headerViewHeight / 2f
                        // ViewCompat.animate gives a property animator for the view, so
                        // translationY animates the move instead of jumping.
                        val paddingVtl = ViewCompat.animate(titleViewGroup)
                        paddingVtl?.translationY(-newPadding)
                        handledScaled = true
                    }
                } else {
                    handledScaled = false
                }
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The view-based subscriptions end with the view, so their callbacks cannot touch a
        // destroyed layout.
        compositeSubscription.clear()
    }
}
