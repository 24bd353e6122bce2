/*
 * Shows an update prompt whose store URL and forced flag come from the arguments bundle built by
 * getInstance. For a forced update the later button is disabled, and the stored flag makes
 * onDismiss send a back press to the host activity. Each button first plays an animation on its
 * own action view. Later then dismisses, while update now opens the store URL formatted with the
 * URL-encoded package name and leaves the dialog open.
 */
package com.lorvalor.rainbow.fragments;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.text.WpTextAppearanceSpan;
import com.lorvalor.rainbow.util.UIUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class UpdateAppDialogFragment extends DialogFragment {
    /**
     * Keys are prefixed with the simple class name, giving for example
     * UpdateAppDialogFragmentKEY_FORCED_UPDATE.
     */
    private static final String KEY_FORCED_UPDATE = UpdateAppDialogFragment.class.getSimpleName() + "KEY_FORCED_UPDATE";
    private static final String KEY_STORE_URL = UpdateAppDialogFragment.class.getSimpleName() + "KEY_STORE_URL";
    static final String TAG = UpdateAppDialogFragment.class.getName();
    View actionThanksAnimationView;
    View actionRateAnimationView;

    private Button buttonUpdateNow;
    private Button buttonUpdateLater;
    /**
     * Copied from the arguments in onCreateView and read in onDismiss; before the view is created
     * it keeps its default of false.
     */
    private boolean forceUpdate;

    public static UpdateAppDialogFragment getInstance(boolean forceUpdate, String appStoreUrl) {
        Bundle args = new Bundle();
        args.putBoolean(KEY_FORCED_UPDATE, forceUpdate);
        args.putString(KEY_STORE_URL, appStoreUrl);
        UpdateAppDialogFragment fragment = new UpdateAppDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Drops the title and applies a theme by raw resource id. Because the dialog stays
        // cancelable, even a forced update can be closed, and onDismiss then responds to that.
        setStyle(DialogFragment.STYLE_NO_TITLE, 2131886368);
        setCancelable(true);
    }

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(2131493053, container, false);

        boolean forceUpdate = false;
        String storeUrl = null;
        // Without arguments, the dialog acts as a non-forced update with a null store URL.
        if (getArguments() != null) {
            forceUpdate = getArguments().getBoolean(KEY_FORCED_UPDATE);
            storeUrl = getArguments().getString(KEY_STORE_URL);
        }

        TextView updateAppMessage = view.findViewById(R.id.tv_update_message);
        actionThanksAnimationView  = view.findViewById(R.id.action_view_thanks);
        actionRateAnimationView  = view.findViewById(R.id.action_view_rate);
        buttonUpdateNow = view.findViewById(R.id.b_update_now);
        buttonUpdateLater = view.findViewById(R.id.b_update_later);
        // A disabled button stays in the layout but does not deliver clicks to its listener.
        buttonUpdateLater.setEnabled(!forceUpdate);
        this.forceUpdate = forceUpdate;

        Context context = view.getContext();
        // Any typeface failure skips the remaining setTypeface calls and is only logged.
        try {
            updateAppMessage.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
            buttonUpdateLater.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
            buttonUpdateNow.setTypeface(WpTextAppearanceSpan.getTypeface("FranklinITCStd-Light.otf", context));
        } catch (Exception e) {
            Log.e(TAG, "Unable to load typeface Franklin Std Light");
        }
        buttonUpdateLater.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UIUtils.startAnimationMaterial(actionThanksAnimationView, new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        actionThanksAnimationView.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        actionThanksAnimationView.setVisibility(View.INVISIBLE);
                        dismissAllowingStateLoss();
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        // The local storeUrl is reassigned above, so this final copy is what the anonymous
        // listener captures.
        final String finalStoreUrl = storeUrl;
        buttonUpdateNow.setOnClickListener(new View.OnClickListener() {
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
                        // The store opens only while the host activity exists and is not
                        // finishing. The dialog is not dismissed here, so it stays up after the
                        // intent is sent.
                        try {
                            FragmentActivity activity = getActivity();
                            if (activity != null && !activity.isFinishing()) {
                                // The argument string is used as a format string, with the
                                // URL-encoded package name as its argument; a package made of
                                // letters and dots is inserted unchanged.
                                startActivity(new Intent(Intent.ACTION_VIEW,
                                        Uri.parse(String.format(finalStoreUrl, URLEncoder.encode(activity.getPackageName(), "UTF-8")))));
                            }
                        } catch (ActivityNotFoundException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        } catch (UnsupportedEncodingException e) {
                            Log.e(TAG, Log.getStackTraceString(e));
                        }
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
            }
        });

        return view;
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.e(TAG, "onDismiss");
        // Only a forced update reacts here. Closing such a dialog, for example with back since
        // later is disabled, is followed by a back press on the host, unless the host is gone or
        // already finishing.
        if (forceUpdate) {
            FragmentActivity activity = getActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.onBackPressed();
            }
        }
    }
}
