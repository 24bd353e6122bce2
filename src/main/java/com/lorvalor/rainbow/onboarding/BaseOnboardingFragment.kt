/*
 * Shows one onboarding screen as a dialog, built from the OnboardingConfig that OnboardingService
 * supplies when the host activity is an OnboardingProvider. onViewCreated fills the header,
 * description and three CTA buttons from the first screen and records each button's Command in
 * commandMap. Clicks on the CTAs and the bottom button go through actionListener to performAction.
 * performAction first offers the click to eventListener, then acts on the view's tag: SKIP sets
 * the shown flag and dismisses, SUBSCRIBE and LOGIN only set the flag, and LINK opens the
 * command's link. A settings icon opens SettingsActivity2.
 */
package com.lorvalor.rainbow.onboarding

import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.text.HtmlCompat
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.activities.SettingsActivity2
import com.lorvalor.rainbow.views.inappmessaging.CTAButton

class BaseOnboardingFragment : DialogFragment() {

    /**
     * Set in onAttach and read by onViewCreated and performAction, so the fragment must attach to
     * an OnboardingProvider host before its view is built.
     */
    private lateinit var onboardingConfig: OnboardingConfig
    private var viewPager: ViewPager? = null
    /**
     * onAttach resets this to null, so performAction does its own handling unless something else
     * assigns a listener.
     */
    private var eventListener: OnboardingEventListener? = null
    private lateinit var onboardingService: OnboardingService

    /**
     * Keyed by the inner button_main Button of each CTAButton, so a LINK click finds its link only
     * when that Button is the clicked view.
     */
    private val commandMap = mutableMapOf<View, Command?>()

    /**
     * A null text leaves the view's current text unchanged; otherwise the HTML is rendered in
     * legacy mode.
     */
    private fun setHtmlText(view: TextView, text: String?) {
        text?.let { view.text = HtmlCompat.fromHtml(it, HtmlCompat.FROM_HTML_MODE_LEGACY) }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)

        // Any other host leaves both lateinit fields unset.
        if (context is OnboardingProvider) {
            onboardingService = context.onboardingInitializer.onboardingService
            eventListener = null
            // The config is read statically from OnboardingService rather than from the instance
            // just fetched; a missing config fails the attach with IllegalArgumentException.
            val config = OnboardingService.getOnboardingConfig()
                ?: throw IllegalArgumentException("onboardingConfig is null! Please check onboarding_config.json.")

            onboardingConfig = config
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_base_onboarding, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Only the first screen is used. With no screens, the header, description and CTAs keep
        // their layout defaults.
        onboardingConfig.screens?.firstOrNull()?.let { screen ->
            val mainHeader = requireView().findViewById<TextView>(R.id.main_header)!!
            setHtmlText(mainHeader, screen.title)
            val mainDescription = requireView().findViewById<TextView>(R.id.main_description)!!
            setHtmlText(mainDescription, screen.description)

            // The Button inside the CTAButton becomes the map key, pairing that view with its
            // command for LINK handling.
            val mainButton1 = requireView().findViewById<CTAButton>(R.id.cta_button_1)!!
                .findViewById<Button>(R.id.button_main)!!
            commandMap[mainButton1] = screen.command1

            val mainButton2 = requireView().findViewById<CTAButton>(R.id.cta_button_2)!!
                .findViewById<Button>(R.id.button_main)!!
            commandMap[mainButton2] = screen.command2

            val mainButton3 = requireView().findViewById<CTAButton>(R.id.cta_button_3)!!
                .findViewById<Button>(R.id.button_main)!!
            commandMap[mainButton3] = screen.command3

            requireView().findViewById<CTAButton>(R.id.cta_button_1)!!
                .setButton(screen.command1, actionListener)
            requireView().findViewById<CTAButton>(R.id.cta_button_2)!!
                .setButton(screen.command2, actionListener)
            requireView().findViewById<CTAButton>(R.id.cta_button_3)!!
                .setButton(screen.command3, actionListener)
            // Button 2 shows its divider only when a third command exists, and button 3 never
            // shows one.
            requireView().findViewById<CTAButton>(R.id.cta_button_2)!!
                .setDividerVisibility(screen.command3 != null)
            requireView().findViewById<CTAButton>(R.id.cta_button_3)!!
                .setDividerVisibility(false)
        }

        // Bottom action
        val bottomButton = requireView().findViewById<TextView>(R.id.bottom_button)!!
        // Hidden by default, so a config without bottomButton shows nothing here.
        bottomButton.visibility = View.GONE
        onboardingConfig.bottomButton?.let {
            bottomButton.visibility = View.VISIBLE
            // The action string becomes the tag that performAction matches against ActionType
            // names; for example, "SKIP" sets the flag and closes the dialog.
            bottomButton.tag = it.action
            bottomButton.text = it.text
            bottomButton.setOnClickListener(actionListener)
        }

        requireView().findViewById<ImageView>(R.id.settings_button)!!
            .setOnClickListener(settingsButtonListener)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        // Only portrait and landscape values trigger a rebuild; any other orientation value is
        // ignored.
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE || newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            try { // detach and re-attach to rebuild the layout for the new orientation
                // When fragmentManager is null, every safe call yields null and no transaction
                // runs.
                val fragmentManager = fragmentManager
                val transaction = fragmentManager?.beginTransaction()
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    transaction?.setReorderingAllowed(false)
                }
                transaction?.detach(this)?.attach(this)?.commit()
            } catch (e: Exception) {
                // Failures, such as committing after the state has been saved, are printed, and
                // the current layout stays.
                e.printStackTrace()
            }
        }
    }

    private val actionListener: View.OnClickListener = View.OnClickListener { v: View ->
        performAction(v)
    }

    private fun performAction(v: View) {
        // A listener that returns true consumes the click; a null listener counts as unhandled.
        val handled = eventListener?.onClick(onboardingConfig.id, v, activity) ?: false
        if (handled) {
            return
        }

        // A tag that matches no ActionType name, including a null tag, does nothing.
        val action = v.tag
        when (action) {
            ActionType.NEXT.name -> {
                // Nothing sets a pager for this one-screen dialog, so NEXT does nothing.
                viewPager?.let { it.currentItem = it.currentItem + 1 }
            }
            ActionType.SKIP.name -> {
                onboardingService.setShownFlag(true)
                dismiss()
            }
            ActionType.SUBSCRIBE.name -> {
                activity?.let {
                    // This return leaves performAction entirely, so a finishing activity does not
                    // get the flag set.
                    if (it.isFinishing) return

                    // Unlike SKIP, the dialog stays open here.
                    onboardingService.setShownFlag(true)
                }
            }
            ActionType.LOGIN.name -> {
                activity?.let {
                    if (it.isFinishing) return

                    onboardingService.setShownFlag(true)
                }
            }
            ActionType.LINK.name -> {
                val browserIntent = Intent(Intent.ACTION_VIEW)
                // Nothing starts when the clicked view has no command or its command has no link.
                commandMap[v]?.link?.let {
                    browserIntent.data = Uri.parse(it)
                    startActivity(browserIntent)
                }
            }
        }
    }

    /**
     * Lets a host take over a click by returning true; configId is the config's id.
     */
    interface OnboardingEventListener {
        fun onClick(
            configId: String?,
            view: View,
            activity: FragmentActivity?
        ): Boolean
    }

    /**
     * Opens settings from the fragment's context without dismissing the dialog.
     */
    private val settingsButtonListener: View.OnClickListener = View.OnClickListener {
        val intent = Intent(context, SettingsActivity2::class.java)
        startActivity(intent)
    }

    override fun onDestroyView() {
        // Drops the keys of the destroyed views; onViewCreated fills the map again for a new view.
        commandMap.clear()
        super.onDestroyView()
    }
}
