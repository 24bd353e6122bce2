/*
 * Asks once whether to turn on night mode, in a dialog with no title and a custom style. Yes
 * enables night mode through ThemeHelper, posts a ThemeChangedEvent on the default EventBus so
 * listeners can restyle, and dismisses. Not now, or cancelling with back or an outside touch,
 * stores the preference never to ask again. Button clicks are ignored while the activity is
 * missing or finishing.
 */
package com.lorvalor.rainbow.fragments;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;

import de.greenrobot.event.EventBus;

/**
 * Shows the user a dialog asking if they wish to use night mode.
 */
public class NightModeDialog extends DialogFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The style has to be set here, before the dialog is created, for it to take effect.
        setStyle(DialogFragment.STYLE_NO_TITLE, 2131886368);

        setCancelable(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View content = inflater.inflate(2131493044, container, false);

        Button notNowButton = (Button) content.findViewById(R.id.not_now_button);
        Button yesButton = (Button) content.findViewById(R.id.yes_button);

        TextView title = (TextView) content.findViewById(R.id.night_mode_title);
        TextView message = (TextView) content.findViewById(R.id.message);

        FragmentActivity context = getActivity();

        // All four views share the light font asset; one failed load skips the remaining calls,
        // and those views keep their default typeface.
        try {
            message.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
            notNowButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
            yesButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
            title.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
            message.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
        } catch (Exception e) {
            Log.e(context.getPackageName(), "Unable to load typeface Franklin Std Light");
        }

        yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Guarding on a live, non-finishing activity keeps the theme and event bus
                // untouched when no activity is there to restyle; the dialog then stays open.
                if (getActivity() != null && !getActivity().isFinishing()) {
                    new ThemeHelper(getActivity()).setNightModeEnabled(getActivity(), true);
                    EventBus.getDefault().post(new ThemeChangedEvent());
                    // dismiss does not call onCancel, so accepting night mode leaves the never-ask
                    // preference unchanged.
                    dismiss();
                }
            }
        });

        notNowButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null && !getActivity().isFinishing()) {
                    PrefUtils.setNeverAskForNightMode(getActivity(), true);
                    dismiss();
                }
            }
        });

        return content;
    }

    /**
     * Runs only for back presses or outside touches, not for dismiss, and treats them the same as
     * Not now.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        super.onCancel(dialog);

        PrefUtils.setNeverAskForNightMode(getActivity(), true);
    }
}
