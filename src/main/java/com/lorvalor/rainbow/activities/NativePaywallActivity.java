/*
 * Shows a native paywall dialog built from the intent's reason and paywall type extras. On each
 * post-resume it either shows an IAP registration reminder screen, or finishes straight away when
 * the user is already premium. When it shows the reminder screen, it observes that screen's view
 * model so that any event closes the activity.
 */
package com.lorvalor.rainbow.activities;

import android.os.Bundle;

import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.reminder.ReminderScreenFragment;
import com.lorvalor.android.paywall.reminder.ReminderScreenViewModel;
import com.lorvalor.rainbow.fragments.NativePaywallDialog;

public class NativePaywallActivity extends BaseActivity {

    // Any reminder screen event closes the activity
    Observer<ReminderScreenViewModel.Event> reminderScreenEventsObserver = event -> finish();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The paywall type travels as an enum ordinal, defaulting to DEFAULT's ordinal when
        // absent.
        showPaywallDialog(
                getIntent().getIntExtra("reason", 0),
                getIntent().getIntExtra("paywall_type_ordinal", NativePaywallDialog.PaywallType.DEFAULT.ordinal()));
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        if (checkReminderScreenPreConditions()) {
            showReminderScreen(ReminderScreenFragment.ReminderType.IAP_REGISTRATION_ASK, false);
            ReminderScreenViewModel viewModel = ViewModelProviders.of(this).get(ReminderScreenViewModel.class);
            viewModel.events.observe(this, reminderScreenEventsObserver);

        } else if (PaywallService.getInstance().isPremiumUser()) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // When the reminder screen is present, back closes the whole activity rather than
        // returning to the dialog.
        if (getReminderScreenFragment() != null) {
            finish();
        } else {
            super.onBackPressed();
        }
    }
}
