/*
 * Builds the settings screen and keeps it in step with stored preferences and paywall state.
 * onCreate inflates the layout, restores each preference switch from PrefUtils or ThemeHelper, and
 * routes the rows and buttons to the shared onClick dispatcher. onResume calls refreshSettings to
 * redraw the account and subscription area from PaywallService. Clicks change preferences, launch
 * other activities, open web pages in an external browser, or add the privacy settings fragment,
 * which reports back through the PrivacySettingsListener callbacks. Sign-in started from the
 * account row or from the privacy fragment uses request code 1, which onActivityResult matches;
 * the debug panel is filled by refreshSettings and written back by saveDebugSettings.
 */
package com.lorvalor.rainbow.activities;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.consent.ccpa.PrivacySettingsFragment;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.billing.AbstractStoreBillingHelper;
import com.lorvalor.android.paywall.billing.PaywallNativeSubscribeActivity;
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils;
import com.lorvalor.android.paywall.features.ccpa.IdentityPreferencesRecord;
import com.lorvalor.android.paywall.helper.WpPaywallHelper;
import com.lorvalor.android.paywall.metering.MeteringService;
import com.lorvalor.android.paywall.newdata.model.DeviceProfile;
import com.lorvalor.android.paywall.newdata.model.PaywallResult;
import com.lorvalor.android.paywall.newdata.model.WpUser;
import com.lorvalor.android.paywall.reminder.ReminderScreenFragment;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.RainbowPaywallConnector;
import com.lorvalor.rainbow.event.SubscriptionStatusChanged;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.fragments.FontSizeDialogFragment;
import com.lorvalor.rainbow.fragments.NativePaywallDialog;
import com.lorvalor.rainbow.model.LwaProfile;
import com.lorvalor.rainbow.util.ComScoreHelper;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;
import com.lorvalor.rainbow.views.selection.SelectionResetEvent;
import com.elberen.ad.module.adservice.AdService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Serves as the click listener for its own rows and as the privacy fragment's listener;
 * persistentPlayerFrame and spaceForPersistentAudioPlayer are not declared here and are inherited
 * from the superclass.
 */
public class SettingsActivity extends BaseActivity implements View.OnClickListener, PrivacySettingsFragment.PrivacySettingsListener {

    /**
     * Month, unpadded day, four-digit year, hour of day in the 1 to 24 range (k), minute and time
     * zone name; the same pattern formats the override in refreshSettings and parses it in
     * saveDebugSettings, so the shown text can be saved back unchanged.
     */
    private static final String VIEW_CREATION_DATE_OVERRIDE_FORMAT = "MM/d/yyyy k:m zzz";

    private TextView userName;
    private Button linkButton;

    private Button signInButton;
    private Button buySubButton;

    /**
     * Package-private rows whose visibility refreshSettings recomputes on each resume; the link
     * row is also hidden directly when linkButton is clicked.
     */
    LinearLayout linkAcctLayout;
    LinearLayout myAcctLayout;
    View myAccSeparator;
    View linkAccSeparator;

    LinearLayout specialOfferLayout;
    View specialOfferSeparator;

    private TextView subInfoTextView;
    private TextView expiryInfoTextView;
    /**
     * Holds the fragment most recently created by the privacy settings click, so onActivityResult
     * can pass it the new sign-in state while it is visible.
     */
    private PrivacySettingsFragment privacySettingsFragment;

    /**
     * Bottom spacer whose minimum height follows the persistent audio player, so the last rows are
     * not covered by it.
     */
    private View viewPersistentPlayerSpace;

    /**
     * Creates the activity using the info from the saved instance state and rootView
     * @param savedInstanceState The saved instance state information for the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // take the chosen style; the theme switch calls recreate(), which runs this again and
        // picks the other style.
        ThemeHelper themeHelper = new ThemeHelper(this);
        setTheme(themeHelper.nightModeEnabled ? R.style.Rainbow_Settings_Dark : R.style.Rainbow_Settings);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);


        // Tapping the version label five times shows the device ID through HiddenPanelListener.
        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        String versionName = "1.31.3";
        appVersion.setText(String.format(getString(R.string.version_number), versionName));
        appVersion.setOnClickListener(new HiddenPanelListener());

        specialOfferLayout = (LinearLayout) findViewById(R.id.specialOfferLayout);
        specialOfferLayout.setOnClickListener(this);
        Button offerDetailsButton = (Button) findViewById(R.id.offer_details_button);
        // Optional buttons are null-checked so a layout variant may leave them out; each button
        // and its surrounding row share one case in onClick.
        if (offerDetailsButton != null) {
            offerDetailsButton.setOnClickListener(this);
        }

        Button zdContactUsButton = (Button) findViewById(R.id.zd_contact_us_button);
        if (zdContactUsButton != null) {
            zdContactUsButton.setOnClickListener(this);
        }

        Button zdHelpCenterButton = (Button) findViewById(R.id.zd_help_center_button);
        if (zdHelpCenterButton != null) {
            zdHelpCenterButton.setOnClickListener(this);
        }

        Button faqButton = (Button) findViewById(R.id.faq_button);
        if (faqButton != null) {
            faqButton.setOnClickListener(this);
        }
        // These rows are not null-checked, so activity_settings must define them or findViewById
        // returns null and the call throws.
        findViewById(R.id.faqLayout).setOnClickListener(this);
        findViewById(R.id.zdContactUsLayout).setOnClickListener(this);
        findViewById(R.id.zdHelpCenterLayout).setOnClickListener(this);

        LinearLayout themeLayout = findViewById(R.id.textSizeLayout);
        if (themeLayout != null) {
            themeLayout.setOnClickListener(this);
        }

        // signInButton and buySubButton are kept as fields because refreshSettings rewrites their
        // labels, colors and clickability on every resume.
        signInButton = (Button) findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);

        myAcctLayout = (LinearLayout) findViewById(R.id.pwMyAcctLayout);
        linkAcctLayout = (LinearLayout) findViewById(R.id.pwgetLwa);

        buySubButton = (Button) findViewById(R.id.subscribeButton);
        buySubButton.setOnClickListener(this);

        // linkButton is searched for only inside linkAcctLayout, not across the whole window.
        linkButton = (Button) linkAcctLayout.findViewById(R.id.linkButton);
        linkButton.setOnClickListener(this);

        subInfoTextView = (TextView) findViewById(R.id.tvSubInfo);
        expiryInfoTextView = (TextView) findViewById(R.id.tvExpiryInfo);
        userName = (TextView) findViewById(R.id.tvUser);

        myAccSeparator = findViewById(R.id.myAccSeparator);
        linkAccSeparator = findViewById(R.id.getLWaSeparator);
        specialOfferSeparator = findViewById(R.id.specialOfferSeparator);

        // Each switch below follows one pattern: the checked state and the included or excluded
        // text style are restored before the listener is attached, so setting the initial state
        // does not fire the listener and write the preference back.
        final Switch backgroundDataSwitch = (Switch) findViewById(R.id.background_data_switch);

        if (backgroundDataSwitch != null) {
            backgroundDataSwitch.setAccessibilityDelegate(switchDelegate);
            if (PrefUtils.isBackgroundDataEnabled(this)) {
                backgroundDataSwitch.setChecked(true);
                backgroundDataSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Included_Switch);
            } else {
                backgroundDataSwitch.setChecked(false);
                backgroundDataSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Excluded_Switch);
            }

            backgroundDataSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        backgroundDataSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Included_Switch);
                    } else {
                        backgroundDataSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Excluded_Switch);
                    }

                    // The style is updated first and the preference saved last; the stored value
                    // is what the next onCreate reads to restore the switch.
                    PrefUtils.setBackgroundDataEnabled(SettingsActivity.this, isChecked);
                }
            });
        }

        final Switch selectionSwitch = (Switch) findViewById(R.id.text_selection_switch);

        if (selectionSwitch != null) {
            selectionSwitch.setAccessibilityDelegate(switchDelegate);
            if (PrefUtils.isTextSelectionEnabled(this)) {
                selectionSwitch.setChecked(true);
                selectionSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Included_Switch);
            } else {
                selectionSwitch.setChecked(false);
                selectionSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Excluded_Switch);
            }

            selectionSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Clear any current text selection before the setting changes
                    EventBus.getDefault().post(new SelectionResetEvent());

                    if (isChecked) {
                        selectionSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Included_Switch);
                    } else {
                        selectionSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Excluded_Switch);
                    }

                    PrefUtils.setTextSelectionEnabled(SettingsActivity.this, isChecked);
                }
            });
        }

        final Switch themeSwitch = (Switch) findViewById(R.id.theme_switch);
        if (themeSwitch != null) {
            themeSwitch.setAccessibilityDelegate(switchDelegate);
            // The switch mirrors the same nightModeEnabled value that chose the activity style at
            // the top of onCreate, so the two always start in agreement.
            if (themeHelper.nightModeEnabled) {
                themeSwitch.setChecked(true);
                themeSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Included_Switch);
            } else {
                themeSwitch.setChecked(false);
                themeSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Excluded_Switch);
            }

            // Saves the new mode, posts ThemeChangedEvent for other subscribers, then recreates
            // this activity so it rebuilds with the matching style; the style must be saved before
            // recreate() because onCreate reads it through a new ThemeHelper.
            themeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
                if (isChecked) {
                    themeSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Included_Switch);
                } else {
                    themeSwitch.setSwitchTextAppearance(this, R.style.Rainbow_Settings_Excluded_Switch);
                }

                themeHelper.setNightModeEnabled(this, isChecked);
                EventBus.getDefault().post(new ThemeChangedEvent());
                recreate();
            });

        }

        final Switch textToSpeechSwitch = (Switch) findViewById(R.id.text_to_speech_switch);

        if (textToSpeechSwitch != null) {
            textToSpeechSwitch.setAccessibilityDelegate(switchDelegate);
            // The switch exists only when the remote text-to-speech config is active; when
            // inactive it is hidden and no listener is attached, so the stored preference cannot
            // change from this screen.
            if (!RainbowApplication.getInstance().getConfig().getTextToSpeechConfig().getActive()) {
                textToSpeechSwitch.setVisibility(View.GONE);
            } else {
                textToSpeechSwitch.setVisibility(View.VISIBLE);
                if (PrefUtils.isTextToSpeechEnabled((this))) {
                    textToSpeechSwitch.setChecked(true);
                    textToSpeechSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Included_Switch);
                } else {
                    textToSpeechSwitch.setChecked(false);
                    textToSpeechSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Excluded_Switch);
                }

                textToSpeechSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        // The preference is written before the controller is touched; turning the
                        // switch off also calls shutdown on the text-to-speech controller, passing
                        // the application context and true.
                        PrefUtils.setTextToSpeechEnabled(SettingsActivity.this, isChecked);
                        if (isChecked) {
                            textToSpeechSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Included_Switch);
                        } else {
                            textToSpeechSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Excluded_Switch);
                            RainbowApplication.getInstance().getTextToSpeechController().shutdown(getApplicationContext(), true);
                        }
                    }
                });
            }
        }

        final Switch breakingNewsSwitch = (Switch) findViewById(R.id.breaking_news_switch);

        if (breakingNewsSwitch != null) {
            breakingNewsSwitch.setAccessibilityDelegate(switchDelegate);
            // The initial state comes from PrefUtils, but a change is handed to
            // RainbowApplication.setPush rather than written here.
            boolean isOn = PrefUtils.isBreakingNewsEnabled(this);

            breakingNewsSwitch.setChecked(isOn);
            if (isOn) {
                breakingNewsSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Included_Switch);
            } else {
                breakingNewsSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Excluded_Switch);
            }

            breakingNewsSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        breakingNewsSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Included_Switch);
                        RainbowApplication.getInstance().setPush(true);
                    } else {
                        breakingNewsSwitch.setSwitchTextAppearance(SettingsActivity.this, R.style.Rainbow_Settings_Excluded_Switch);
                        RainbowApplication.getInstance().setPush(false);
                    }
                }
            });
        }

        Button privacyPolicyButton = (Button) findViewById(R.id.privacy_button);
        if (privacyPolicyButton != null) {
            privacyPolicyButton.setOnClickListener(this);
        }
        findViewById(R.id.privacyLayout).setOnClickListener(this);

        Button privacySettingsButton = findViewById(R.id.privacy_settings_button);
        if (privacySettingsButton != null) {
            privacySettingsButton.setOnClickListener(this);
        }
        // Looked up as a plain View because this id names a layout row, not a button; it shares
        // the notice-of-collection web page case in onClick.
        View noticeButton = findViewById(R.id.noticeOfCollectionLayout);
        if (noticeButton != null) {
            noticeButton.setOnClickListener(this);
        }
        findViewById(R.id.privacySettingsLayout).setOnClickListener(this);


        Button termsOfServiceButton = (Button) findViewById(R.id.tos_button);
        if (termsOfServiceButton != null) {
            termsOfServiceButton.setOnClickListener(this);
        }
        findViewById(R.id.termServiceLayout).setOnClickListener(this);

        LinearLayout userGuideLayout = (LinearLayout) findViewById(R.id.userGuideLayout);
        if (userGuideLayout != null) {
            userGuideLayout.setOnClickListener(this);
            findViewById(R.id.users_guide_button).setOnClickListener(this);
        }

        Button homeUp = (Button) findViewById(R.id.home_up);
        homeUp.setOnClickListener(this);

        // In night mode the home button keeps its layout defaults; in day mode it gets the back
        // icon on its left and black text.
        if (!themeHelper.nightModeEnabled) {
            Drawable drawable = getResources().getDrawable(R.drawable.back_icon);

            homeUp.setCompoundDrawablesWithIntrinsicBounds(drawable, null, null, null);
            homeUp.setTextColor(getResources().getColor(R.color.pw_black));
        }

        // Boolean resources act as build-time switches: when false, the matching rows and their
        // separators are set to GONE through hideView, which ignores ids absent from the layout.
        if (!getResources().getBoolean(R.bool.faq)) {
            hideView(R.id.contactUsLayoutSeparator);
            hideView(R.id.faqLayout);
            hideView(R.id.faqLayoutSeparator);
        }
        if (!getResources().getBoolean(R.bool.zendesk)) {
            hideView(R.id.zdContactUsLayout);
            hideView(R.id.zdContactUsLayoutSeparator);
            hideView(R.id.zdHelpCenterLayout);
            hideView(R.id.zdHelpCenterLayoutSeparator);
        }

        findViewById(R.id.supportIdLayout).setOnClickListener(this);

        TextView supportIdValue = (TextView) findViewById(R.id.support_id_value);
        // The support ID row shows the unique device ID; clicking the row or the value opens a
        // share sheet with the same ID.
        supportIdValue.setText(PrefUtils.getUniqueDeviceId(this));
        supportIdValue.setOnClickListener(this);

        // persistentPlayerFrame is an inherited field assigned here; viewPersistentPlayerSpace is
        // the spacer resized by addPersistentPlayerSpaceAtBottom and
        // removePersistentPlayerSpaceFromBottom.
        persistentPlayerFrame = (FrameLayout) findViewById(R.id.persistent_player_frame);
        viewPersistentPlayerSpace = findViewById(R.id.viewPersistentPlayerSpace);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 is what both sign-in launches in this class use; after a successful login
        // the branches are tried in order: an open paywall dialog, then a visible privacy
        // fragment, then a new paywall dialog only if the user is still not premium.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            boolean userLoggedInAndSubscribed = PaywallService.getInstance().isPremiumUser();
            if (paywallBottomDialog != null && paywallBottomDialog.isVisible()) {
                if (!userLoggedInAndSubscribed) {
                    // The paywall dialog stays open for a non-premium user and only updates its
                    // text for the logged-in state; a premium user gets it dismissed unless the
                    // activity is already finishing.
                    paywallBottomDialog.updateText(PaywallService.getInstance().isWpUserLoggedIn());
                } else {
                    if (!isFinishing()) {
                        paywallBottomDialog.dismiss();
                    }
                }
            } else if (this.privacySettingsFragment != null && this.privacySettingsFragment.isVisible()) {
                    this.privacySettingsFragment.updateViewsOnUserSignIn(PaywallService.getInstance().isWpUserLoggedIn());
            } else if (!userLoggedInAndSubscribed) {
                NativePaywallDialog.PaywallType paywallType = NativePaywallDialog.PaywallType.DEFAULT;
                // The default paywall type is passed as its ordinal together with a resource id of
                // 0.
                int resId = 0;
                showPaywallDialog(resId, paywallType.ordinal());
            }
        }
    }

    /**
     * Hides a view by id and does nothing when the current layout has no such view.
     */
    private void hideView(int layoutId) {
        View layout = findViewById(layoutId);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the debug panel fields and stores them as overrides: test SKU, store IAP mode, free
     * trial days and last-opened time; it then posts SubscriptionStatusChanged with the current
     * premium status so listeners re-evaluate.
     */
    public void saveDebugSettings(View view) {
        Context applicationContext = getApplicationContext();
        TextView mDebugFreeDaysView = (TextView) findViewById(R.id.days_free_remaining);
        TextView mDebugSkuView = (TextView) findViewById(R.id.sku);
        TextView samsungIapModeView = (TextView) findViewById(R.id.samsung_iap_mode);

        if (mDebugSkuView != null && mDebugSkuView.getText() != null) {
            String skuString = mDebugSkuView.getText().toString();
            // A non-empty SKU becomes both the active subscription SKU and the only entry in the
            // valid SKU set; the login-after-IAP flag is cleared and the stored subscription is
            // cleaned so the new SKU takes effect.
            if (!TextUtils.isEmpty(skuString)) {
                PaywallService.getBillingHelper().setSubscriptionSKU(skuString);
                Set<String> skuList = new HashSet<>();
                skuList.add(skuString);
                PrefUtils.setPaywallTestSku(applicationContext, skuString, skuList);
                PrefUtils.setLoginAfterIapDialog(applicationContext, false);
        		AbstractStoreBillingHelper.setValidSubscriptionSKUs(skuList);
        		
                PaywallService.getBillingHelper().cleanSubscription();
            }
        }

        if (samsungIapModeView != null) {
            // Only the presence of the view is checked; its text is parsed straight into the
            // integer mode stored in preferences.
            int samsungIapMode = Integer.parseInt(samsungIapModeView.getText().toString());
            PrefUtils.setSamsungIapMode(samsungIapMode, applicationContext);
        }

        CharSequence remainingText = mDebugFreeDaysView.getText();
        // The previously stored override, or null when none is set, is compared below against the
        // field so unchanged input leaves the paywall state alone.
        Integer lastSetRemainingFreeDays = PrefUtils.getDebugRemainingDaysFree(applicationContext);

        // An empty field turns the debug paywall off and clears the override; when an override had
        // been set, the real free trial expiry is written back and handed to the ad service.
        if (TextUtils.isEmpty(remainingText)) {
            PrefUtils.setDebugPaywallOn(this, false);
            PrefUtils.setDebugRemainingDaysFree(applicationContext, null);
            // Set back the real value of free trial expiry
            if (lastSetRemainingFreeDays != null) {
                RainbowPaywallConnector paywallConnector = RainbowApplication.getInstance().getPaywallConnector();
                PrefUtils.setPrefFreeTrialExpiry(paywallConnector.rainbowApplication, PrefUtils.getFreeTrialExpiryDate(applicationContext));
                if (AdService.adService != null) {
                    AdService.adService.setPaywallExpirationTime(PrefUtils.getFreeTrialExpiryDate(paywallConnector.rainbowApplication));
                }
            }
        } else {

            try {
                Integer remainingDays = Integer.parseInt(remainingText.toString());
                boolean paywallOnFlagChanged = false;
                // Example: stored override 3 and field 3 leaves everything as is; field 5, or any
                // number while nothing is stored, turns the debug paywall on, stores 5 and pushes
                // the recomputed trial expiry to the ad service.
                if (lastSetRemainingFreeDays == null || (!lastSetRemainingFreeDays.equals(remainingDays))) {
                    paywallOnFlagChanged = true;
                }

                if (paywallOnFlagChanged) {
                    PrefUtils.setDebugPaywallOn(this, true);
                    PrefUtils.setDebugRemainingDaysFree(applicationContext, remainingDays);
                    // Update Free trial expiry
                    AdService.adService.setPaywallExpirationTime(PrefUtils.getFreeTrialExpiryDate(applicationContext));
                }
            } catch (NumberFormatException e) {
                Toast.makeText(applicationContext, "Error Parsing Config Value", Toast.LENGTH_LONG).show();
                Log.e(SettingsActivity.class.getSimpleName(), "Error parsing config value", e);
            }
        }

        TextView lastOpenedView = (TextView) findViewById(R.id.debugLastOpened);
        CharSequence lastOpenedDateString = lastOpenedView.getText();
        // An empty field clears the last-opened override; otherwise the text is parsed with
        // VIEW_CREATION_DATE_OVERRIDE_FORMAT into epoch milliseconds, and a parse failure shows a
        // toast and keeps the previous override.
        if (TextUtils.isEmpty(lastOpenedDateString)) {
            PrefUtils.setDebugLastOpenedOverride(applicationContext, null);
        } else {
            Long overrideTimestamp;
            SimpleDateFormat viewFormat = new SimpleDateFormat(VIEW_CREATION_DATE_OVERRIDE_FORMAT);
            try {
                Date parsedDate = viewFormat.parse(lastOpenedDateString.toString());
                overrideTimestamp = parsedDate.getTime();
                PrefUtils.setDebugLastOpenedOverride(applicationContext, overrideTimestamp);
            } catch (ParseException e) {
                Toast.makeText(applicationContext, "Unable to parse date: " + lastOpenedDateString, Toast.LENGTH_LONG).show();
            }
        }

        EventBus.getDefault().post(new SubscriptionStatusChanged(RainbowApplication.getInstance().getPaywallConnector().isPremiumUser()));
        Toast.makeText(view.getContext(), "Saved Debug Settings", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Redraws the subscription button, status texts, user label, debug panel and account rows from
     * PaywallService; onResume and logOutAndRefresh call it, so it must tolerate repeated calls.
     */
    final void refreshSettings() {
        PaywallService paywallService = PaywallService.getInstance();

        boolean userLoggedInAndSubscribed = paywallService.isPremiumUser();
        int textColor;

        // A premium user gets a dimmed, non-clickable button with the premium label; others get a
        // full-opacity, clickable button with the free label and a hidden subscription line.
        if (userLoggedInAndSubscribed) {
            buySubButton.setClickable(false);
            buySubButton.setAlpha(0.5f);

            buySubButton.setBackgroundColor(getResources().getColor(R.color.pw_settings_premium_btn_bg_color));
            buySubButton.setTextColor(getResources().getColor(R.color.pw_white));

            subInfoTextView.setVisibility(View.VISIBLE);
            expiryInfoTextView.setVisibility(View.VISIBLE);

            buySubButton.setText(getString(R.string.pw_premium_button));
        } else {
            buySubButton.setClickable(true);
            buySubButton.setAlpha(1);

            buySubButton.setBackgroundColor(getResources().getColor(R.color.pw_settings_free_btn_bg_color));
            buySubButton.setTextColor(getResources().getColor(R.color.pw_white));

            buySubButton.setText(getString(R.string.pw_free_btn_text));
            subInfoTextView.setVisibility(View.INVISIBLE);
        }

        String subscriptionType = paywallService.getSubscriptionInfo().getSubscriptionType();
        String expiryDate = paywallService.getSubscriptionInfo().getExpiryString();

        // Suspended takes priority over terminated, and either state overrides the normal expiry
        // color; the color is applied only when there is expiry text to show.
        if (paywallService.isSubscriptionSuspended()) {
            textColor = RainbowApplication.getInstance().getResources().getColor(R.color.pw_suspended_subscription_error);
        } else if (paywallService.isSubscriptionTerminated()) {
            textColor = RainbowApplication.getInstance().getResources().getColor(R.color.pw_easter_pink);
        } else {
            textColor = RainbowApplication.getInstance().getResources().getColor(R.color.pw_black_overlay);
        }

        if (!TextUtils.isEmpty(subscriptionType)) {
            // The subscription type string is rendered as HTML, so markup in it is shown as
            // styling rather than raw tags.
            subInfoTextView.setText(Html.fromHtml(subscriptionType));
        }

        if (!TextUtils.isEmpty(expiryDate)) {
            expiryInfoTextView.setText(expiryDate);
            expiryInfoTextView.setTextColor(textColor);
        }

        // With Utils.IS_AMAZON_BUILD set, a user name is taken from the device profile only when
        // that profile is an LwaProfile; otherwise it stays null.
        String amazon_userName = null;
        if (Utils.IS_AMAZON_BUILD) {
            DeviceProfile deviceProfile = PaywallService.getConnector().getDeviceProfile();
            if (deviceProfile instanceof LwaProfile) {
                LwaProfile profile = (LwaProfile) deviceProfile;
                amazon_userName = profile.userName;
            }
        }
        // Three cases in order: a logged-in paywall user gets the logout label and their user name
        // when non-empty; else a known profile name with a free trial subscription shows the
        // signed-in-as text; else the login label and the and_so_unreal string.
        if (paywallService.isWpUserLoggedIn()) {
            if (signInButton != null) {
                signInButton.setText(getString(R.string.pw_user_logout));
            }
            String actualUser = paywallService.getSubscriptionInfo().getUsernameText();
            if (!TextUtils.isEmpty(actualUser)) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(actualUser);
            }
        } else if (amazon_userName != null && (PaywallService.getConnector().getFreeTrialSub() != null)) {
            if (null != userName) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(getString(com.lorvalor.rainbow.amazon.onboarding.R.string.signed_in_as) + " " + amazon_userName);
            }
        } else {
            if (signInButton != null) {
                signInButton.setText(getString(R.string.pw_user_login));
            }
            
            if (null != userName) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(getString(R.string.and_so_unreal));
            }
        }

        Context applicationContext = getApplicationContext();
        LinearLayout debugPanel = (LinearLayout) findViewById(R.id.debug_panel);

        // The debug panel is shown only when this boolean resource is set
        boolean showDebugMenu = getResources().getBoolean(R.bool.show_debug_menu);

        if (debugPanel != null) {
            debugPanel.setVisibility(showDebugMenu ? View.VISIBLE : View.GONE);
            // Fills the debug fields from the same preferences saveDebugSettings writes, so
            // opening the screen shows what was last saved.
            if (showDebugMenu) {
                TextView mDebugSkuView = (TextView) findViewById(R.id.sku);
                TextView mDebugFreeDaysView = (TextView) findViewById(R.id.days_free_remaining);
                TextView mDebugSubscriptionIntervalView = (TextView) findViewById(R.id.subscription_interval);
                LinearLayout bundleSwitchLayout = (LinearLayout) findViewById(R.id.bundle_switch_layout);
                TextView resetToastFlagView = (TextView) findViewById(R.id.reset_toast_flag);
                Button debugForceVerify = (Button) findViewById(R.id.debug_force_verify);
                TextView samsungIapModeView = (TextView) findViewById(R.id.samsung_iap_mode);

                if (debugForceVerify != null) {
                    debugForceVerify.setOnClickListener(this);
                }

                resetToastFlagView.setOnClickListener(this);
                bundleSwitchLayout.setOnClickListener(this);

                long subscriptionUpdateInterval = PrefUtils.getLastSubscriptionNotification(applicationContext);

                mDebugSubscriptionIntervalView.setText(String.valueOf(subscriptionUpdateInterval));
                if (mDebugSkuView != null) {
                    mDebugSkuView.setText(PrefUtils.getPaywallTestSku(applicationContext));
                }

                if (samsungIapModeView != null) {
                    int samsungIapMode = PrefUtils.getSamsungIapMode(applicationContext);
                    samsungIapModeView.setText(String.valueOf(samsungIapMode));
                }


                Integer remainingDaysValue = PrefUtils.getDebugRemainingDaysFree(applicationContext);

                // A missing override shows as an empty field, which saveDebugSettings reads as
                // turning the debug paywall off.
                mDebugFreeDaysView.setText(remainingDaysValue != null ? String.valueOf(remainingDaysValue) :  "");

                TextView debugLastOpenedView = (TextView) findViewById(R.id.debugLastOpened);
                Long overrideDateTime = PrefUtils.getDebugLastOpenedOverride(applicationContext);
                if (overrideDateTime != null) {
                    SimpleDateFormat viewFormat = new SimpleDateFormat(VIEW_CREATION_DATE_OVERRIDE_FORMAT);
                    debugLastOpenedView.setText(viewFormat.format(new Date(overrideDateTime)));
                } else {
                    debugLastOpenedView.setText("");
                }

                Button purchaseFtSubButton = (Button) findViewById(R.id.bt_purchase_ft_sub);

                if (purchaseFtSubButton != null) {
                    purchaseFtSubButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Assigns the shared static SKU field before opening the native
                            // subscribe screen, so the value stays in place for the rest of the
                            // process, not just this launch.
                            AbstractStoreBillingHelper.SKU_SUBSCRIPTION = "m6-r";
                            startActivity(new Intent(SettingsActivity.this, PaywallNativeSubscribeActivity.class));
                        }
                    });
                }
            }
        }

        boolean amzUserLoggedIn = PaywallService.getInstance().isSubActive();
        boolean isAmzSubActive = amzUserLoggedIn;

        boolean isFreeUser = RainbowApplication.getInstance().getPaywallConnector().expiredFreeTrial();
        boolean isUserSubscribed = !isFreeUser && PaywallService.getInstance().isPremiumUser();

        // With Utils.IS_AMAZON_BUILD set, the account row and its separator hide while a
        // subscription is active; in other builds they always show, and in both cases the link and
        // special offer rows stay hidden.
        if (Utils.IS_AMAZON_BUILD) {
            myAcctLayout.setVisibility(isAmzSubActive ? View.GONE : View.VISIBLE);
            myAccSeparator.setVisibility(isAmzSubActive ? View.GONE : View.VISIBLE);
            linkAcctLayout.setVisibility(View.GONE);
            linkAccSeparator.setVisibility(View.GONE);
            specialOfferLayout.setVisibility(View.GONE);
            specialOfferSeparator.setVisibility(View.GONE);

        } else {
            myAcctLayout.setVisibility(View.VISIBLE);
            myAccSeparator.setVisibility(View.VISIBLE);
            linkAcctLayout.setVisibility(View.GONE);
            linkAccSeparator.setVisibility(View.GONE);
            specialOfferLayout.setVisibility(View.GONE);
            specialOfferSeparator.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on each resume means returns from login, subscribe or bundle switch screens
        // show current account state without a manual reload.
        refreshSettings();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Runs after resume completes so the reminder screen is added only when the base class
        // preconditions pass.
        if (checkReminderScreenPreConditions()) {
            showReminderScreen(ReminderScreenFragment.ReminderType.IAP_REGISTRATION_ASK, true);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Forcibly reset the carousel
     *
     * @param view The button view tickled
     */
    public void forceCarouselUpdate(View view) {
        Context applicationContext = view.getContext();
        PrefUtils.setNextCarouselUpdateTime(applicationContext, -1);
        PrefUtils.setNextCarouselDownloadTime(applicationContext, -1);

        removeCachedCarouselIcon(view);
        Toast.makeText(applicationContext, "Carousel Timers and Image Reset", Toast.LENGTH_LONG).show();
        final AlarmManager manager = (AlarmManager) applicationContext.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(applicationContext, PostInstallService.class);
        intent.putExtra("ignoreUpdateLimitReached", true);
        final PendingIntent pendingIntent = PendingIntent.getService(applicationContext, 0, intent, 0);
        // RTC_WAKEUP fires on wall-clock time and can wake the device; 300000 ms is five minutes
        // after the click.
        manager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 300000L, pendingIntent);
    }

    /**
     * Rolls the modification date of the cached carousel image back by three days.
     *
     * @param view The button view tickled
     */
    public void rollbackCachedCarouselIcon(View view) {
        // Sets the file's modification time to three days before now, not three days before its
        // current time; nothing happens when the image file does not exist.
        Calendar calendar = Calendar.getInstance();
        File carouselDirectory = view.getContext().getFilesDir();
        File carouselImageFile = new File(carouselDirectory, "images/carouselImage.png");
        if (carouselImageFile.exists()) {
            calendar.add(Calendar.DATE, -3);
            carouselImageFile.setLastModified(calendar.getTimeInMillis());
        }
    }

    /**
     * Remove the cached carousel image
     *
     * @param view The button view tickled
     */
    public void removeCachedCarouselIcon(View view) {
        // Deletes the cached carousel image under the app files directory if it exists;
        // forceCarouselUpdate also calls this.
        File carouselDirectory = view.getContext().getFilesDir();
        File carouselImageFile = new File(carouselDirectory, "images/carouselImage.png");
        if (carouselImageFile.exists()) {
            carouselImageFile.delete();
        }
    }

    @Override
    public void onClick(View v) {
        // One dispatcher for every view registered in onCreate and refreshSettings; a button and
        // its enclosing row usually map to the same case.
        int id = v.getId();

        switch (id) {
            // Hides the link row and its separator, writes a remote log entry, and records the
            // tracking event only when the active connector is a RainbowPaywallConnector.
            case R.id.linkButton:
                linkAcctLayout.setVisibility(View.GONE);
                linkAccSeparator.setVisibility(View.GONE);
                RemoteLog.d(SettingsActivity.class.getSimpleName(), "Fetch LWA from settings", this, "paywall_debug");
                if (PaywallService.getConnector() instanceof RainbowPaywallConnector) {
                    Measurement.trackAmazonFTLoginPromoSignUpClick(this, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.SETTINGS_LINK_BUTTON);
                }
                break;
            case R.id.pwMyAcctLayout:
            case R.id.signInButton:
                Measurement.trackLoginOrRegister(null, "1:00", String.valueOf(
                        RainbowApplication.getInstance().getPaywallConnector().expDateVariance()
                ), "settings subscribe");
                // A logged-in user is asked to confirm logout; the message is the confirm string,
                // then " as " plus the user ID when it is non-empty, then "?", so a missing ID
                // gives just the string and "?".
                WpUser wpUser = PaywallService.getLoggedInUser();
                if (wpUser != null) {
                    String promptMessage = getString(R.string.pw_confirm_user_logout);
                    String userId = wpUser.getUserId();
                    if (!TextUtils.isEmpty(userId)) {
                        promptMessage = promptMessage + " as " + userId;
                    }
                    promptMessage = promptMessage + "?";

                    AlertDialog.Builder autoFinishBuilder = new AlertDialog.Builder(this);
                    autoFinishBuilder.setMessage(promptMessage);
                    // The dialog cannot be dismissed by tapping outside; only OK, which runs
                    // logOutAndRefresh, or Cancel closes it.
                    autoFinishBuilder.setCancelable(false);
                    autoFinishBuilder.setPositiveButton(getString(R.string.pw_ok),new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog,int which) {
                            logOutAndRefresh();
                        }
                    });
                    autoFinishBuilder.setNegativeButton(getString(R.string.pw_cancel), null);

                    AlertDialog alertDialog = autoFinishBuilder.create();

                    // Skips showing once the activity is finishing, when the dialog could no
                    // longer attach to a live window.
                    if (!isFinishing()) {
                        alertDialog.show();
                    }
                } else {
                    Intent loginIntent = new Intent(this, PaywallLoginActivity.class);
                    // With no logged-in user the login screen opens with request code 1, which
                    // onActivityResult handles.
                    startActivityForResult(loginIntent, 1);
                }
                break;
            case R.id.bundle_switch_layout:
                Intent bundleSwitchIntent = new Intent(this, BundleSwitchActivity.class);
                startActivity(bundleSwitchIntent);
                break;
            case R.id.reset_toast_flag:
                PrefUtils.setPrefNativeToastFlag(this, false);
                Toast.makeText(this, "Toast Flag is reset", Toast.LENGTH_SHORT).show();
                break;

            case R.id.debug_force_verify:
                // Runs the verification off the main thread, forcing it with true; the result is
                // reported only as a toast.
                new VerifyDeviceSubscriptionTask().execute(true);
                break;
            case R.id.specialOfferLayout:
            case R.id.offer_details_button:
                Intent offerIntent = new Intent(this, SplashScreenActivity.class);
                // Reopens the splash screen with this extra set to true instead of showing the
                // offer here.
                offerIntent.putExtra("force_show_cover_letter_no_anim", true);
                startActivity(offerIntent);
                break;

            case R.id.subscribeButton:
                // Both tracking calls get the same expiry variance value as a string before the
                // connector starts the subscribe flow with the application context.
                long vertical = RainbowApplication.getInstance().getPaywallConnector().expDateVariance();
                Measurement.trackCreatePayment(null, "1:00", String.valueOf(vertical), "settings subscribe");
                Measurement.trackAddToCart(null, "1:00", String.valueOf(vertical), "settings subscribe");

                RainbowApplication.getInstance().getPaywallConnector().subscribe(getApplicationContext());

                break;
            case R.id.home_up:
                finish();
                break;
            case R.id.privacy_button:
            case R.id.privacyLayout:
            case R.id.tos_button:
            case R.id.termServiceLayout:
            case R.id.faq_button:
            case R.id.faqLayout:
            case R.id.zd_contact_us_button:
            case R.id.zdContactUsLayout:
            case R.id.zd_help_center_button:
            case R.id.zdHelpCenterLayout:
            case R.id.noticeOfCollectionLayout:
                Intent intent = new Intent(this, SimpleWebViewActivity.class);
                String url = null;

                // Picks the page address for the clicked row; each id in the enclosing case group
                // has a branch, so url is set before use.
                switch (v.getId()) {
                    case R.id.zd_contact_us_button:
                    case R.id.zdContactUsLayout:
                        url = getString(R.string.help);
                        break;
                    case R.id.zd_help_center_button:
                    case R.id.zdHelpCenterLayout:
                        url = getString(R.string.zendesk_faq_base_url);
                        break;
                    case R.id.faq_button:
                    case R.id.faqLayout:
                        url = RainbowApplication.getInstance().getConfig().getFaqURL();
                        break;
                    case R.id.privacy_button:
                    case R.id.privacyLayout:
                        url = RainbowApplication.getInstance().getConfig().getPrivacyPolicyURL();
                        break;
                    case R.id.noticeOfCollectionLayout:
                        url = RainbowApplication.getInstance().getConfig().getNoticeOfCollectionUrl();
                        break;
                    case R.id.tos_button:
                    case R.id.termServiceLayout:
                        url = RainbowApplication.getInstance().getConfig().getTermsOfServiceURL();
                }

                // On API level 14 and above, a fixed web address is resolved only to learn which
                // app is the default handler for web links; that package is then pinned on the
                // intent so the real url opens directly in it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                    Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
                    ResolveInfo resolveInfo = getPackageManager().resolveActivity(openBrowser, PackageManager.MATCH_DEFAULT_ONLY);
                    if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                        try {
                            String packageName = resolveInfo.activityInfo.packageName;
                            openBrowser.setPackage(packageName);
                            openBrowser.setData(Uri.parse(url));
                            openBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(openBrowser);
                            return;
                        } catch (ActivityNotFoundException e) {
                            // A failed launch is logged and falls through to a plain view intent
                            // with no package, letting the system choose the handler.
                            RemoteLog.e("openExternalBrowser: " + "No activity found to open the url: " + url, this);
                        }
                    }
                    Intent fallbackBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    fallbackBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(fallbackBrowser);
                }
                break;
            case R.id.supportIdLayout:
            case R.id.support_id_value:
                // Shares the device ID through the app's share helper with a "Support ID" title.
                Utils.share(this, PrefUtils.getUniqueDeviceId(this), "Support ID", "", null, false, null);
                break;
            case R.id.textSizeLayout:
                FontSizeDialogFragment fontSizeDialog = new FontSizeDialogFragment();
                // The tag lets the fragment manager find the font size dialog by name.
                fontSizeDialog.show(getSupportFragmentManager(), "font-size-dialog");
                break;
            case R.id.privacySettingsLayout:
            case R.id.privacy_settings_button:
                // A new fragment is built from the privacy settings config on each click; the
                // field keeps it for onActivityResult.
                this.privacySettingsFragment = PrivacySettingsFragment.newInstance(RainbowApplication.getInstance().getConfig().getPrivacySettingsConfig());

                if (!isFinishing()) {
                    if (!this.privacySettingsFragment.isVisible()) {
                        (this.privacySettingsFragment).setCancelable(false);
                        boolean nightMode = new ThemeHelper(this).nightModeEnabled;
                        boolean isLoggedIn = PaywallService.getInstance().isWpUserLoggedIn();
                        PrivacySettingsFragment fragment = this.privacySettingsFragment;
                        FragmentManager fragmentManager = getSupportFragmentManager();
                        // The listener is set directly so the fragment's callbacks reach this
                        // activity's privacySettings methods.
                        fragment.privacySettingsListener = this;
                        FragmentTransaction transaction = fragmentManager.beginTransaction();
                        transaction.setCustomAnimations(R.anim.privacy_slide_in, R.anim.slide_out_right);
                        // Adding over android.R.id.content with a back stack entry lets Back
                        // remove the fragment; commitAllowingStateLoss schedules the transaction,
                        // so the flags set on the next lines are in place before it runs.
                        fragment.backStackId = transaction.add(android.R.id.content, fragment)
                                .addToBackStack("privacy-settings").commitAllowingStateLoss();
                        fragment.showToolbar = true;
                        fragment.isNightMode = nightMode;
                        fragment.isUserSignedIn = isLoggedIn;
                    }
                }
                break;
            case R.id.userGuideLayout:
            case R.id.users_guide_button:
                // Opens the main activity with the user guide flag set and finishes this screen,
                // so Back from the guide does not return here.
                Class type = Utils.getMainActivityClass(this);
                Intent mainActivity = new Intent(this, type);
                mainActivity.putExtra(BaseMainActivity.userGuideParam, true);
                startActivity(mainActivity);
                finish();
                break;
        }
    }

    /**
     * Called when we have a persistent audio player and need to make space at the bottom
     * of the screen so content is not obscured by the player view.
     */
    @Override
    protected final void addPersistentPlayerSpaceAtBottom() {
        super.addPersistentPlayerSpaceAtBottom();

        // Only a positive amount of player space resizes the spacer; zero or less leaves its
        // height unchanged.
        if (spaceForPersistentAudioPlayer > 0) {
            viewPersistentPlayerSpace.setMinimumHeight(spaceForPersistentAudioPlayer);
        }
    }

    /**
     * Called when space at the bottom of the screen is not needed for persistent audio player view anymore.
     */
    @Override
    protected final void removePersistentPlayerSpaceFromBottom() {
        super.removePersistentPlayerSpaceFromBottom();

        // Height returns to 0 so the spacer takes no room once the player is gone.
        viewPersistentPlayerSpace.setMinimumHeight(0);
    }

    @Override
    public final void privacySettingsUrlClicked(String url) {
        Intent intent = new Intent(this, SimpleWebViewActivity.class);
        // Uses the same default-browser lookup as onClick; without a resolved package it shows a
        // toast and logs the url instead of trying a fallback intent.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            Intent openBrowser = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.google.com"));
            ResolveInfo resolveInfo = getPackageManager().resolveActivity(openBrowser, PackageManager.MATCH_DEFAULT_ONLY);
            if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
                String packageName = resolveInfo.activityInfo.packageName;
                openBrowser.setPackage(packageName);
                openBrowser.setData(Uri.parse(url));
                openBrowser.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(openBrowser);
                return;
            }

            Toast.makeText(getApplicationContext(), "No  browser detected", Toast.LENGTH_SHORT).show();
            RemoteLog.e("openExternalBrowser: " + "No activity found to open the url: " + url, this);
        }
    }

    @Override
    public final void privacySettingsSwitchChanged(boolean value) {
        // value true means ad tracking is allowed: opted-out is stored as false and adsOptOut as
        // "N"; value false stores opted-out true and "Y".
        CCPAUtils.setHasUserOptedOutCCPAAdsTracking(this, !value);
        new ComScoreHelper().updateConsent(!value);
        IdentityPreferencesRecord identityPreferencesRecord = WpPaywallHelper.getIdentityPreferences();
        identityPreferencesRecord.adsOptOut = value ? "N" : "Y";
        // The record is marked as explicitly noticed, unsynchronized and stamped with the switch
        // time before it is stored and a save is attempted; the paywall service decides whether to
        // send it now.
        identityPreferencesRecord.explicitNotice = "Y";
        identityPreferencesRecord.dataSynchronized = "N";
        identityPreferencesRecord.switchTimestamp = System.currentTimeMillis();
        WpPaywallHelper.setIdentityPreferences(identityPreferencesRecord);
        PaywallService.getInstance().makeSaveIdentityPreferencesCallIfConditionsAreMet();
    }

    @Override
    public final boolean getOptOutStatus() {
        // Reports the stored opt-out flag so the fragment can show the switch in its current
        // state.
        return CCPAUtils.isCCPAOptedOut();
    }

    @Override
    public final void privacySettingsSignInClicked() {
        Intent loginIntent = new Intent(this, PaywallLoginActivity.class);
        // Uses request code 1 so onActivityResult can update the visible privacy fragment after
        // sign-in.
        startActivityForResult(loginIntent, 1);
    }

    private void logOutAndRefresh() {
        // Premium status is read before and after logout; refreshSettings runs between them so the
        // screen shows the logged-out state.
        boolean beforeLogout = RainbowApplication.getInstance().getPaywallConnector().isPremiumUser();
        PaywallService.getInstance().logOutCurrentUser();

        SettingsActivity.this.refreshSettings();
        PaywallService.getConnector()
                .logW(SettingsActivity.class.getSimpleName(), "logout settings");
        boolean afterLogout = RainbowApplication.getInstance().getPaywallConnector().isPremiumUser();
        // Only a real change in premium status updates the meter value with the current article
        // count and notifies the connector, so logging out a non-premium user sends no status
        // change.
        if (beforeLogout != afterLogout) {
            PaywallService.getOmniture().setMeterValue(
                    MeteringService.getCurrentArticleCount() + "");
            RainbowApplication.getInstance().getPaywallConnector().onSubscriptionStatusChanged(afterLogout);

        }
    }

    /**
     * Static, so the task holds no reference to the activity; toasts use the application instance
     * and still work if the screen has closed.
     */
    static final class VerifyDeviceSubscriptionTask extends AsyncTask<Boolean, Void, PaywallResult> {

        @Override
        protected PaywallResult doInBackground(Boolean... params) {
            Boolean force = params[0];
            return PaywallService.getInstance().verifyDeviceSubscription(force);
        }

        @Override
        protected void onPostExecute(PaywallResult paywallResult) {
            // A null result shows nothing; otherwise success or failure picks which toast appears.
            if (paywallResult != null) {
                if (paywallResult.isSuccess()) {
                    Toast.makeText(RainbowApplication.getInstance(), RainbowApplication.getInstance().getResources().getString(com.lorvalor.rainbow.amazon.onboarding.R.string.pw_success), Toast.LENGTH_LONG).show();
                } else {
                    Toast.makeText(RainbowApplication.getInstance(), RainbowApplication.getInstance().getResources().getString(com.lorvalor.rainbow.amazon.onboarding.R.string.pw_verify_device_error), Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Shows the device's unique ID in a dialog after five clicks on the version label.
     */
    public final class HiddenPanelListener implements View.OnClickListener {
        /**
         * The count lives in this listener instance, so recreating the activity, such as after a
         * theme change, starts it over at zero.
         */
        private int clickCounter = 0;

        @Override
        public void onClick(View view) {
            this.clickCounter++;
            // The counter resets at five, so clicks five, ten, fifteen and so on each open the
            // dialog with the device ID.
            if (this.clickCounter == 5) {
                this.clickCounter = 0;
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(SettingsActivity.this);
                alertDialog.setTitle("UUID").setMessage(PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance()))
                        .show();
            }
        }
    }

    /**
     * One static delegate serves all switches; when a switch builds an accessibility event it sets
     * the content description from the switch text and its selected or not-selected string.
     */
    private static final View.AccessibilityDelegate switchDelegate = new View.AccessibilityDelegate() {
        @Override
        public void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(host, event);

            if (host instanceof Switch) {
                Switch switchCompat = (Switch) host;

                // Switches without text keep whatever content description they already have.
                if (!TextUtils.isEmpty(switchCompat.getText())) {
                    int contentDesc = switchCompat.isChecked() ? R.string.content_selected : R.string.content_not_selected;
                    String contentDescription = host.getResources().
                            getString(R.string.content_description, switchCompat.getText(),
                                    host.getResources().getString(contentDesc));

                    host.setContentDescription(contentDescription);
                }
            }
        }
    };
}
