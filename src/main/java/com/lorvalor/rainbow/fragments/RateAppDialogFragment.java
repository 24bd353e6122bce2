/*
 * Shows a dialog asking the user to rate the app, with two layouts chosen by calls to
 * Utils.isPhone. On phones, the no-thanks and rate buttons each play an animation on their own
 * action view and act only when it ends. On other devices, three buttons (later, no thanks, rate)
 * act at once and report each click through Measurement. Both rate paths open the configured store
 * URL in an ACTION_VIEW intent and then call PrefUtils.setPrefRateAppCount with -1. The no-thanks
 * paths also make that call, but on phones only when the checkbox is ticked. Every button ends by
 * dismissing with state loss allowed.
 */
package com.lorvalor.rainbow.fragments;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.UIUtils;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class RateAppDialogFragment extends DialogFragment {

    static final String TAG = RateAppDialogFragment.class.getName();


    /**
     * Phone layout only; it is read when the thanks animation ends to decide whether the -1 count
     * is written.
     */
    CheckBox dontShowCheckBox;

    /**
     * These are the action views that each phone button's animation plays on. They are set only in
     * the phone branch, so they stay null on other devices.
     */
    View actionThanksAnimationView;
    View actionRateAnimationView;

    private Button rateItPhoneButton;
    private Button noThanksPhoneButton;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the dialog title and applies a theme given by its raw resource id. Being
        // cancelable, the dialog can close without any button path running, so no preference is
        // written then.
        setStyle(DialogFragment.STYLE_NO_TITLE, 2131886368);
        setCancelable(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Both device kinds inflate the same raw layout id, and each branch below looks up its own
        // set of view ids in it.
        View view = inflater.inflate(2131493050, container, false);
        final View v = view;
        // Only non-phone devices report the dialog being shown; the phone branch makes no
        // Measurement calls at all.
        if (!Utils.isPhone(v.getContext())) {
            Measurement.trackRateMyApp("");
        }

        TextView rateAppMessage = (TextView) view.findViewById(R.id.rate_app_message);

        // Captured once here and used by the phone listeners and the font lookups; the non-phone
        // rate listener reads getActivity again at click time.
        final FragmentActivity activity = getActivity();
        if(Utils.isPhone(v.getContext())) {
            actionThanksAnimationView  = view.findViewById(R.id.action_view_thanks);
            actionRateAnimationView  = view.findViewById(R.id.action_view_rate);
            rateItPhoneButton = (Button) view.findViewById(R.id.rate_it_phone_button);
            noThanksPhoneButton = (Button) view.findViewById(R.id.no_thanks_phone_button);
            dontShowCheckBox = (CheckBox)view.findViewById(R.id.dontshowcheckbox);
            // The four calls share one catch, so a throw at any step skips the remaining
            // setTypeface calls and is only logged.
            try {
                rateAppMessage.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity));
                noThanksPhoneButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity));
                rateItPhoneButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",activity));
                dontShowCheckBox.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",activity));
            } catch (Exception e) {
                Log.e(activity.getPackageName(),"Unable to load typeface Franklin Std Light");
            }
            noThanksPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The action runs in onAnimationEnd rather than on click, so the dialog stays
                    // open until the animation finishes.
                    UIUtils.startAnimationMaterial(actionThanksAnimationView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            actionThanksAnimationView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            actionThanksAnimationView.setVisibility(View.INVISIBLE);
                            // The -1 count is written only when the checkbox is ticked; if it is
                            // unticked, the dialog just closes and the stored count is left as it
                            // is.
                            if(dontShowCheckBox.isChecked()) {
                                PrefUtils.setPrefRateAppCount(activity, -1);
                            }
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });
            rateItPhoneButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UIUtils.startAnimationMaterial(actionRateAnimationView, new Animation.AnimationListener() {
                        @Override
                        public void onAnimationStart(Animation animation) {
                            actionRateAnimationView.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animation animation) {
                            actionRateAnimationView.setVisibility(View.INVISIBLE);
                            try {
                                // The configured store URL is used as a format string with the
                                // URL-encoded package name as its argument. For example,
                                // "com.lorvalor.rainbow" encodes unchanged, because letters
                                // and dots are not escaped.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(String.format(RainbowApplication.getInstance().getConfig().getAppStoreUrl(), URLEncoder.encode(activity.getPackageName(), "UTF-8")))));
                                // This runs only after startActivity returns. If no activity can
                                // handle the URL, the exception skips this line, so the count
                                // stays unchanged and the dialog still closes below.
                                PrefUtils.setPrefRateAppCount(activity, -1);
                            } catch (ActivityNotFoundException e) {
                                Log.w(TAG, Log.getStackTraceString(e));
                            } catch (UnsupportedEncodingException e) {
                                Log.w(TAG, Log.getStackTraceString(e));
                            }
                            // Sits after both catches, so the dialog closes whether or not the
                            // store opened.
                            dismissAllowingStateLoss();
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation) {

                        }
                    });
                }
            });

        } else {
            // Non-phone layout: three buttons act immediately, with no animation views or
            // checkbox.
            Button noThanksButton = (Button) view.findViewById(R.id.no_thanks_button);
            Button laterButton = (Button) view.findViewById(R.id.later_button);
            Button rateItButton = (Button) view.findViewById(R.id.rate_it_button);
            try {
                rateAppMessage.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity));
                noThanksButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", activity));
                laterButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",activity));
                rateItButton.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf",activity));
            } catch (Exception e) {
                Log.e(activity.getPackageName(),"Unable to load typeface Franklin Std Light");
            }
            laterButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Later closes without touching preferences, leaving the stored count as it
                    // was.
                    Measurement.trackRateMyAppBtnClicks("", "rate_later");
                    dismissAllowingStateLoss();
                }
            });
            noThanksButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No thanks writes -1 unconditionally here, unlike the phone path, which
                    // checks the checkbox first.
                    PrefUtils.setPrefRateAppCount(activity, -1);
                    Measurement.trackRateMyAppBtnClicks("", "rate_no");
                    dismissAllowingStateLoss();
                }
            });
            rateItButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Fetches the activity at click time, shadowing the one captured earlier in
                    // onCreateView.
                    final FragmentActivity activity = getActivity();
                    try {
                        startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse(String.format(RainbowApplication.getInstance().getConfig().getAppStoreUrl(), URLEncoder.encode(activity.getPackageName(), "UTF-8")))));
                        PrefUtils.setPrefRateAppCount(activity, -1);
                    } catch (ActivityNotFoundException e) {
                        Log.w(TAG, Log.getStackTraceString(e));
                    } catch (UnsupportedEncodingException e) {
                        Log.w(TAG, Log.getStackTraceString(e));
                    }
                    // Tracked as rate_now even when the store could not be opened, because this
                    // call sits after the try.
                    Measurement.trackRateMyAppBtnClicks("", "rate_now");
                    dismissAllowingStateLoss();
                }
            });
        }

        return view;
    }



    /**
     * Lifecycle overrides that only call super; being final, they cannot be overridden by
     * subclasses.
     */
    @Override
    public final void onResume() {
        super.onResume();
    }

    @Override
    public final void onPause() {
        super.onPause();
    }

}
