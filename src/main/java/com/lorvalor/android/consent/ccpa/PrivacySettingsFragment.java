/*
 * Shows the privacy screen from a Config passed in the arguments bundle, and reports each user
 * action to the host through PrivacySettingsListener instead of acting on it. The host sets the
 * public fields (listener, theme, toolbar and sign-in state) before the view is built, because
 * onCreateView reads them once. Afterwards, only the sign-in state can be pushed in, through
 * updateViewsOnUserSignIn. Links inside the HTML texts are also routed to the listener.
 */
package com.lorvalor.android.consent.ccpa;

import android.os.Bundle;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import com.lorvalor.android.paywall.R;

/** CCPA privacy settings: the ads-tracking switch, with texts from the config's privacyConfig. */
public class PrivacySettingsFragment extends DialogFragment {

    /**
     * Implemented by the host. When getOptOutStatus returns true the user has opted out, and the
     * switch shows off.
     */
    public interface PrivacySettingsListener {
        void privacySettingsUrlClicked(String url);

        void privacySettingsSwitchChanged(boolean value);

        boolean getOptOutStatus();

        void privacySettingsSignInClicked();
    }

    /** Texts of the screen. */
    public static class Config implements java.io.Serializable {
        /**
         * Serializable so that newInstance can store it in the arguments, which the fragment keeps
         * when it is recreated.
         */
        public final String title, body, account, switchTextOn, switchTextOff, bottom;

        public Config(String title, String body, String account, String switchTextOn, String switchTextOff, String bottom) {
            this.title = title;
            this.body = body;
            this.account = account;
            this.switchTextOn = switchTextOn;
            this.switchTextOff = switchTextOff;
            this.bottom = bottom;
        }
    }

    public PrivacySettingsListener privacySettingsListener;
    /**
     * -1 makes close dismiss the dialog; 0 or more pops the back stack down to and including that
     * entry.
     */
    public int backStackId = -1;
    public boolean showToolbar;
    public boolean isNightMode;
    public boolean isUserSignedIn;
    private Config config;

    public static PrivacySettingsFragment newInstance(Config config) {
        PrivacySettingsFragment fragment = new PrivacySettingsFragment();
        Bundle args = new Bundle();
        args.putSerializable("config", config);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Missing arguments give a Config of empty strings, so each text view renders blank
        // instead of failing.
        config = getArguments() == null ? null : (Config) getArguments().getSerializable("config");
        if (config == null) config = new Config("", "", "", "", "", "");
        View view = inflater.inflate(R.layout.ccpa_privacy_settings, container, false);
        // isNightMode picks fixed colors here; they do not come from the theme.
        view.setBackgroundColor(isNightMode ? 0xFF121212 : 0xFFFFFFFF);
        int text = isNightMode ? 0xFFEEEEEE : 0xFF222222;
        View toolbar = view.findViewById(R.id.ccpa_toolbar);
        toolbar.setVisibility(showToolbar ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.ccpa_back).setOnClickListener(v -> close());
        html(view, R.id.ccpa_title, config.title, text);
        html(view, R.id.ccpa_body, config.body, text);
        html(view, R.id.ccpa_bottom, config.bottom, text);
        TextView account = html(view, R.id.ccpa_account, config.account, text);
        account.setOnClickListener(v -> {
            if (privacySettingsListener != null) privacySettingsListener.privacySettingsSignInClicked();
        });
        CompoundButton toggle = view.findViewById(R.id.ccpa_switch);
        toggle.setTextColor(text);
        // With no listener the switch starts on. It is set before the change listener below is
        // attached, so the initial state does not call privacySettingsSwitchChanged.
        toggle.setChecked(privacySettingsListener == null || !privacySettingsListener.getOptOutStatus());
        toggle.setText(toggle.isChecked() ? config.switchTextOn : config.switchTextOff);
        toggle.setOnCheckedChangeListener((b, checked) -> {
            // The label follows each change, and the listener receives the new checked value,
            // where true means not opted out.
            b.setText(checked ? config.switchTextOn : config.switchTextOff);
            if (privacySettingsListener != null) privacySettingsListener.privacySettingsSwitchChanged(checked);
        });
        // Applies the stored sign-in flag, which may have been set before the view existed.
        updateViewsOnUserSignIn(isUserSignedIn, view);
        return view;
    }

    /** The sign-in prompt shows only while signed out. */
    public void updateViewsOnUserSignIn(boolean signedIn) {
        // Stored first so that a view created later uses it too.
        isUserSignedIn = signedIn;
        if (getView() != null) updateViewsOnUserSignIn(signedIn, getView());
    }

    private void updateViewsOnUserSignIn(boolean signedIn, View root) {
        root.findViewById(R.id.ccpa_account).setVisibility(signedIn ? View.GONE : View.VISIBLE);
    }

    private void close() {
        if (backStackId >= 0) {
            // POP_BACK_STACK_INCLUSIVE also removes the entry with this id, not only the entries
            // above it.
            getParentFragmentManager().popBackStack(backStackId, androidx.fragment.app.FragmentManager.POP_BACK_STACK_INCLUSIVE);
        } else {
            dismissAllowingStateLoss();
        }
    }

    private TextView html(View root, int id, String html, int color) {
        TextView view = root.findViewById(id);
        view.setTextColor(color);
        // Null HTML is shown as empty text.
        SpannableStringBuilder text = new SpannableStringBuilder(Html.fromHtml(html == null ? "" : html));
        // Each link is replaced by a ClickableSpan over the same range, so a tap hands its URL to
        // the listener instead of opening it. Without a listener, a tap does nothing.
        for (URLSpan span : text.getSpans(0, text.length(), URLSpan.class)) {
            final String url = span.getURL();
            int start = text.getSpanStart(span), end = text.getSpanEnd(span);
            text.removeSpan(span);
            text.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    if (privacySettingsListener != null) privacySettingsListener.privacySettingsUrlClicked(url);
                }
            }, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        view.setText(text);
        // LinkMovementMethod is what makes the spans respond to taps.
        view.setMovementMethod(LinkMovementMethod.getInstance());
        return view;
    }
}
