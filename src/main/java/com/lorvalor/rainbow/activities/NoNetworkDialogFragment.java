/*
 * Dismissible dialog about connectivity that closes itself once the network returns. While resumed
 * it listens for connectivity broadcasts through an inner receiver and dismisses when a broadcast
 * reports a connection. On resume it also dismisses at once if the device is already connected. It
 * sizes itself to two thirds of the screen's smaller side, and its settings button opens a system
 * settings screen after dismissing.
 */
package com.lorvalor.rainbow.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.evrerel.util.ReachabilityUtil;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;

public class NoNetworkDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = NoNetworkDialogFragment.class.getName();
    /**
     * Non-null only between onResume and onPause. onPause unregisters it, and onResume unregisters
     * it early when the device is already connected.
     */
    private NetworkStatusReceiver _receiver;

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 2131886315);
        setCancelable(true);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(2131493046, container, false);
        ImageButton closeButton = (ImageButton) view.findViewById(R.id.notification_close_button);
        Button settingsButton = (Button) view.findViewById(R.id.notification_settings_button);
        TextView messageView = (TextView) view.findViewById(R.id.notification_message);

        FragmentActivity activity = getActivity();
        try {
            Typeface typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity);
            messageView.setTypeface(typeface);
        } catch (Exception e) {
            Log.e(activity.getPackageName(), "Unable to load typeface Franklin Std Light");
        }

        closeButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        return view;
    }

    public final void onResume() {
        super.onResume();

        _receiver = new NetworkStatusReceiver();
        FragmentActivity activity = getActivity();
        // The receiver is registered before the current state is checked, so a connection that
        // arrives in between still produces a broadcast.
        activity.registerReceiver(_receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // When already online, the receiver is dropped at once and the dialog dismissed; the
        // sizing below still runs.
        if (ReachabilityUtil.isConnectedOrConnecting(activity)) {
            activity.unregisterReceiver(_receiver);
            _receiver = null;
            dismiss();
        }

        Dialog dialog = getDialog();
        if (null != dialog) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            DisplayMetrics dm = this.getActivity().getResources().getDisplayMetrics();
            int smallestDimenPixels = Math.min(dm.heightPixels, dm.widthPixels);
            lp.width = smallestDimenPixels * 2 / 3;
            // -2 is WRAP_CONTENT. Width example: min(720, 1280) = 720 gives 720*2/3 = 480 px.
            lp.height = -2;
            dialog.getWindow().setAttributes(lp);
        }

    }

    public final void onPause() {
        // The null check skips unregistering when onResume already did so, which would otherwise
        // throw IllegalArgumentException.
        if (_receiver != null) {
            getActivity().unregisterReceiver(_receiver);
            _receiver = null;
        }
        super.onPause();
    }

    final class NetworkStatusReceiver extends BroadcastReceiver {
        private NetworkStatusReceiver() {
        }

        public final void onReceive(Context context, Intent intent) {
            // The noConnectivity extra is true when the broadcast reports no network at all.
            // Otherwise ReachabilityUtil confirms a connection before the dialog is dismissed.
            if (!intent.getBooleanExtra("noConnectivity", false)) {
                if (ReachabilityUtil.isConnectedOrConnecting(context)) {
                    dismiss();
                }
            }
        }
    }

    public void onClick(View view) {
        FragmentActivity activity = getActivity();
        // Clicks do nothing when the fragment has no activity or that activity is finishing.
        if (activity != null && !activity.isFinishing()) {
            dismiss();
            if (view.getId() == R.id.notification_settings_button) {
                try {
                    // Airplane mode or one manufacturer's devices get wireless settings, and
                    // others get general settings. A missing settings screen is only logged.
                    String action = (ReachabilityUtil.isAirplaneModeOn(activity) || "Amazon".equals(Build.MANUFACTURER)) ? Settings.ACTION_WIRELESS_SETTINGS : Settings.ACTION_SETTINGS;
                    Intent intent = new Intent(action);
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.w(TAG, Log.getStackTraceString(e));
                }
            }
        }
    }

}
