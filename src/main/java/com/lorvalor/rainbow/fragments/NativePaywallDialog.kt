/*
 * Shows a full-screen paywall fragment with two subscription offers, a sign-in or sign-out button,
 * a help link and fine print with links to the terms and the privacy policy. A caller uses show()
 * to add the fragment to the activity content area on the back stack, then onCreate restores the
 * saved reason and login state and onCreateView calls setupViews. setupViews finds the views, sets
 * their fonts, click handlers and button colours, and then calls setText. setText picks a
 * NativePaywallModel from the app config based on reason and login state, fills every label from
 * that model or from string resources, and may override prices with stored in-app subscription
 * items. Button clicks go to the host activity through ViewClickListener, and updateText lets the
 * host refresh the text after the login state changes.
 */
package com.lorvalor.rainbow.fragments

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.appcompat.widget.Toolbar
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager

import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.newdata.model.NativePaywallModel
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.activities.SimpleWebViewActivity
import com.lorvalor.rainbow.text.WpTextAppearanceSpan
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.Utils

class NativePaywallDialog() : DialogFragment() {
    /**
     * Callback that the host activity implements to receive clicks on the offer and sign-in
     * buttons; onAttach picks it up from the context.
     */
    interface ViewClickListener {
        fun onViewClicked(view: View)
    }

    enum class PaywallType {
        DEFAULT, DEEP_LINK_PAYWALL
    }

    /* Variables being saved */
    private var reason: Int = -1
    private var shouldShowCard: Boolean = false
    /**
     * Selects which model setText uses, and whether signInButton logs the user out before
     * forwarding the click.
     */
    private var isLoggedIn = false

    /* Variables not being saved */
    private var listener: ViewClickListener? = null
    /**
     * Shared handler for both offer buttons and the sign-in button; it forwards the clicked view
     * to listener and does nothing if the host does not implement ViewClickListener.
     */
    private var clickListener: View.OnClickListener? = null
    private var toolbar: Toolbar? = null
    private var heading: TextView? = null
    private var messageView: TextView? = null
    private var signInButton: TextView? = null
    private var needASubscription: TextView? = null
    private var offer1Label: TextView? = null
    private var offer1Price: TextView? = null
    private var offer1Summary: TextView? = null
    private var offer1Button: TextView? = null
    private var offer2Label: TextView? = null
    private var offer2Price: TextView? = null
    private var offer2Summary: TextView? = null
    private var offer2Button: TextView? = null
    private var finePrint: TextView? = null
    private var helpButton: TextView? = null
    /**
     * Set only by setText; it stays null until the first setText call, and it keeps its previous
     * value when reason is neither 0 nor 1.
     */
    private var model: NativePaywallModel? = null
    /**
     * Back-stack id returned by the commit in show(), or -1 if the fragment was never shown that
     * way; onCreate hands it to the base class.
     */
    private var backStackId: Int = -1
    /**
     * Recomputed on every setText call; when it is true, the logged-in user's id is appended in
     * bold to the message.
     */
    private var shouldShowEmail: Boolean = false

    /**
     * Constructor with parameter for type
     *
     * @param isLoggedIn   If the user is logged in
     */
    constructor(isLoggedIn: Boolean) : this() {
        // When the system recreates a fragment it uses the no-argument constructor, so after
        // recreation this value comes from the saved state in onCreate instead.
        this.isLoggedIn = isLoggedIn
    }

    /**
     *  ViewClickListener is used to assure activities implement
     *  onViewClicked for onClick events.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If the host does not implement the interface, listener stays null and clickListener
        // ignores taps.
        if (context is ViewClickListener) {
            listener = context
        }
    }

    /* Show method used for showing and formatting the fragment. */
    fun show(manager: FragmentManager, tag: String, shouldShowCard: Boolean, isLoggedIn: Boolean, reason: Int) {
        // commitAllowingStateLoss runs the transaction later, so reason and isLoggedIn are set
        // below before onCreate and onCreateView read them; shouldShowCard is stored but not read
        // by the methods shown here.
        this.shouldShowCard = shouldShowCard
        val transaction = manager.beginTransaction()
        transaction.setCustomAnimations(R.anim.modal_slide_down, R.anim.modal_slide_up)
        // Because addToBackStack was called, the commit returns a back-stack id instead of -1.
        backStackId = transaction.add(android.R.id.content, this).addToBackStack(tag).commitAllowingStateLoss()
        this.reason = reason
        this.isLoggedIn = isLoggedIn
    }

    /**
     *  Calls setupViews to set up view components such as text, onClick and its appearance.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val root: View = inflater.inflate(R.layout.native_paywall_dialog, container, false /* attachToRoot */)
        setupViews(root)
        return root
    }

    /**
     * Overridden on create method to retrieve the state of the paywall
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // Passes the back-stack id to super.onCreate under the key that the base DialogFragment
        // reads it from, so dismissing the fragment pops the transaction that show() added; with
        // no saved state a fresh bundle is used to carry it.
        val args = Bundle()
        if (backStackId >= 0) {
            if (savedInstanceState == null) {
                args.putInt("android:backStackId", backStackId)
            } else {
                savedInstanceState.putInt("android:backStackId", backStackId)
            }
        }
        // Restores the values written in onSaveInstanceState, which replace the defaults of a
        // recreated instance.
        if (savedInstanceState != null) {
            reason = savedInstanceState.getInt("paywallReason")
            shouldShowCard = savedInstanceState.getBoolean("shouldShowCard")
            isLoggedIn = savedInstanceState.getBoolean("isLoggedIn")
        }
        super.onCreate(if (null == savedInstanceState) args else savedInstanceState)
    }

    /** Used to save new values from change in configuration   */
    override fun onSaveInstanceState(outState: Bundle) {
        outState.putInt("paywallReason", reason)
        outState.putBoolean("shouldShowCard", shouldShowCard)
        outState.putBoolean("isLoggedIn", isLoggedIn)
        super.onSaveInstanceState(outState)
    }

    /**
     *  Sets up the views for the fragment such as text, onClick, and how it appears for
     *  api less than 16.
     */
    private fun setupViews(dialog: View) {
        clickListener = View.OnClickListener { view -> if (null != listener) listener!!.onViewClicked(view) }
        val sdkVersion = Build.VERSION.SDK_INT
        // True on API 16 and later, where setBackground exists; older versions use
        // setBackgroundDrawable.
        val canSetInterfaces = sdkVersion > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1
        heading = dialog.findViewById(R.id.native_paywall_heading)
        toolbar = dialog.findViewById(R.id.native_paywall_toolbar)
        helpButton = dialog.findViewById(R.id.native_paywall_toolbar_help)
        messageView = dialog.findViewById(R.id.native_paywall_message)
        signInButton = dialog.findViewById(R.id.native_paywall_sign_in)
        needASubscription = dialog.findViewById(R.id.native_paywall_need_a_subscription)
        offer1Label = dialog.findViewById(R.id.product_name_basic)
        offer1Price = dialog.findViewById(R.id.product_price_basic)
        offer1Summary = dialog.findViewById(R.id.product_summary_basic)
        offer1Button = dialog.findViewById(R.id.purchase_button_basic)
        offer2Label = dialog.findViewById(R.id.product_name_premium)
        offer2Price = dialog.findViewById(R.id.product_price_premium)
        offer2Summary = dialog.findViewById(R.id.product_summary_premium)
        offer2Button = dialog.findViewById(R.id.purchase_button_premium)
        finePrint = dialog.findViewById(R.id.native_paywall_fine_print)
        heading?.typeface = WpTextAppearanceSpan.getTypeface("Postoni-Bold.otf", activity)
        messageView?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        signInButton?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", activity)
        needASubscription?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        offer1Label?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", activity)
        offer1Price?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        offer1Summary?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        offer1Button?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", activity)
        offer1Button?.setOnClickListener(clickListener)
        // The toolbar's navigation icon acts like the back key, which pops this fragment's
        // back-stack entry.
        toolbar?.setNavigationOnClickListener { activity?.onBackPressed() }
        helpButton?.setOnClickListener {
            val helpUrl = getString(R.string.help_url)
            var intent: Intent
            // API 14 and later open the help URL with an external ACTION_VIEW handler; older
            // versions use the in-app SimpleWebViewActivity.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(helpUrl)
            } else {
                intent = Intent(activity, SimpleWebViewActivity::class.java)
                intent.putExtra(SimpleWebViewActivity.URL_PARAM, helpUrl)
            }
            startActivity(intent)
        }
        signInButton?.setOnClickListener {
            // A signed-in user is logged out here and the flag is cleared, but the text is not
            // recomputed; the click is then forwarded so the host can react and call updateText.
            if (isLoggedIn) {
                PaywallService.getConnector().logW(TAG, "logout dialog")
                PaywallService.getInstance().logOutCurrentUser()
                isLoggedIn = false

            }
            clickListener?.onClick(signInButton)

        }
        signInButton?.movementMethod = LinkMovementMethod.getInstance()

        // Dynamically button color for offer 1 in Native Paywall
        val shapeDrawable = offer1Button?.background as GradientDrawable
        // setupViews runs before setText, so on the first inflate model is still null and the
        // fallback colour is used; a model colour takes effect only when setupViews runs again
        // from onConfigurationChanged. The fallback turns the resource colour into an ARGB hex
        // string, for example 0xFFEEEEEE becomes "#ffeeeeee", which Color.parseColor accepts.
        val buttonColor = if (model?.offer1ButtonColor != null) model!!.offer1ButtonColor else "#" + Integer.toHexString(resources.getColor(R.color.wpSuperLightGray))
        shapeDrawable.setColor(Color.parseColor(buttonColor))
        if (canSetInterfaces) {
            // The cast above requires the layout to give this button a GradientDrawable
            // background; any other drawable type throws ClassCastException.
            offer1Button!!.background = shapeDrawable
        } else {
            offer1Button!!.setBackgroundDrawable(shapeDrawable)
        }

        offer2Label?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", activity)
        offer2Price?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        offer2Summary?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        offer2Button?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Bold.otf", activity)
        offer2Button?.setOnClickListener(clickListener)

        // Dynamically button color for offer 2 in Native Paywall
        val shapeDrawable2 = offer2Button?.background as GradientDrawable
        // Same colour rule as the first offer: a model colour if present, otherwise the light gray
        // resource.
        val buttonColor2 = if (model?.offer2ButtonColor != null) model!!.offer2ButtonColor else "#" + Integer.toHexString(resources.getColor(R.color.wpSuperLightGray))
        shapeDrawable2.setColor(Color.parseColor(buttonColor2))
        if (canSetInterfaces) {
            offer2Button!!.background = shapeDrawable2
        } else {
            offer2Button!!.setBackgroundDrawable(shapeDrawable2)
        }

        // Fills in the text only after every view reference has been assigned.
        setText()
    }

    /**
     *  Takes the current state of the fragment and determines what to display
     *  depending on the paywall reason and if the user is logged in or not.  It changes
     *  text accordingly and also applies stored product prices associated with the paywall
     */
    private fun setText() {
        // Reason 0 is the general paywall and reason 1 is subscriber-only content; each branch
        // picks a config model for signed-in or signed-out users. For example, reason 0 with a
        // signed-in user whose subscription is not terminated picks the no-subscription model and
        // turns on the email line.
        helpButton?.text = getString(R.string.need_help)
        shouldShowEmail = false
        when (reason) {
            0 -> if (isLoggedIn) {
                val paywallService = PaywallService.getInstance()
                val isTerminated = paywallService.isSubscriptionTerminated
                model = if (isTerminated) {
                    RainbowApplication.getInstance().config.paywallConfig.nativePaywallModelAuthenticatedExpired
                } else {
                    shouldShowEmail = true
                    RainbowApplication.getInstance().config.paywallConfig.nativePaywallModelAuthenticatedNoSubscription
                }
            } else {
                model = RainbowApplication.getInstance().config.paywallConfig.nativePaywallModelUnauthenticated
            }
            1 -> if (isLoggedIn) {
                model = RainbowApplication.getInstance().config.paywallConfig.nativePaywallModelAuthenticatedSubscriberOnlyContent
                shouldShowEmail = true
            } else {
                model = RainbowApplication.getInstance().config.paywallConfig.nativePaywallModelUnauthenticatedSubscriberOnlyContent
            }
            else -> {
            }
        }
        // Each label falls back to its string resource when the model or the model field is null,
        // so a null model shows only resource text.
        heading?.text = if (model?.heading != null) model!!.heading else getString(R.string.paywall_heading)
        messageView?.text = if (model?.message != null) model!!.message else getString(R.string.paywall_message)
        signInButton?.text = if (model?.signInText != null) model!!.signInText else getString(R.string.sign_in)
        offer1Label?.text = if (model?.offer1Label != null) model!!.offer1Label else getString(R.string.product_name_basic)
        offer1Price?.text = if (model?.offer1Price != null) model!!.offer1Price else getString(R.string.product_price_basic)
        // Summaries are HTML in both the model and the resources and are rendered as styled text.
        offer1Summary?.text = if (model?.offer1Summary != null) Html.fromHtml(model!!.offer1Summary) else Html.fromHtml(getString(R.string.product_summary_basic))
        offer1Button?.text = if (model?.offer1ButtonText != null) model!!.offer1ButtonText else getString(R.string.subscribe_now)
        offer2Label?.text = if (model?.offer2Label != null) model!!.offer2Label else getString(R.string.product_name_premium)
        offer2Price?.text = if (model?.offer2Price != null) model!!.offer2Price else getString(R.string.product_price_premium)
        offer2Summary?.text = if (model?.offer2Summary != null) Html.fromHtml(model!!.offer2Summary) else Html.fromHtml(getString(R.string.product_summary_premium))
        offer2Button?.text = if (model?.offer2ButtonText != null) model!!.offer2ButtonText else getString(R.string.get_full_access)

        // The stored subscription items override the model price and button text only when the
        // item exists, has both a price and a period, and the device check in Utils returns true.
        val paywallIAPSubItems = PrefUtils.getPrefPaywallIAPSubItems(context)
        val offerItem = paywallIAPSubItems.getItem(getModelOffer1SKU())
        if (offerItem?.price != null && offerItem.subscriptionPeriod != null && Utils.isAmazonDevice()) {
            offer1Price?.text = getFormattedOffer(offerItem.price, offerItem.subscriptionPeriod)
            // The returned text can be null when the item has neither an introductory period nor a
            // free-trial period.
            offer1Button?.text = getFormattedIntroOffer(offerItem.freeTrialPeriod, offerItem.introductoryPrice, offerItem.introductoryPeriod, offerItem.introductoryPriceCycles)

        }

        val offer2Item = paywallIAPSubItems.getItem(getModelOffer2SKU())
        if (offer2Item?.price != null && offer2Item.subscriptionPeriod != null && Utils.isAmazonDevice()) {
            offer2Price?.text = getFormattedOffer(offer2Item.price, offer2Item.subscriptionPeriod)
            offer2Button?.text = getFormattedIntroOffer(offer2Item.freeTrialPeriod, offer2Item.introductoryPrice, offer2Item.introductoryPeriod, offer2Item.introductoryPriceCycles)
        }
        if (shouldShowEmail) {
            val user = PaywallService.getLoggedInUser()
            val email = user.userId
            val emailStart = messageView!!.text.length
            // Add a space before adding email: otherwise, the letters run together
            if (messageView != null) messageView!!.text = messageView!!.text.toString() + " " + email + "."
            val emailEnd = messageView!!.text.length
            val ssb = SpannableStringBuilder(messageView!!.text)
            val bss = StyleSpan(Typeface.BOLD)
            if (emailStart != -1) {
                ssb.setSpan(bss, emailStart, emailEnd, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                messageView!!.text = ssb
            }
        }
        val finePrintText = if (model?.finePrint != null) model!!.finePrint else getString(R.string.fine_print)
        val ss = SpannableStringBuilder(finePrintText)

        // indexOf finds only the first occurrence and is case-sensitive; if the fine print does
        // not contain the exact phrase, no link is added.
        val term_start = ss.toString().indexOf(TERMS_OF_SERVICE)
        if (term_start != -1) {
            // The clickable span opens the configured terms URL in the in-app web view and keeps
            // the link underlined.
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    SimpleWebViewActivity.launch(RainbowApplication.getInstance().config.termsOfServiceURL, activity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }, term_start, term_start + TERMS_OF_SERVICE.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }

        val privacy_start = ss.toString().indexOf(PRIVACY_POLICY)
        if (privacy_start != -1) {
            ss.setSpan(object : ClickableSpan() {
                override fun onClick(view: View) {
                    SimpleWebViewActivity.launch(RainbowApplication.getInstance().config.privacyPolicyURL, activity)
                }

                override fun updateDrawState(ds: TextPaint) {
                    super.updateDrawState(ds)
                    ds.isUnderlineText = true
                }
            }, privacy_start, privacy_start + PRIVACY_POLICY.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
        }
        // LinkMovementMethod is what makes taps on the ClickableSpans in the fine print reach
        // their onClick.
        finePrint?.movementMethod = LinkMovementMethod.getInstance()
        finePrint?.typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity)
        finePrint?.text = ss
    }

    /**
     * Joins the price and the period in its short form, for example "$4.99" and "P1M" become
     * "$4.99/month".
     */
    private fun getFormattedOffer(price: String, period: String): String {
        return price + "/" + getFormattedPeriod(period, false)
    }

    /**
     * This method returns the introductory text price with trial period
     * if introductoryPeriod is null or empty then it returns the free trial label
     */
    private fun getFormattedIntroOffer(freeTrialPeriod: String?, formattedIntroductoryPrice: String?, introductoryPeriod: String?, introductoryPriceCycles: Int): String? {
        // For example, period "P1M" with 3 cycles and price "$0.99" gives "Try 3 months for
        // $0.99/month", while 1 cycle gives "Try $0.99 for 1 month". Free-trial "P7D" with no
        // introductory period gives "Try 7 days for free".
        if (!introductoryPeriod.isNullOrEmpty()) {
            // When price cycles are not 1 i.e It is a discount offer
            if (introductoryPriceCycles != 1) {
                val period = org.threeten.bp.Period.parse(introductoryPeriod)
                // Within this branch the cycle count is not 1, so the plural word is chosen; years
                // take priority over months, and months over days.
                val date = if (period.years > 0) if (introductoryPriceCycles == 1) "year" else "years" else if (period.months > 0) if (introductoryPriceCycles == 1) "month" else "months" else if (introductoryPriceCycles == 1) "day" else "days"

                return "Try " + introductoryPriceCycles + " " + date + " for " + formattedIntroductoryPrice + "/" + getFormattedPeriod(introductoryPeriod, false)
            } else {
                return "Try " + formattedIntroductoryPrice + " for " + getFormattedPeriod(introductoryPeriod, true)
            }
        } else if (!freeTrialPeriod.isNullOrEmpty()) {
            return "Try " + getFormattedPeriod(freeTrialPeriod, true) + " for free"
        }
        return null
    }

    /**
     * Converts period in to readable string
     * Ex: 30 days will be 1 Month
     *
     * @param period     in days,months and years string
     * @param freeOffer  true when offer is free in start.
     * False when offer is paid.
     * Ex: "12 months" if free
     * Ex: "month" if paid
     */
    private fun getFormattedPeriod(period: String, freeOffer: Boolean): String {
        // Period.parse expects an ISO-8601 period such as "P1M" or "P30D"; other input makes it
        // throw a DateTimeParseException.
        val p = org.threeten.bp.Period.parse(period)

        // 30 days or more without years are shown in months
        if (p.years > 0) {
            return if (p.years == 1 && freeOffer) "1 year" else if (p.years == 1 && !freeOffer) "year" else "${p.years} years"
        } else if (p.months > 0 || p.days >= 30) {
            // A days-only period of 30 or more has months equal to 0, so "P30D" gives "month"
            // (paid) or "1 month" (free). "P3M" gives "3 months" regardless of freeOffer, but
            // "P45D" also gives "0 months".
            return if ((p.months == 1 || p.months == 0) && freeOffer) "1 month" else if ((p.months == 1 || p.months == 0) && !freeOffer) "month" else "${p.months} months"
        }
        // For example, "P7D" gives "7 days" and "P1D" gives "1 day" when free or "day" when paid.
        return if (p.days == 1 && freeOffer) "1 day" else if (p.days == 1 && !freeOffer) "day" else p.days.toString() + " days"

    }

    /**
     * Updates the login state and re-computes the text
     * if the fragment is added.
     */
    fun updateText(isLoggedIn: Boolean) {
        this.isLoggedIn = isLoggedIn
        // setText calls getString, which needs the fragment to be attached, so text is only
        // refreshed while it is added.
        if (isAdded) setText()
    }

    /** This method is used to load the correct paywall view in config change*/
    override fun onConfigurationChanged(configuration: Configuration) {
        super.onConfigurationChanged(configuration)
        // On phones the existing root is emptied and the layout is inflated again into it, which
        // attaches the views and returns that same root; all view fields and listeners are then
        // rebuilt. Other devices keep their current views.
        if (Utils.isPhone(activity)) {
            val inflater = activity!!.layoutInflater
            val dialog = view as ViewGroup
            dialog.removeAllViewsInLayout()
            val root = inflater.inflate(R.layout.native_paywall_dialog, dialog)
            setupViews(root)
        }
    }

    /**
     * Getter for model SKU for first offer
     *
     * @return SKU
     */
    fun getModelOffer1SKU(): String {
        // Falls back to the SKU in resources when there is no model or it has no SKU; setText uses
        // this to look up the stored subscription item.
        val modelSKU = model?.offer1SKU
        return modelSKU ?: getString(R.string.offer1SKU)
    }

    /**
     * Getter for model SKU for second offer
     *
     * @return SKU
     */
    fun getModelOffer2SKU(): String {
        val modelSKU = model?.offer2SKU
        return modelSKU ?: getString(R.string.offer2SKU)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    companion object {
        /**
         * Exact phrases that setText searches for in the fine print to attach the terms and
         * privacy links; the fine print text must spell them the same way.
         */
        private var TERMS_OF_SERVICE = "Terms of Service"
        private var PRIVACY_POLICY = "Privacy Policy"
        /**
         * Log tag used when signInButton logs the current user out.
         */
        private val TAG = NativePaywallDialog::class.java.simpleName
        private const val SIGN_IN = "Sign in"
        private const val SIGN_OUT = "Sign out"
    }
}
