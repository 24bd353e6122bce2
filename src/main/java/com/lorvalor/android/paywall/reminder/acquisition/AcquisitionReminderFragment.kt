/*
 * Shows a paywall reminder dialog whose header, message, subscribe-button label and sign-in row
 * come from LiveData on an AcquisitionReminderViewModel that is shared with the host activity.
 * onAttach fetches that view model, onCreateView inflates the layout, and onStart refreshes the
 * data, re-registers the observers and wires every clickable view to one listener. onResume
 * records when the reminder was shown in AcquisitionReminderStorage and closes the dialog when no
 * PaywallService instance exists. Clicks are mapped to Event values and handled by handleClick, so
 * onAttach must run before any other callback touches the view model.
 */
package com.lorvalor.android.paywall.reminder.acquisition

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView

import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider

import com.lorvalor.rainbow.text.WpTextAppearanceSpan
import com.lorvalor.android.paywall.BaseSubViewModel.Event
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.R
import com.lorvalor.android.paywall.auth.PaywallLoginActivity
import com.lorvalor.android.paywall.reminder.ReminderActivityInterface
import com.lorvalor.android.paywall.util.PaywallConstants

class AcquisitionReminderFragment : DialogFragment() {

    /**
     * Assigned only in onAttach, and only when an activity is present. Because the provider is
     * keyed on the activity, every fragment of that activity gets the same instance.
     */
    private lateinit var reminderScreenViewModel: AcquisitionReminderViewModel

    companion object {}

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_acquisition_reminder_screen, container, false)
    }

    override fun onStart() {
        super.onStart()
        reminderScreenViewModel.update()

        // onStart runs each time the dialog becomes visible again, and the observers are owned by
        // the fragment itself rather than its view. Clearing them first stops duplicate observers
        // from piling up and each rewriting the views.
        reminderScreenViewModel.header.removeObservers(this)
        reminderScreenViewModel.message.removeObservers(this)
        reminderScreenViewModel.cTATextLiveData.removeObservers(this)
        reminderScreenViewModel.signOnVisibleLiveData.removeObservers(this)

        // If the view is already gone, the update is skipped. The !! throws if the layout lacks
        // the id.
        reminderScreenViewModel.header.observe(this, Observer { header ->
            view?.apply {
                val headerView: TextView = findViewById(R.id.header)!!
                setTextOrHide(headerView, formatText(header, R.style.acquisition_screen_header_style_variant))
            }

        })
        reminderScreenViewModel.message.observe(this, Observer { message ->
            view?.apply {
                val messageView: TextView = findViewById(R.id.message)!!
                setTextOrHide(messageView, formatText(message, R.style.acquisition_screen_description_style_variant))
            }

        })
        reminderScreenViewModel.cTATextLiveData.observe(this, Observer { text ->
            view?.apply {
                val cta: Button = findViewById(R.id.subscribe)!!
                // The CTA text is parsed as HTML, and formatText returns from that branch before
                // applying a span, so this style id has no effect.
                setTextOrHide(cta, formatText(text, R.style.reminder_screen_button1, true))
            }
        })

        reminderScreenViewModel.signOnVisibleLiveData.observe(this, Observer { isVisible ->
            view?.apply {
                val signInText:LinearLayout = findViewById(R.id.sign_in_text)!!
                // INVISIBLE keeps the row's space in the layout, unlike the GONE that
                // setTextOrHide uses for the text views.
                signInText.visibility = if (isVisible) View.VISIBLE else View.INVISIBLE
            }
        })

        view?.apply {
            // All five views share one listener, which tells them apart by identity.
            findViewById<Button>(R.id.subscribe)!!.setOnClickListener(onClickListener)
            findViewById<TextView>(R.id.sign_in)!!.setOnClickListener(onClickListener)
            findViewById<TextView>(R.id.maybe_later)!!.setOnClickListener(onClickListener)
            findViewById<TextView>(R.id.privacy_policy_fine_print)!!.setOnClickListener(onClickListener)
            findViewById<TextView>(R.id.terms_of_service_fine_print)!!.setOnClickListener(onClickListener)
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        activity?.run {
            reminderScreenViewModel = ViewModelProvider(this).get(AcquisitionReminderViewModel::class.java)
        }
    }

    override fun onResume() {
        super.onResume()
        // elapsedRealtime counts milliseconds since boot, so the stored value restarts after a
        // reboot. It is written on every resume, even when the dialog is dismissed just below.
        context?.let {
            AcquisitionReminderStorage.getInstance(it).setIapRegistrationAskReminderShownTime(
                    SystemClock.elapsedRealtime())
        }
        if (PaywallService.getInstance() == null) {
            // no paywall service available, close the dialog.
            dismissAllowingStateLoss()
            return
        }
        reminderScreenViewModel.update()
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        try {
            // Detaching and then reattaching rebuilds the fragment's view so that resources for
            // the new orientation are inflated. Any other orientation value leaves the view as it
            // is.
            if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE ||
                    newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
                fragmentManager?.beginTransaction()?.apply {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        setReorderingAllowed(false)
                    }
                }?.detach(this)?.attach(this)?.commit()
            }
        } catch (exc: Exception) {
            // Any failure in the transaction is only printed, and the current view stays in place.
            exc.printStackTrace()
        }
    }

    private val onClickListener = View.OnClickListener { view ->
        view?.let {
            // requireView throws IllegalStateException when the fragment has no view. A view
            // matching none of the five branches is ignored.
            when {
                it == requireView().findViewById<Button>(R.id.subscribe) -> handleClick(Event.SUBSCRIBE)
                it == requireView().findViewById<TextView>(R.id.sign_in) -> handleClick(Event.SIGN_IN)
                it == requireView().findViewById<TextView>(R.id.maybe_later) -> handleClick(Event.CLOSE)
                it == requireView().findViewById<TextView>(R.id.privacy_policy_fine_print) -> handleClick(Event.PRIVACY_POLICY)
                it == requireView().findViewById<TextView>(R.id.terms_of_service_fine_print) -> handleClick(Event.TERMS_OF_SERVICE)
            }
        }
    }

    /**
     * Empty text gives an empty builder, which setTextOrHide then hides. For example, "Hi" becomes
     * a two-character builder with the style span covering 0 to 2.
     */
    private fun formatText(str: String, styleId: Int, isHtml: Boolean = false): CharSequence {
        val builder = SpannableStringBuilder()
        if (TextUtils.isEmpty(str)) {
            return builder
        }
        if (isHtml) {
            return HtmlCompat.fromHtml(str, HtmlCompat.FROM_HTML_MODE_COMPACT)
        }
        builder.append(str)
        builder.setSpan(WpTextAppearanceSpan(context, styleId), 0, str.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        return builder
    }

    private fun setTextOrHide(view: TextView, charSequence: CharSequence?) {
        // Null or empty text sets the view to GONE, so its space collapses. Any other text makes
        // it visible again.
        if (charSequence == null || charSequence.isEmpty()) {
            view.visibility = View.GONE
            return
        }
        view.visibility = View.VISIBLE
        view.text = charSequence
    }

    private fun handleClick(event: Event) {
        // When the fragment is not attached to an activity, clicks do nothing.
        activity?.let {
            when (event) {
                Event.SIGN_IN -> {
                    it.startActivity(Intent(it, PaywallLoginActivity::class.java))
                    dismiss()
                }
                Event.CLOSE -> dismiss()
                // The subscribe branch depends on the view model's ctASubscribeActionType. Only
                // PAYWALL dismisses the dialog, and any value other than PAYWALL or PURCHASE falls
                // to the empty else.
                Event.SUBSCRIBE -> when (reminderScreenViewModel.ctASubscribeActionType) {
                    Destination.PAYWALL -> {
                        if (activity is ReminderActivityInterface) {
                            PaywallConstants.PaywallType.REMINDER_PAYWALL
                        }
                        dismiss()
                    }
                    Destination.PURCHASE -> if (activity is ReminderActivityInterface) {
                        reminderScreenViewModel.sku
                    }
                    else -> {
                    }
                }
                Event.PRIVACY_POLICY -> PaywallService.getConnector()
                Event.TERMS_OF_SERVICE -> PaywallService.getConnector()
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
