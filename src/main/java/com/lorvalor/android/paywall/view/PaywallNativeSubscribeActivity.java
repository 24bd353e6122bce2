/*
 * Native paywall screen that starts the purchase flow at once when a network is up, and otherwise
 * shows an error toast and closes. The overrides here are hooks for the base billing activity.
 * verifyDeviceSub runs the device check as a background task. The task's result, handled on the
 * main thread, either shows a success toast, clears a notification and finishes, or shows an error
 * and finishes. Skip closes the paywall through the connector. Errors appear as toasts rather than
 * fragments, and showing one always finishes the activity.
 */
package com.lorvalor.android.paywall.view;

import android.app.NotificationManager;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.R;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;

/**
 * An native view for the paywall with a native subscribe button option.
 *
 */

public class PaywallNativeSubscribeActivity extends AbstractBillingActivity {
    protected static final String TAG = PaywallNativeSubscribeActivity.class.getSimpleName();

    private View.OnClickListener buySubscriptionOnClickListener = new View.OnClickListener() {
        public void onClick(final View view) {
            startPurchaseFlow();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        setContentView(R.layout.pw_native);

        // Check network and start purchase flow
        ConnectivityManager cm  = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when no network is active, so the null check must come
        // before isConnectedOrConnecting; a network that is still connecting also counts as
        // online.
        NetworkInfo ani = cm.getActiveNetworkInfo();
        if (ani != null && ani.isConnectedOrConnecting()) {
            startPurchaseFlow();
        } else {
            String errMsg = getApplicationContext().getResources().getString(R.string.pw_error_network);
            showErrorFragment(errMsg);
        }
    }

    private void showSuccessConfirmationToastMsg()
    {
        // Customized Toast message for success
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.custom_success_toast, (ViewGroup)findViewById(R.id.toast_success_root));

        Toast toast = new Toast(getApplicationContext());
        // Top-centred, pushed 150 pixels down from the top edge.
        toast.setGravity(Gravity.TOP|Gravity.CENTER, 0, 150);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout1);
        toast.show();
    }

    @Override
    public boolean onSearchRequested() {
        // Hands search to the connector and returns true, which tells Android the search request
        // was handled.
        PaywallService.getConnector().startSearchActivity(PaywallNativeSubscribeActivity.this);

        return true;
    }

    @Override
    void onSkipNowSelectedOnPaywall() {
        // Skip option selected on the paywall
        PaywallService.getConnector().paywallClosed();
        finish();
    }

    @Override
    void verifyDeviceSub() {
        // AsyncTask keeps the network check off the main thread; the task's result comes back in
        // onPostExecute on the main thread.
        new VerifyDeviceSubscriptionTask().execute();
    }

    @Override
    void showProgressBar() {
        // Don't have progress bar for Android native paywall
    }

    @Override
    void showErrorFragment(String errMsg)
    {
        LayoutInflater inflater = getLayoutInflater();
        View layout1 = inflater.inflate(R.layout.custom_error_toast, (ViewGroup)findViewById(R.id.toast_error_root));
        TextView toastTxtView = (TextView) layout1.findViewById(R.id.pw_error_toast);
        toastTxtView.setText(errMsg);

        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.CENTER_HORIZONTAL, 0, 0);
        toast.setDuration(Toast.LENGTH_LONG);
        toast.setView(layout1);
        toast.show();
        // Finishing right after show still lets the toast appear, since the toast is built on the
        // application context rather than this activity.
        finish();
    }

    private class VerifyDeviceSubscriptionTask extends AsyncTask<Void, Void, PaywallResult> {

        @Override
        protected PaywallResult doInBackground(final Void... params) {
            PaywallService paywallService = PaywallService.getInstance();
            return paywallService.verifyDeviceSubscription(false);
        }

        @Override
        protected void onPostExecute(final PaywallResult paywallResult) {
            // A null result skips all handling, so the activity stays open and the connector is
            // not told the paywall closed.
            if (paywallResult != null) {
                PaywallService.getInstance().isPremiumUser();
                if (paywallResult.isSuccess()) {
                    // show thank you confirmation toast message!
                    showSuccessConfirmationToastMsg();

                    NotificationManager mNotificationManager = (NotificationManager) PaywallNativeSubscribeActivity.this.getSystemService(Context.NOTIFICATION_SERVICE);
                    // Cancelling only removes a notification posted by this app under the same id;
                    // if none matches, nothing happens.
                    mNotificationManager.cancel(1111);
                    finish();
                }
                else {
                    String err_msg = getApplicationContext().getResources().getString(R.string.pw_verify_device_error);
                    showErrorFragment(err_msg);

                    PaywallService.getConnector().paywallClosed();
                }

                // Runs after both branches, so the connector hears paywallClosed on success as
                // well as on failure.
                PaywallService.getConnector().paywallClosed();
            }
        }
    }
}
