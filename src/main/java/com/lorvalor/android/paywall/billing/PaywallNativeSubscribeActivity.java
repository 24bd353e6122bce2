/*
 * Hosts the native paywall screen. On creation it checks for a network and either starts the
 * inherited purchase flow or shows an error toast and closes. Device-subscription verification
 * runs in a background task, and its result is handled on the main thread: a success toast that
 * also dismisses a notification, or an error toast. Every error path goes through
 * showErrorFragment, which finishes the activity. The connector is told the paywall closed on skip
 * and on any non-null verification result.
 */
package com.lorvalor.android.paywall.billing;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;
import com.lorvalor.android.paywall.reminder.ReminderScreenSharedPreferenceStorage;

public class PaywallNativeSubscribeActivity extends AbstractBillingActivity {

    protected static final String TAG = PaywallNativeSubscribeActivity.class.getSimpleName();

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");
        setContentView(R.layout.pw_native);

        // If they don't have a connection then don't attempt to show
        // the purchase dialog.
        ConnectivityManager cm =
                (ConnectivityManager) getApplicationContext().getSystemService(
                        Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnectedOrConnecting.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // A network that is still connecting counts as connected here, so the purchase flow may
        // start before the link is fully up.
        if (activeNetwork != null && activeNetwork.isConnectedOrConnecting()) {
            startPurchaseFlow();    //If so, show purchase dialog
        } else {
            String errorMessage =
                    getApplicationContext()
                            .getResources()
                            .getString(R.string.pw_error_network);
            showErrorFragment(errorMessage);
        }
    }

    @Override
    public boolean onSearchRequested() {
        // Returning true marks the search key as handled, so the default search UI is not opened
        // as well.
        PaywallService.getConnector().startSearchActivity(this);
        return true;
    }

    @Override
    final void onSkipNowSelectedOnPaywall() {
        // The connector is told before finish so it learns the paywall was dismissed without a
        // purchase.
        PaywallService.getConnector().paywallClosed();
        finish();
    }

    /**
     * Every caller ends up closing the activity, because this shows the error as a long toast and
     * then calls finish.
     */
    @Override
    final void showErrorFragment(final String errorMessage) {

        // Load layout into a View
        final View errorToastLayout = getLayoutInflater().inflate(R.layout.custom_error_toast,
                (ViewGroup) findViewById(R.id.toast_error_root));

        final TextView errorToastTextView = (TextView) errorToastLayout.findViewById(
                R.id.pw_error_toast);
        errorToastTextView.setText(errorMessage);

        // The toast is built on the application context, so it can stay on screen after this
        // activity finishes at the end of the method.
        Toast errorToast = new Toast(getApplicationContext());
        errorToast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        errorToast.setDuration(Toast.LENGTH_LONG);
        errorToast.setView(errorToastLayout);
        errorToast.show();
        finish();
    }

    @Override
    final void verifyDeviceSub() {
        // Each call starts a new task, so the verification network work runs off the main thread.
        new VerifyDeviceSubscriptionTask().execute();
    }


    final class VerifyDeviceSubscriptionTask extends AsyncTask {

        @Override
        protected final Object doInBackground(final Object[] params) {
            // The verification call runs on a worker thread, and its result is passed to
            // onPostExecute on the main thread.
            return PaywallService.getInstance().verifyDeviceSubscription(false);
        }

        @Override
        protected final void onPostExecute(final Object response) {
            final PaywallResult paywallResult = (PaywallResult) response;
            // A null result is treated as a general failure: it shows the error and finishes, but
            // skips the connector's paywallClosed call.
            if (paywallResult != null) {
                if (paywallResult.isSuccess()) {
                    //We are verified. Show success message to user, and dismiss.
                    final View successToastLayout = getLayoutInflater().inflate(R.layout.custom_success_toast,
                            (ViewGroup) findViewById(R.id.toast_success_root));

                    Toast successToast = new Toast(getApplicationContext());
                    successToast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 150);
                    successToast.setDuration(Toast.LENGTH_LONG);
                    successToast.setView(successToastLayout);
                    successToast.show();

                    //Cancel the existing notification and exit activity
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    // Cancels the notification posted with id 1111, so a successful verification
                    // also clears it from the tray.
                    notificationManager.cancel(1111);
                    finish();
                } else {
                    //Known failure: display error and close the paywall.
                    String errorMessage = getApplicationContext().getResources()
                            .getString(R.string.pw_verify_device_error);
                    showErrorFragment(errorMessage);
                    PaywallService.getConnector().paywallClosed();
                }
                // This is reached after both the success and the known-failure branch, for any
                // non-null result.
                PaywallService.getConnector().paywallClosed();
            } else {
                //Got back nothing. This is a general failure, display error.
                String errorMessage = getApplicationContext().getResources()
                        .getString(R.string.pw_verify_device_error);
                showErrorFragment(errorMessage);
            }
        }
    }

    @Override
    protected final void onPurchaseComplete() {
        // The reminder storage is cleared before the base class handles the completed purchase.
        ReminderScreenSharedPreferenceStorage.Companion.getInstance(getApplicationContext()).clearStorage();
        super.onPurchaseComplete();
    }
}
