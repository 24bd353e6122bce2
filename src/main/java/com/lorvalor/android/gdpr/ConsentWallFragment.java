/*
 * Builds the consent wall view and wires up its header font and its four buttons. The host must
 * set the four public listeners before the view is created, since onCreateView binds them only
 * once. A null listener leaves its button with no action. A font that is not named, or that cannot
 * be loaded, leaves the layout's own typeface in place.
 */
package com.lorvalor.android.gdpr;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * The EU consent wall: the app is usable only after "I agree". The host sets the click listeners;
 * arguments "header_typeface" and "button_typeface" name asset fonts for the header and buttons.
 */
public class ConsentWallFragment extends Fragment {
    public View.OnClickListener consentButtonClickListener;
    public View.OnClickListener privacyPolicyButtonClickListener;
    public View.OnClickListener termsOfServiceButtonClickListener;
    public View.OnClickListener thirdPartyPartnersButtonClickListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.gdpr_consent_wall, container, false);
        Bundle args = getArguments();
        // Fonts are loaded afresh each time the view is created; nothing is cached here.
        Typeface header = args == null ? null : font(args.getString("header_typeface"));
        Typeface button = args == null ? null : font(args.getString("button_typeface"));
        if (header != null) ((TextView) view.findViewById(R.id.gdpr_header)).setTypeface(header);
        bind(view, R.id.gdpr_consent_button, consentButtonClickListener, button);
        bind(view, R.id.gdpr_privacy_policy, privacyPolicyButtonClickListener, button);
        bind(view, R.id.gdpr_terms_of_service, termsOfServiceButtonClickListener, button);
        bind(view, R.id.gdpr_third_party_partners, thirdPartyPartnersButtonClickListener, button);
        return view;
    }

    private void bind(View root, int id, View.OnClickListener listener, Typeface typeface) {
        TextView view = root.findViewById(id);
        view.setOnClickListener(listener);
        if (typeface != null) view.setTypeface(typeface);
    }

    /**
     * Typeface.createFromAsset throws a RuntimeException for a missing or unreadable asset. It is
     * turned into null, so the caller keeps the default typeface.
     */
    private Typeface font(String asset) {
        if (asset == null) return null;
        try {
            return Typeface.createFromAsset(requireContext().getAssets(), asset);
        } catch (RuntimeException e) {
            return null;
        }
    }
}
