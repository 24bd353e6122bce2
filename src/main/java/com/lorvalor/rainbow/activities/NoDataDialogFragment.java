/*
 * Dismissible notification dialog with a message, a close button and a settings button, with a
 * bundled typeface applied to the message. On resume it sizes itself to two thirds of the screen's
 * smaller side. Any button click dismisses it, and the settings button first opens a system
 * settings screen.
 */
package com.lorvalor.rainbow.activities;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Typeface;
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

public class NoDataDialogFragment extends DialogFragment implements View.OnClickListener {

    private static final String TAG = NoDataDialogFragment.class.getName();

    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // No title bar, with the theme chosen by the style resource number; setCancelable(true)
        // lets the back key cancel the dialog.
        setStyle(STYLE_NO_TITLE, 2131886315);
        setCancelable(true);
    }

    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View inflatedView = inflater.inflate(2131493046, container, false);
        ImageButton closeButton = (ImageButton) inflatedView.findViewById(R.id.notification_close_button);
        Button settingsButton = (Button) inflatedView.findViewById(R.id.notification_settings_button);
        TextView messageView = (TextView) inflatedView.findViewById(R.id.notification_message);

        FragmentActivity activity = getActivity();
        try {
            // A failed font load is only logged, and the message keeps its default typeface.
            Typeface typeface = WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity);
            messageView.setTypeface(typeface);
        } catch (Exception e) {
            Log.e(activity.getPackageName(), "Unable to load typeface Franklin Std Light");
        }

        closeButton.setOnClickListener(this);
        settingsButton.setOnClickListener(this);
        return inflatedView;
    }

    public final void onResume() {
        super.onResume();

        // getDialog() is null when the fragment is not shown as a dialog, and then no resizing
        // happens.
        Dialog dialog = getDialog();
        if (dialog != null) {
            WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
            DisplayMetrics dm = getActivity().getResources().getDisplayMetrics();
            int smallestDimenPixels = Math.min(dm.heightPixels, dm.widthPixels);
            // Example: a 1080x1920 screen gives a minimum of 1080, so the width is 2*1080/3 = 720
            // px. Multiplying before dividing keeps integer division from losing precision.
            lp.width = 2 * smallestDimenPixels / 3;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            dialog.getWindow().setAttributes(lp);
        }
    }


    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.notification_settings_button) {
            try {
                // Wireless settings open when airplane mode is on or on one manufacturer's
                // devices, and general settings otherwise. A missing settings activity is logged,
                // not thrown.
                String action = (ReachabilityUtil.isAirplaneModeOn(getActivity()) || "Amazon".equals(Build.MANUFACTURER)) ? Settings.ACTION_WIRELESS_SETTINGS : Settings.ACTION_SETTINGS;
                Intent intent = new Intent(action);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Log.w(TAG, Log.getStackTraceString(e));
            }
        }
        // This runs for both buttons, so the close button only dismisses.
        dismiss();
    }
}
