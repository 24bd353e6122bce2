/*
 * Builds one page of a pager: an onboarding, acquisition or paywall screen chosen by a serialized
 * AmazonFTScreenType. onCreate reads that type from saved state or arguments and takes the parent
 * fragment as the AmazonFTPagerProvider. onViewCreated inflates the layout from screenConfigMap
 * into the wrapper, fills the texts for that type, tags the main button and sets the fonts.
 * onClick then routes by view id and button tag to provider actions and event callbacks. The
 * provider is found only when the parent fragment implements the interface; otherwise every
 * provider call is a no-op.
 */
package com.lorvalor.rainbow.amazon.lwa.fragment

import android.annotation.SuppressLint
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.style.StyleSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment

import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.auth.PaywallLoginActivity
import com.lorvalor.rainbow.amazon.lwa.AmazonFTPagerProvider
import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType
import com.lorvalor.rainbow.amazon.lwa.config.screenConfigMap
import com.lorvalor.rainbow.amazon.lwa.helpers.makeLinks
import com.lorvalor.rainbow.amazon.onboarding.R

class AmazonFTPagerItemFragment : Fragment(), View.OnClickListener {

    /**
     * Stays null when neither saved state nor arguments hold a screen type; then onViewCreated
     * skips all screen setup and only sets fonts.
     */
    private var screenType: AmazonFTScreenType? = null
    /**
     * Every use is a safe call, so a parent that is not a provider makes clicks and event reports
     * silently do nothing.
     */
    private var provider: AmazonFTPagerProvider? = null

    /**
     * Each key is prefixed with ID; the tag constants are set on the main button and compared by
     * equality in onClick.
     */
    companion object {
        /**
         * Defines the id of AmazonFTPagerItemFragment
         */
        private const val ID = "AmazonFTPagerItemFragment"

        /**
         * Used to pass in the data needed to be shown on the screen.
         */
        private val SCREEN_TYPE = "$ID.SCREEN_TYPE"

        /**
         * Used to check if a continue button is set.
         */
        private val CONTINUE = "$ID.CONTINUE"

        /**
         * Used to check if a sign in button is clicked.
         */
        private val SIGN_IN = "$ID.SIGN_IN"

        /**
         * used to check if a buy button is clicked.
         */
        private val UPSELL = "$ID.UPSELL"


        /**
         * used to check if payment button is pressed
         */
        private val PAYWALL_DOLLAR_UPSELL = "$ID.PAYWALL_DOLLAR_UPSELL"

        /**
         * used to check if buy default trial button is pressed .
         */
        private val PAYWALL_DEFAULT = "$ID.PAYWALL_DEFAULT"
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, state: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_amazon_ft_pager_item, container, false)
    }

    override fun onCreate(state: Bundle?) {
        super.onCreate(state)
        // Saved state wins over arguments, so a recreated fragment uses the value written by
        // onSaveInstanceState under the same key.
        val bundle = state ?: arguments
        if (bundle != null) {
            // The safe cast gives null when the key is absent or holds another type.
            screenType = bundle.getSerializable(SCREEN_TYPE) as? AmazonFTScreenType
        }
        provider = parentFragment as? AmazonFTPagerProvider
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // A null screen type is saved as is and is read back as null.
        outState.putSerializable(SCREEN_TYPE, screenType)
    }

    @SuppressLint("SetTextI18n", "StringFormatInvalid")
    override fun onViewCreated(view: View, state: Bundle?) {
        val screenType = this.screenType
        // When the map has no config for the type, the whole block is skipped, including the
        // viewCreated event; run makes the config's layoutId available.
        if (screenType != null) screenConfigMap[screenType]?.run {
            // Attaching to the wrapper puts the inflated children inside the fragment view, so the
            // findViewById calls below reach them.
            LayoutInflater.from(view.context)
                    .inflate(layoutId, view.findViewById(R.id.wrapper), true)
            when (screenType) {
                AmazonFTScreenType.ONBOARDING_WELCOME -> {
                    // The non-null assertions require the config's layout to contain every id used
                    // for this screen type.
                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_welcome_header)
                    view.findViewById<TextView>(R.id.amazon_ft_description)!!
                            .setText(R.string.amazon_ft_welcome_description)
                    // The tag set here selects the onClick branch; CONTINUE advances the pager.
                    view.findViewById<Button>(R.id.amazon_ft_button)!!.apply {
                        setOnClickListener(this@AmazonFTPagerItemFragment)
                        setText(R.string.amazon_ft_welcome_continue)
                        tag = CONTINUE
                    }
                    // Hidden and disabled, so the listener set at the end of the block gets no
                    // taps on this screen.
                    view.findViewById<TextView>(R.id.amazon_ft_maybe_later)!!.apply {
                        visibility = View.INVISIBLE
                        isEnabled = false
                    }
                }
                AmazonFTScreenType.ONBOARDING_SIGN_IN -> {
                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_sign_in_header)
                    view.findViewById<TextView>(R.id.amazon_ft_description)!!
                            .setText(R.string.amazon_ft_sign_in_description)
                    view.findViewById<Button>(R.id.amazon_ft_button)!!.apply {
                        setText(R.string.sign_in_with_amazon)
                        setOnClickListener(this@AmazonFTPagerItemFragment)
                        tag = SIGN_IN
                    }
                }
                AmazonFTScreenType.ACQUISITION_DOLLAR_UPSELL -> {
                    // Integer division truncates toward zero: an expiry 36 hours ahead gives 1,
                    // and 12 hours in the past gives 0.
                    val daysLeft: Long? = PaywallService.getConnector()?.freeTrialExpiryDate?.let { expiryDate ->
                        val dayMillis = 24 * 60 * 60 * 1000
                        (expiryDate - System.currentTimeMillis()) / dayMillis
                    }
                    val welcomeText = getString(R.string.amazon_ft_dollar_upsell_welcome)
                    val trialText = welcomeText +
                            if ((daysLeft as Long) > 0) getString(R.string.amazon_ft_dollar_upsell_days) else getString(R.string.amazon_ft_dollar_upsell_day)
                    // The number is put in at the placeholder's index, so the bold span starting
                    // here covers just the digits; daysLeft 1 shows 2 and bolds one character.
                    val to = welcomeText.indexOf("%1\$d")
                    // One is added, so a trial ending in under a day shows 1.
                    val dayNum = daysLeft + 1
                    val text = welcomeText.replace("%1\$d", dayNum.toString())
                    val spannableText = SpannableStringBuilder(text)
                    spannableText.setSpan(StyleSpan(android.graphics.Typeface.BOLD), to, to + (dayNum.toString().length), Spannable.SPAN_EXCLUSIVE_INCLUSIVE)

                    view.findViewById<TextView>(R.id.amazon_ft_trial_days_remaining)!!.apply {
                        setText(spannableText)
                    }

                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_dollar_upsell_header)
                    // The label is bolded only on its first line when it spans several lines.
                    view.findViewById<Button>(R.id.amazon_ft_button)!!
                            .apply { this.text = updateBlueButtonSpannable(R.string.amazon_ft_dollar_upsell_sign_in) }
                    view.findViewById<Button>(R.id.amazon_ft_button)!!.apply {
                        setOnClickListener(this@AmazonFTPagerItemFragment)
                        // UPSELL matches neither CONTINUE nor SIGN_IN, so a tap takes the else
                        // branch in onClick: sign-in plus subscribeNow.
                        tag = UPSELL
                    }
                }
                AmazonFTScreenType.ACQUISITION_DOLLAR_UPSELL_EXPIRED -> {
                    view.findViewById<TextView>(R.id.amazon_ft_trial_days_remaining)!!.apply { visibility = View.INVISIBLE }
                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_dollar_upsell_header)
                    view.findViewById<Button>(R.id.amazon_ft_button)!!
                            .apply { text = updateBlueButtonSpannable(R.string.amazon_ft_dollar_upsell_sign_in) }
                    // No tag is set, so the null tag also reaches the else branch of onClick.
                    view.findViewById<Button>(R.id.amazon_ft_button)!!.setOnClickListener(this@AmazonFTPagerItemFragment)
                }
                AmazonFTScreenType.ACQUISITION_SUBSCRIBE -> {
                    view.findViewById<TextView>(R.id.amazon_ft_trial_days_remaining)!!.apply {
                        visibility = View.INVISIBLE
                    }
                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_acquisition_subscribe_header)
                    view.findViewById<Button>(R.id.amazon_ft_button)!!
                            .setText(R.string.amazon_ft_acquisition_subscribe_button)
                    // Untagged like the expired screen, so a tap also reaches the else branch.
                    view.findViewById<Button>(R.id.amazon_ft_button)!!.setOnClickListener(this@AmazonFTPagerItemFragment)
                }
                AmazonFTScreenType.PAYWALL_DOLLAR_UPSELL -> {
                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_paywall_dollar_upsell_header)
                    view.findViewById<Button>(R.id.amazon_ft_button)!!
                            .apply { text = updateBlueButtonSpannable(R.string.amazon_ft_paywall_dollar_upsell_button) }

                    view.findViewById<Button>(R.id.amazon_ft_button)!!.apply {
                        // Like UPSELL, this tag has no branch of its own in onClick.
                        tag = PAYWALL_DOLLAR_UPSELL
                        setOnClickListener(this@AmazonFTPagerItemFragment)
                    }

                    view.findViewById<TextView>(R.id.amazon_ft_maybe_later)!!.apply {
                        visibility = View.INVISIBLE
                        isEnabled = false
                    }
                }
                AmazonFTScreenType.PAYWALL_DEFAULT -> {
                    view.findViewById<TextView>(R.id.amazon_ft_header)!!
                            .setText(R.string.amazon_ft_acquisition_subscribe_header)
                    view.findViewById<Button>(R.id.amazon_ft_button)!!
                            .setText(R.string.amazon_ft_paywall_subscribe_button)
                    view.findViewById<Button>(R.id.amazon_ft_button)!!
                            .apply {
                                // Also handled by the else branch in onClick.
                                tag = PAYWALL_DEFAULT
                                setOnClickListener(this@AmazonFTPagerItemFragment)
                            }
                    view.findViewById<TextView>(R.id.amazon_ft_maybe_later)!!.apply {
                        visibility = View.INVISIBLE
                        isEnabled = false
                    }
                }
                else -> {
                }
            }
            // Pairs the literal "Sign in" with this fragment as the handler; onClick treats the
            // view id amazon_ft_already_subscriber as the existing-subscriber action.
            view.findViewById<TextView>(R.id.amazon_ft_already_subscriber)!!.makeLinks(Pair("Sign in", this@AmazonFTPagerItemFragment))
            view.findViewById<TextView>(R.id.amazon_ft_maybe_later)!!.setOnClickListener(this@AmazonFTPagerItemFragment)

            // Sent only after a config was found and the screen was filled.
            provider?.eventsCallback?.viewCreated()
        }

        // Fonts are applied for every screen type; the safe call skips views the layout lacks.
        view.findViewById<TextView>(R.id.amazon_ft_header)?.let {
            it.typeface = Typeface.createFromAsset(requireActivity().assets, "PostoniWide-Bold.otf")
        }

        view.findViewById<TextView>(R.id.amazon_ft_description)?.let {
            it.typeface = Typeface.createFromAsset(requireActivity().assets, "Franklin-ITC-Pro-Light.otf")
        }
    }

    /**
     * Returns the label from labelID, with its first line bolded when the label has a line break.
     * For "Try now\nthen monthly" the span covers indices 0 to 7; a one-line label comes back
     * unstyled.
     */
    private fun updateBlueButtonSpannable(labelID: Int) : Spannable {
        val textString = getString(labelID)
        val spannableText = SpannableStringBuilder(textString)

        // Bold only the first line of a multi-line label
        if (textString.contains("\n")) {
            // lines() splits on \n, \r\n or \r, and the first piece's length ends the bold span.
            val textArray = textString.lines()
            val span_from = 0
            val span_to = textArray[0].length
            spannableText.setSpan(StyleSpan(android.graphics.Typeface.BOLD), span_from, span_to, Spannable.SPAN_EXCLUSIVE_INCLUSIVE)
        }

        return spannableText
    }

    override fun onClick(view: View?) {
        // Ignores taps while the fragment has no activity or the activity is finishing.
        if (activity == null || activity!!.isFinishing) {
            return
        }
        when (view?.id) {
            // The tag is compared with the companion constants by string equality.
            R.id.amazon_ft_button -> when (view?.tag) {
                CONTINUE -> {
                    provider?.nextItem()
                }
                SIGN_IN -> {
                    provider?.signInClick()
                    provider?.eventsCallback?.signUp()
                }
                else -> {
                    // Reached by UPSELL, PAYWALL_DOLLAR_UPSELL, PAYWALL_DEFAULT and untagged
                    // buttons.
                    provider?.signInClick()
                    provider?.eventsCallback?.subscribeNow()
                }
            }
            R.id.amazon_ft_already_subscriber -> {
                provider?.eventsCallback?.subscribeClick()
                // Started on the activity with request code 1, so the result goes to the
                // activity's onActivityResult and not to this fragment.
                activity?.startActivityForResult(Intent(context, PaywallLoginActivity::class.java), 1)
            }
            R.id.amazon_ft_maybe_later -> {
                // Tells the provider first, then closes the parent when it is a DialogFragment.
                provider?.mayBeLater()
                (parentFragment as? DialogFragment)?.dismiss()
            }
            else -> { /* do nothing */ }
        }
    }

    override fun onDestroyView() {
        // Only calls the superclass and adds no cleanup.
        super.onDestroyView()
    }
}
