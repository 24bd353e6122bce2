/*
 * Shows a full-screen dialog that prompts the user to move to the classic app. Its text, buttons
 * and whether it can be dismissed come from the unification onboarding config held on the
 * application. On view creation and on every resume, updateUI combines that config with the
 * migrated-to-classic pref to choose completed or pending copy, and getCTAState uses paywall login
 * and subscription status to choose the footer. A CTA tap records a transfer flag and then opens
 * the app-store link. For logged-in users it first migrates saved stories in a background
 * coroutine and opens the link back on the UI thread.
 */
package com.lorvalor.rainbow.unification

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProvider

import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.auth.PaywallLoginActivity
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.activities.UnificationSettingsActivity
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.tracking.Measurement
import com.lorvalor.rainbow.migration.SavedStoryMigration

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

class UnificationFragment : DialogFragment() {

    private lateinit var title: TextView
    private lateinit var subTitle: TextView
    private lateinit var footer: TextView
    private lateinit var ctaButton: TextView
    private lateinit var closeButton: View
    private lateinit var settingsButton: View
    private lateinit var progress: View

    /**
     * Filled in onAttach from the host activity's ViewModel store, so it is shared with anything
     * else in that activity that asks for the same class.
     */
    private lateinit var unificationViewModel: UnificationViewModel

    companion object {
        private fun isSignedIn(): Boolean {
            return PaywallService.getInstance().isWpUserLoggedIn
        }

        /**
         * Sign-in is checked before subscription, so a signed-in user with an active subscription
         * is LoggedIn. Only users with neither end up as NoAccountNoSub.
         */
        private fun getCTAState(): UnificationCtaState {
            if (isSignedIn()) return UnificationCtaState.LoggedIn
            else if (PaywallService.getInstance().isSubActive) return UnificationCtaState.IapNotLoggedIn
            else return UnificationCtaState.NoAccountNoSub
        }

        /**
         * Mirrors getCTAState branch for branch, so each tracking label matches the CTA state the
         * user sees.
         */
        private fun getTrackingState(): String {
            if (isSignedIn()) return "logged_in"
            else if (PaywallService.getInstance().isSubActive) return "iap_no_login"
            else return "non_sub_no_login"
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(DialogFragment.STYLE_NORMAL, R.style.AppTheme_Popup_FullScreen)
        val hasMigrated = UnificationPrefs.hasMigratedToClassic(requireContext())
        // onCreate also runs when the fragment is recreated, so the prompt-seen event fires again
        // in that case.
        Measurement.trackRainbowMigrationPromptSeen(getTrackingState(), hasMigrated)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_unification, container, false)
        return view
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Only an OK result under request code 5 starts the transfer. It dismisses only when the
        // config allows dismissal, and does nothing when the config is null.
        if (requestCode == 5 && resultCode == Activity.RESULT_OK) {
            RainbowApplication.getInstance().config.unificationOnboardingConfig?.apply {
                onStartTransferClicked(!nondismissable)
            }
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // If no activity is attached yet, the lateinit view model stays unset.
        activity?.let { unificationViewModel = ViewModelProvider(it).get(UnificationViewModel::class.java) }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The !! makes a missing view id fail here instead of at first use.
        progress = view.findViewById(R.id.progress)!!
        title = view.findViewById(R.id.title)!!
        subTitle = view.findViewById(R.id.sub_title)!!
        footer = view.findViewById(R.id.footer_text)!!
        ctaButton = view.findViewById(R.id.transfer_button)!!
        closeButton = view.findViewById(R.id.close)!!
        settingsButton = view.findViewById(R.id.settings)!!


        settingsButton.setOnClickListener { onSettingsClicked() }
        closeButton.setOnClickListener { dismiss() }


        val conf = RainbowApplication.getInstance().config.unificationOnboardingConfig
        // Read once here, so both tap events report the migration flag as it was at view creation,
        // even after later pref changes.
        val hasMigrated = UnificationPrefs.hasMigratedToClassic(requireContext())
        // With a null config, no text is set and the CTA, footer and subtitle get no listeners;
        // only close and settings respond.
        conf?.apply {

            ctaButton.setOnClickListener {
                Measurement.trackRainbowMigrationCtaTap(getTrackingState(), hasMigrated)
                // Inverted so that a non-dismissable prompt stays open after the store is
                // launched.
                onStartTransferClicked(!conf.nondismissable)
            }
            footer.setOnClickListener {
                Measurement.trackRainbowMigrationCtaTap(getTrackingState(), hasMigrated)
                showSignInPrompt()
            }
            this@UnificationFragment.subTitle.setOnClickListener { onLearnMoreClicked(learnMoreLink) }
            updateUI(this)
            // The shown timestamp is rewritten on every view creation and again on every resume.
            UnificationPrefs.setUnificationDialogShown(requireContext(), System.currentTimeMillis())
        }
    }

    override fun onResume() {
        super.onResume()
        // Refreshing on resume picks up changes made while away. For example, once the migrated
        // flag turns true, the completed copy replaces the pending copy.
        RainbowApplication.getInstance().config.unificationOnboardingConfig?.apply {
                updateUI(this)
            UnificationPrefs.setUnificationDialogShown(requireContext(), System.currentTimeMillis())
        }
    }

    private fun launchClassicApp(shouldDismiss: Boolean) {
        context?.let {
            // Written before the store intent starts, so the next updateUI shows the completed
            // copy.
            UnificationPrefs.setHasMigratedToClassic(it, true)
            UnificationPrefs.setClickedMigrationCTA(it, true)
        }
        val intent = Intent(Intent.ACTION_VIEW)
        intent.data = UnificationViewModel.getAppStoreUrl()
        startActivity(intent)
         if (shouldDismiss) dismiss()
    }

    private fun onStartTransferClicked(shouldDismiss: Boolean) {
        context?.let {
            RemoteLog.d("User tapped on unification CTA", it.applicationContext)
        }
        val hasMigrated = UnificationPrefs.hasMigratedToClassic(requireContext())
        val ctaState = getCTAState()
        // The transfer flag is only set while the user has not yet migrated.
        if (!hasMigrated) {
            UnificationPrefs.setTransferUserInfo(requireContext(), true)
        }
        performCtaActions(shouldDismiss, ctaState)
    }

    private fun performCtaActions(shouldDismiss: Boolean, state: UnificationCtaState) {
        // Logged-in users get their saved stories migrated before the classic app is opened
        if (state == UnificationCtaState.LoggedIn) {
            // Disabling the button while progress shows keeps a second tap from starting another
            // migration during this one.
            ctaButton.isEnabled = false
            progress.visibility = View.VISIBLE
            // The migration runs off the main thread. The views are updated only
            // after the result is known.
            GlobalScope.launch {
                val migrator = GlobalScope.async {
                    SavedStoryMigration(RainbowApplication.getInstance().cacheManager).migrate()
                }
                val didSucceed = migrator.await()
                activity?.runOnUiThread {
                    // The result can arrive after the fragment is detached; this check skips
                    // touching views in that case.
                    if (!isAdded) return@runOnUiThread
                    if (didSucceed) {
                        progress.visibility = View.GONE
                        launchClassicApp(shouldDismiss)
                    } else {
                        context?.let { Toast.makeText(it, "Something went wrong with migrating saved stories, please try again", Toast.LENGTH_LONG).show() }
                        // Re-enabling the button on failure lets the user retry.
                        ctaButton.isEnabled = true
                        progress.visibility = View.GONE
                    }
                }
            }

        } else {
            launchClassicApp(shouldDismiss)
        }
    }

    private fun updateUI(config: UnificationOnboardingConfig) {

        // Close and settings swap places, and back or outside-touch cancellation follows the same
        // flag.
        if (config.nondismissable) {
            closeButton.visibility = View.GONE
            settingsButton.visibility = View.VISIBLE
        } else {
            closeButton.visibility = View.VISIBLE
            settingsButton.visibility = View.GONE
        }
        isCancelable = !config.nondismissable

        // Resets the progress and button state on every call, including calls from onResume.
        progress.visibility = View.INVISIBLE
        ctaButton.isEnabled = true


        val hasCompleted = UnificationPrefs.hasMigratedToClassic(requireContext())
        // Example: migrated and non-dismissable gives titleCompleted with
        // subTitleTombstoneCompleted, a hidden footer and the completed CTA text.
        if (hasCompleted) {
            title.setTextWithStyle(config.titleCompleted, R.style.AppTheme__Unification_Title)

            if (config.nondismissable) {
                subTitle.setTextWithStyle(config.subTitleTombstoneCompleted, R.style.AppTheme__Unification_Subtitle)
            } else {
                subTitle.setTextWithStyle(config.subTitleCompleted, R.style.AppTheme__Unification_Subtitle)
            }
            footer.visibility = View.INVISIBLE
            ctaButton.text = config.ctaButtonCompleted
        } else {
            title.setTextWithStyle(config.title, R.style.AppTheme__Unification_Title)

            if (config.nondismissable) {
                subTitle.setTextWithStyle(config.subTitleTombstone, R.style.AppTheme__Unification_Subtitle)
            } else {
                subTitle.setTextWithStyle(config.subTitle, R.style.AppTheme__Unification_Subtitle)
            }
            updateCtaButtons(config)
        }
    }

    private fun updateCtaButtons(config: UnificationOnboardingConfig) {
        // Both branches set the same CTA text; only the footer differs. IapNotLoggedIn and
        // NoAccountNoSub share the branch that shows the sign-in footer.
        when (getCTAState()) {
            UnificationCtaState.LoggedIn -> {
                footer.visibility = View.INVISIBLE
                ctaButton.text = config.ctaAccountOrSubAvailable
            }
            else -> {
                footer.visibility = View.VISIBLE
                footer.setTextWithStyle(config.ctaSecondaryIapNoAccount, R.style.AppTheme__Unification_Secondary_Info)
                ctaButton.text = config.ctaAccountOrSubAvailable
            }
        }
    }


    private fun onSettingsClicked() {
        activity?.let {
            it.startActivity(Intent(it, UnificationSettingsActivity::class.java))
        }

    }

    private fun showSignInPrompt() {

        // Use the Builder class for convenient dialog construction
        val builder = AlertDialog.Builder(requireContext(), R.style.AppTheme_Unification_AlertDialogTheme)
        // Only the positive button leads on, to performSignIn; cancel just closes the prompt.
        builder.setTitle(R.string.unification__cta_sign_in_title)
                .setMessage(R.string.unification__cta_sign_in_body)
                .setNegativeButton(android.R.string.cancel) { _, _ ->
                    // User cancelled the dialog
                }
                .setPositiveButton(R.string.unification__cta_sign_in_button) { _, _ ->
                    // User wants to sign in
                    performSignIn()
                }
        builder.show()
    }

    private fun onLearnMoreClicked(uri: String?) {
        // The link comes straight from the config's learnMoreLink and may be null.
        Utils.openExternalBrowser(uri, activity)
    }

    private fun performSignIn() {
        activity?.let {
            val signInIntent = Intent(it, PaywallLoginActivity::class.java)
            // The login screen is started from the host activity with request code 5, the same
            // code onActivityResult checks.
            it.startActivityForResult(signInIntent, 5)
        }

    }


    override fun onDestroyView() {
        super.onDestroyView()
    }


}
