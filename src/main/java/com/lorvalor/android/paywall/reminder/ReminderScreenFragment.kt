/*
 * Shows a reminder whose title and message come from the ReminderType passed by ordinal in the
 * fragment's arguments. showIfConditionsAreMet checks the config and the stored last-shown time,
 * adds the fragment and records the time. The fragment registers itself in
 * ReminderScreenViewModel, which is shared with the activity. Its sign-in and close buttons clear
 * that registration, remove the fragment and post an Event to the same view model.
 */
package com.lorvalor.android.paywall.reminder

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModelProvider
import com.lorvalor.android.paywall.BaseSubViewModel.Event
import com.lorvalor.android.paywall.R
import com.lorvalor.android.paywall.auth.PaywallLoginActivity

/** Asks a store subscriber who is not signed in to create an account / sign in. */
class ReminderScreenFragment : Fragment() {

    /**
     * The two types share one message and differ only in title. Only the ordinal travels in the
     * arguments, so reordering the entries changes which type a stored argument maps to.
     */
    enum class ReminderType(val titleRes: Int, val messageRes: Int) {
        IAP_REGISTRATION_ASK(R.string.pw_reminder_ask_title, R.string.pw_reminder_ask_message),
        IAP_REGISTRATION_ASK_REMINDER(R.string.pw_reminder_again_title, R.string.pw_reminder_ask_message)
    }

    /**
     * Taken from the activity's ViewModelProvider, so every fragment of that activity and the
     * activity itself get the same instance.
     */
    private val viewModel by lazy { ViewModelProvider(requireActivity()).get(ReminderScreenViewModel::class.java) }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.pw_reminder_screen, container, false)
        // requireArguments throws when the fragment was made without arguments; a missing key
        // reads as 0, which is the first type.
        val type = ReminderType.values()[requireArguments().getInt(ARG_TYPE)]
        view.findViewById<TextView>(R.id.pw_reminder_title)!!.setText(type.titleRes)
        view.findViewById<TextView>(R.id.pw_reminder_message)!!.setText(type.messageRes)
        // The login activity is started before close runs, so the SIGN_IN event is posted after
        // that intent has been sent.
        view.findViewById<View>(R.id.pw_reminder_sign_in)!!.setOnClickListener {
            startActivity(Intent(requireContext(), PaywallLoginActivity::class.java))
            close(Event.SIGN_IN)
        }
        view.findViewById<View>(R.id.pw_reminder_close)!!.setOnClickListener { close(Event.CLOSE) }
        viewModel.reminderFragment.value = this
        return view
    }

    /**
     * Clears the registration, then removes the fragment with state loss allowed, so a tap after
     * the activity saved its state does not throw; the event is posted last.
     */
    private fun close(event: Event) {
        viewModel.reminderFragment.value = null
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
        viewModel.onEvent(event)
    }

    override fun onDestroyView() {
        // The identity check keeps a newer fragment that has already registered from being cleared
        // when this one's view goes away.
        if (viewModel.reminderFragment.value === this) viewModel.reminderFragment.value = null
        super.onDestroyView()
    }

    companion object {
        private const val ARG_TYPE = "reminder_type"

        /**
         * Shows the screen when the config enables it and its frequency has passed since it was last
         * shown (or, with showOnlyIfVisibleEarlier, only when it was shown before); null otherwise.
         */
        @JvmStatic
        fun showIfConditionsAreMet(
            context: Context, reminderType: ReminderType, containerId: Int, fragmentManager: FragmentManager,
            isPhone: Boolean, storage: ReminderScreenSharedPreferenceStorage, config: ReminderScreenConfig?,
            showOnlyIfVisibleEarlier: Boolean
        ): ReminderScreenFragment? {
            // Adding a fragment after the manager has saved its state would throw on commit, so
            // the method returns null instead.
            if (config == null || !config.isEnabled || fragmentManager.isStateSaved) return null
            val last = storage.getLastShownTime(reminderType)
            val now = System.currentTimeMillis()
            // A stored 0 means never shown. In the first mode the frequency is not checked.
            // Otherwise, last 1000, now 5000 and frequency 10000 give 4000 < 10000, so nothing is
            // shown.
            if (showOnlyIfVisibleEarlier) {
                if (last == 0L) return null
            } else if (last != 0L && now - last < config.frequency) {
                return null
            }
            val fragment = ReminderScreenFragment()
            fragment.arguments = Bundle().apply { putInt(ARG_TYPE, reminderType.ordinal) }
            fragmentManager.beginTransaction().add(containerId, fragment, "reminder_screen").commit()
            // The time is written on every add, so the frequency window restarts from this
            // showing.
            storage.setLastShownTime(reminderType, now)
            return fragment
        }
    }
}
