/*
 * Builds the settings screen: onCreate wires most rows and buttons to one id-keyed onClick and
 * fills static text once, while refreshSettings rebuilds the subscription, expiry and account rows
 * from PaywallService on each resume and after a logout. The sign-in row and the privacy fragment
 * both start PaywallLoginActivity with request code 1, and onActivityResult uses that code to
 * update whichever paywall or privacy view is showing. The version label has its own five-tap
 * listener that reveals the device id. Carousel timers, the cached carousel image and a native
 * toast flag can also be reset from here.
 */
package com.lorvalor.rainbow.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvalor.android.commons.logger.RemoteLog;
import com.lorvalor.android.consent.ccpa.PrivacySettingsFragment;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.features.ccpa.CCPAUtils;
import com.lorvalor.android.paywall.metering.MeteringService;
import com.lorvalor.android.paywall.newdata.model.DeviceProfile;
import com.lorvalor.android.paywall.newdata.model.WpUser;
import com.lorvalor.android.paywall.reminder.ReminderScreenFragment;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.RainbowPaywallConnector;
import com.lorvalor.rainbow.fragments.NativePaywallDialog;
import com.lorvalor.rainbow.model.LwaProfile;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import java.io.File;

/**
 * Implements PrivacySettingsListener so a PrivacySettingsFragment can send URL clicks, sign-in
 * requests and opt-out lookups back to this activity.
 */
public class SettingsActivity2 extends BaseActivity implements View.OnClickListener, PrivacySettingsFragment.PrivacySettingsListener {

    /**
     * Looked up once in onCreate and rewritten by refreshSettings; onCreate calls methods on most
     * of them without null checks, so the layout must contain these ids.
     */
    private Button buySubButton;
    private TextView subInfoTextView;
    private TextView expiryInfoTextView;
    private TextView userName;
    private Button linkButton;
    private Button signInButton;

    /**
     * The account row, the link row and their separators are hidden or shown in pairs by
     * refreshSettings and the link button handler.
     */
    View myAccSeparator;
    View linkAccSeparator;
    View specialOfferSeparator;
    LinearLayout myAcctLayout;
    LinearLayout linkAcctLayout;
    LinearLayout specialOfferLayout;

    /**
     * onActivityResult acts on it only when it is non-null and visible.
     */
    private PrivacySettingsFragment privacySettingsFragment;
    /**
     * Bottom spacer whose minimum height follows the persistent audio player: the player's height
     * when added, 0 when removed.
     */
    private View viewPersistentPlayerSpace;

    /**
     * Static and field-free, so one instance can serve any Switch: on each accessibility event it
     * rebuilds the content description from a format resource, filling in the switch label and a
     * checked or unchecked status string.
     */
    private static final View.AccessibilityDelegate switchDelegate = new View.AccessibilityDelegate() {
        @Override
        public final void onInitializeAccessibilityEvent(View host, AccessibilityEvent event) {
            super.onInitializeAccessibilityEvent(host, event);

            if (host instanceof Switch) {
                Switch switchView = ((Switch) host);
                // A switch without label text keeps whatever description it already had.
                if (!TextUtils.isEmpty(switchView.getText())) {
                    int status = (switchView.isChecked()) ? 2131820705 : 2131820715;
                    host.setContentDescription(host.getResources().getString(2131821065, switchView.getText(), host.getResources().getString(status)));
                }
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        ThemeHelper themeHelper = new ThemeHelper(this);
        // The theme has to be applied before super.onCreate and setContentView, otherwise the
        // inflated views would not get the day or night styles.
        setTheme(themeHelper.nightModeEnabled ? 2131886581 : 2131886582);
        super.onCreate(savedInstanceState);
        setContentView(2131492914);
        TextView appVersion = (TextView) findViewById(R.id.appVersion);
        String appVersionStr = getString(2131821016);
        String versionName = String.format(appVersionStr, "1.31.3");
        appVersion.setText(versionName);
        // Taps on the version label go to the five-tap counter, not to the shared onClick.
        appVersion.setOnClickListener(new HiddenPanelListener());

        specialOfferLayout = (LinearLayout) this.findViewById(R.id.specialOfferLayout);
        specialOfferLayout.setOnClickListener(this);

        Button detailsButton = (Button) findViewById(R.id.offer_details_button);
        // These buttons may be absent from the inflated layout, so each is null-checked before a
        // listener is attached; the rows below are not checked.
        if (detailsButton != null) {
            detailsButton.setOnClickListener(this);
        }
        Button contactButton = (Button) findViewById(R.id.zd_contact_us_button);
        if (contactButton != null) {
            contactButton.setOnClickListener(this);
        }
        Button faqButton = (Button) findViewById(R.id.faq_button);
        if (faqButton != null) {
            faqButton.setOnClickListener(this);
        }

        findViewById(R.id.faqLayout).setOnClickListener(this);
        findViewById(R.id.zdContactUsLayout).setOnClickListener(this);


        LinearLayout textSizeLayout = (LinearLayout) this.findViewById(R.id.textSizeLayout);
        if (textSizeLayout != null) {
            textSizeLayout.setOnClickListener(this);
        }

        signInButton = (Button) this.findViewById(R.id.signInButton);
        signInButton.setOnClickListener(this);

        myAcctLayout = (LinearLayout) this.findViewById(R.id.pwMyAcctLayout);

        linkAcctLayout = (LinearLayout) this.findViewById(R.id.pwgetLwa);

        buySubButton = (Button) findViewById(R.id.subscribeButton);
        buySubButton.setOnClickListener(this);

        // linkButton is searched inside linkAcctLayout, so the pwgetLwa row must exist and contain
        // it.
        linkButton = (Button) linkAcctLayout.findViewById(R.id.linkButton);
        linkButton.setOnClickListener(this);

        subInfoTextView = (TextView) findViewById(R.id.tvSubInfo);
        expiryInfoTextView = (TextView) findViewById(R.id.tvExpiryInfo);
        userName = (TextView) findViewById(R.id.tvUser);

        myAccSeparator = this.findViewById(R.id.myAccSeparator);
        linkAccSeparator = this.findViewById(R.id.getLWaSeparator);
        specialOfferSeparator = this.findViewById(R.id.specialOfferSeparator);

        Button aboutButton = (Button) this.findViewById(R.id.home_up);
        aboutButton.setOnClickListener(this);

        // In day mode the up button gets an arrow drawable and a text color; night mode keeps the
        // layout's defaults.
        if (!themeHelper.nightModeEnabled) {
            Drawable arrowDrawable = getResources().getDrawable(2131230825);
            aboutButton.setCompoundDrawablesWithIntrinsicBounds(arrowDrawable, null, null, null);
            aboutButton.setTextColor(getResources().getColor(2131099734));
        }

        // A boolean resource can remove the contact-us row and its separator entirely.
        if (!getResources().getBoolean(2131034121)) {
            hideView(R.id.zdContactUsLayout);
            hideView(R.id.zdContactUsLayoutSeparator);
        }

        findViewById(R.id.supportIdLayout).setOnClickListener(this);
        final TextView supportIdTv = (TextView) findViewById(R.id.support_id_value);
        // The same device id shown here is shared on tap and shown by the hidden panel.
        supportIdTv.setText(PrefUtils.getUniqueDeviceId(this));
        supportIdTv.setOnClickListener(this);

        // Assigns the inherited persistentPlayerFrame field; the spacer below is what the player
        // space overrides resize.
        persistentPlayerFrame = (FrameLayout) findViewById(R.id.persistent_player_frame);
        viewPersistentPlayerSpace = findViewById(R.id.viewPersistentPlayerSpace);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            boolean isPremiumUser = !PaywallService.getInstance().isPremiumUser();

            // A visible paywall bottom dialog is checked first, then a visible privacy fragment,
            // and only when neither is showing can the paywall dialog be opened.
            if (paywallBottomDialog != null && paywallBottomDialog.isVisible()) {
                if (isPremiumUser) {
                    boolean userLoggedIn = PaywallService.getInstance().isWpUserLoggedIn();
                    paywallBottomDialog.updateText(userLoggedIn);
                } else if (!isFinishing()) {
                    paywallBottomDialog.dismiss();
                }
            } else if (privacySettingsFragment != null && privacySettingsFragment.isVisible()) {
                boolean userLoggedIn = PaywallService.getInstance().isWpUserLoggedIn();
                privacySettingsFragment.updateViewsOnUserSignIn(userLoggedIn);
            } else if (isPremiumUser) {
                showPaywallDialog(0, NativePaywallDialog.PaywallType.DEFAULT.ordinal());
            }
        }
    }


    /**
     * Uses GONE so the view takes no layout space; an id missing from the current layout is
     * ignored.
     */
    private void hideView(int resId) {
        View element = findViewById(resId);
        if (element != null) {
            element.setVisibility(View.GONE);
        }
    }

    /**
     * Sets view state only and adds no listeners, so it can run on every onResume and again after
     * a logout without piling up handlers.
     */
    private void refreshSettings() {
        PaywallService paywallService = PaywallService.getInstance();
        boolean isPremiumUser = paywallService.isPremiumUser();

        if (isPremiumUser) {
            // setClickable(false) stops taps from reaching the onClick listener without removing
            // it; the else branch turns taps back on.
            buySubButton.setClickable(false);
            buySubButton.setAlpha(0.5f);
            buySubButton.setBackgroundColor(getResources().getColor(2131100027));
            buySubButton.setTextColor(getResources().getColor(2131100065));
            // The info and expiry rows are only ever made visible by this method, never hidden, so
            // once shown they stay visible for the life of the activity.
            subInfoTextView.setVisibility(View.VISIBLE);
            expiryInfoTextView.setVisibility(View.VISIBLE);
            buySubButton.setText(getString(2131820587));
        } else {
            buySubButton.setClickable(true);
            buySubButton.setAlpha(1.0f);
            buySubButton.setBackgroundColor(getResources().getColor(2131100028));
            buySubButton.setTextColor(getResources().getColor(2131100065));
            buySubButton.setText(getString(2131821057));
        }

        String subInfo = paywallService.getSubscriptionInfo().getSubscriptionType();
        String expiry = paywallService.getSubscriptionInfo().getExpiryString();
        int expColor;

        // Suspended takes precedence over terminated when choosing the expiry color; any other
        // state gets the default color.
        if (PaywallService.getInstance().isSubscriptionSuspended()) {
            expColor = RainbowApplication.getInstance().getResources().getColor(2131100067);
        } else if (PaywallService.getInstance().isSubscriptionTerminated()) {
            expColor = RainbowApplication.getInstance().getResources().getColor(2131099996);
        } else {
            expColor = RainbowApplication.getInstance().getResources().getColor(2131099736);
        }

        // Empty values leave the previous text in place instead of clearing it. The subscription
        // type may contain HTML, so it goes through Html.fromHtml.
        if (!TextUtils.isEmpty(subInfo)) {
            subInfoTextView.setText(Html.fromHtml(subInfo));
        }
        if (!TextUtils.isEmpty(expiry)) {
            expiryInfoTextView.setText(expiry);
            expiryInfoTextView.setTextColor(expColor);
        }

        String amazonUserName = null;
        // A device-profile user name is only read when IS_AMAZON_BUILD is set and the connector's
        // profile is an LwaProfile; otherwise it stays null.
        if (Utils.IS_AMAZON_BUILD) {
            DeviceProfile deviceProfile = PaywallService.getConnector().getDeviceProfile();
            if (deviceProfile instanceof LwaProfile) {
                amazonUserName = ((LwaProfile) deviceProfile).userName;
            }
        }

        // Three cases: a logged-in paywall user gets one sign-in button label and their username
        // text, a device-profile user with a free-trial subscription gets "signed in as" plus the
        // name, and anyone else gets the other button label and a default prompt. The middle case
        // leaves the button text unchanged.
        if (paywallService.isWpUserLoggedIn()) {
            if (signInButton != null) {
                signInButton.setText(getString(2131820837));
            }
            String usernameText = paywallService.getSubscriptionInfo().getUsernameText();
            if (!TextUtils.isEmpty(usernameText)) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(usernameText);
            }
        } else if (amazonUserName != null && PaywallService.getConnector().getFreeTrialSub() != null) {
            if (userName != null) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(getString(com.lorvalor.rainbow.amazon.onboarding.R.string.signed_in_as) + " " + amazonUserName);
            }
        } else {
            if (signInButton != null) {
                signInButton.setText(getString(2131820820));
            }
            if (userName != null) {
                userName.setVisibility(View.VISIBLE);
                userName.setText(getString(2131821033));
            }
        }

        boolean showAccoutInfo = paywallService.isSubActive();
        boolean isExpired = RainbowApplication.getInstance().getPaywallConnector().expiredFreeTrial();
        if (!isExpired) {
            paywallService.isPremiumUser();
        }


        if (Utils.IS_AMAZON_BUILD) {
            // With IS_AMAZON_BUILD the account row is hidden while a subscription is active and
            // shown otherwise, and the link row is always hidden. Other builds always show the
            // account row and leave the link row as the layout set it.
            myAcctLayout.setVisibility(showAccoutInfo ? View.GONE : View.VISIBLE);
            myAccSeparator.setVisibility(showAccoutInfo ? View.GONE : View.VISIBLE);

            //we don't support linking from settings now
            linkAcctLayout.setVisibility(View.GONE);
            linkAccSeparator.setVisibility(View.GONE);
        } else {
            myAcctLayout.setVisibility(View.VISIBLE);
            myAccSeparator.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshing on every resume picks up sign-in, logout or purchase changes made on other
        // screens while this one was in the background.
        refreshSettings();
    }

    @Override
    public void onPostResume() {
        super.onPostResume();
        // Runs after onResume has completed, and shows the registration reminder only when the
        // base class preconditions pass.
        if (checkReminderScreenPreConditions()) {
            ReminderScreenFragment.ReminderType toDisplay = ReminderScreenFragment.ReminderType.IAP_REGISTRATION_ASK;
            showReminderScreen(toDisplay, true);
        }
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Takes a View, matching the signature of a layout onClick handler. Both carousel times are
     * set to -1, the cached image is deleted, and PostInstallService is scheduled 1000 * 60 * 5 =
     * 300000 ms later with ignoreUpdateLimitReached set.
     */
    public void forceCarouselUpdate(View view) {
        Context context = view.getContext();

        PrefUtils.setNextCarouselUpdateTime(context, -1);
        PrefUtils.setNextCarouselDownloadTime(context, -1);
        removeCachedCarouselIcon(view);

        Toast.makeText(context, "Carousel Timers and Image Reset", Toast.LENGTH_LONG).show();

        //Update Carousel after 5 minutes
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        Intent i = new Intent(context, PostInstallService.class);
        i.putExtra("ignoreUpdateLimitReached", true);
        // The request code and flags are fixed at 0, so repeat calls produce an equal
        // PendingIntent, and AlarmManager.set replaces the earlier alarm rather than adding a
        // second one.
        PendingIntent pi = PendingIntent.getService(context, 0, i, 0);
        // RTC_WAKEUP counts in wall-clock time and wakes the device when the alarm fires.
        am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + (1000 * 60 * 5), pi);
    }

    /**
     * Removes images/carouselImage.png under the app's internal files directory when it exists;
     * the result of delete is not checked.
     */
    public void removeCachedCarouselIcon(View view) {
        Context context = view.getContext();

        File file = new File(context.getFilesDir(), "images");
        file = new File(file, "carouselImage.png");
        if (file.exists()) {
            file.delete();
        }
    }

    @Override
    public void onClick(View source) {
        int id = source.getId();
        switch (id) {

            case R.id.faqLayout:
            case R.id.zdContactUsLayout:
            case R.id.faq_button:
            case R.id.zd_contact_us_button:

                String url = null;
                Intent intent = new Intent(this, SimpleWebViewActivity.class);
                // The FAQ cases take the configured FAQ URL, and the contact cases take a URL from
                // a string resource.
                switch (source.getId()) {
                    case R.id.faqLayout:
                    case R.id.faq_button:
                        url = RainbowApplication.getInstance().getConfig().getFaqURL();
                        break;
                    case R.id.termServiceLayout:
                    case R.id.tos_button:
                        url = RainbowApplication.getInstance().getConfig().getTermsOfServiceURL();
                        break;
                    case R.id.privacyLayout:
                    case R.id.privacy_button:
                        url = RainbowApplication.getInstance().getConfig().getPrivacyPolicyURL();
                        break;
                    case R.id.zdContactUsLayout:
                    case R.id.zd_contact_us_button:
                        url = getString(2131821187);
                        break;
                }

                // Below KitKat the page opens through a plain ACTION_VIEW intent; from KitKat on,
                // SimpleWebViewActivity receives it through URL_PARAM.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                } else {
                    intent.putExtra(SimpleWebViewActivity.URL_PARAM, url);
                }
                startActivity(intent);
                break;

            case R.id.offer_details_button:
            case R.id.specialOfferLayout:
                // Both offer controls reopen SplashScreenActivity with the
                // force_show_cover_letter_no_anim extra set to true.
                intent = new Intent(this, SplashScreenActivity.class);
                intent.putExtra("force_show_cover_letter_no_anim", true);
                startActivity(intent);
                break;

            case R.id.home_up:
                finish();
                break;

            case R.id.linkButton:
                // Hides the link row and its separator and logs through RemoteLog. A tracking
                // event is recorded only when the connector is a RainbowPaywallConnector, and no
                // linking screen is started here.
                linkAcctLayout.setVisibility(View.GONE);
                linkAccSeparator.setVisibility(View.GONE);
                RemoteLog.d("SettingsActivity", "Fetch LWA from settings", this, "paywall_debug");
                if (PaywallService.getConnector() instanceof RainbowPaywallConnector) {
                    Measurement.trackAmazonFTLoginPromoSignUpClick(this, Measurement.AMAZON_FT_LOGIN_PROMO_TYPE.SETTINGS_LINK_BUTTON);
                }
                break;

            case R.id.signInButton:
            case R.id.pwMyAcctLayout:
                long expiryVariance = RainbowApplication.getInstance().getPaywallConnector().expDateVariance();
                Measurement.trackLoginOrRegister(null, "1:00", String.valueOf(expiryVariance), "settings subscribe");

                PaywallService.getInstance();
                WpUser wpUser = PaywallService.getLoggedInUser();
                // A logged-in user gets a logout confirmation and the method returns early. Only a
                // signed-out user reaches PaywallLoginActivity, with request code 1 for
                // onActivityResult.
                if (wpUser != null) {
                    String dialogMessage = getString(2131820626);
                    // The message is the resource text, then " as <userId>" when an id exists,
                    // then "?"; userId "42" gives "<text> as 42?".
                    if (!TextUtils.isEmpty(wpUser.getUserId())) {
                        dialogMessage += " as " + wpUser.getUserId();
                    }
                    dialogMessage += "?";

                    AlertDialog.Builder logoutDialog = new AlertDialog.Builder(this);
                    logoutDialog.setMessage(dialogMessage);
                    logoutDialog.setCancelable(false);
                    logoutDialog.setPositiveButton(getString(2131821184),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    // Premium state is read before and after logout so the change
                                    // handling runs only on a real change. A premium user dropping
                                    // to free updates the meter value and notifies the connector;
                                    // a free user logging out triggers neither.
                                    boolean wasPremiumUser = RainbowApplication.getInstance().getPaywallConnector().isPremiumUser();
                                    PaywallService.getInstance().logOutCurrentUser();
                                    refreshSettings();
                                    PaywallService.getConnector().logW("SettingsActivity", "logout settings");
                                    boolean isPremiumUser = RainbowApplication.getInstance().getPaywallConnector().isPremiumUser();
                                    if (wasPremiumUser != isPremiumUser) {// subscription status changed
                                        PaywallService.getOmniture().setMeterValue(MeteringService.getCurrentArticleCount() + "");
                                        RainbowApplication.getInstance().getPaywallConnector().onSubscriptionStatusChanged(isPremiumUser);
                                    }
                                }
                            });
                    logoutDialog.setNegativeButton(getString(2131820861), null);
                    final AlertDialog dialog = logoutDialog.create();
                    // Showing a dialog while the activity is finishing can fail because its window
                    // is going away, so the dialog is skipped in that case.
                    if (!isFinishing()) {
                        dialog.show();
                    }
                    return;
                }
                startActivityForResult(new Intent(this, PaywallLoginActivity.class), 1);
                break;

            case R.id.subscribeButton:
                // Records the payment and add-to-cart events before handing the purchase to the
                // connector, which gets the application context rather than this activity.
                expiryVariance = RainbowApplication.getInstance().getPaywallConnector().expDateVariance();
                Measurement.trackCreatePayment(null, "1:00", String.valueOf(expiryVariance), "settings subscribe");
                Measurement.trackAddToCart(null, "1:00", String.valueOf(expiryVariance), "settings subscribe");
                RainbowApplication.getInstance().getPaywallConnector().subscribe(getApplicationContext());
                break;

            case R.id.supportIdLayout:
            case R.id.support_id_value:
                // Passes the device id to Utils.share with the title "Support ID".
                Utils.share(this, PrefUtils.getUniqueDeviceId(this), "Support ID", "", null, false, null);
                break;

            case R.id.reset_toast_flag:
                PrefUtils.setPrefNativeToastFlag(this, false);
                Toast.makeText(this, "Toast Flag is reset", Toast.LENGTH_SHORT).show();
                break;
        }
    }

    /**
     * Counts taps on the version label: the fifth tap resets the count to 0 and shows the device
     * id in a dialog titled UUID, so taps 5, 10, 15 and so on each open it. onCreate creates a new
     * listener, so the count restarts when the activity is recreated.
     */
    public final class HiddenPanelListener implements View.OnClickListener {
        private int clickCounter = 0;

        HiddenPanelListener() {
        }

        @Override
        public final void onClick(View v) {
            clickCounter++;
            if (clickCounter == 5) {
                clickCounter = 0;
                new AlertDialog.Builder(SettingsActivity2.this).setTitle("UUID").setMessage(PrefUtils.getUniqueDeviceId(RainbowApplication.getInstance())).show();
            }
        }
    }

    @Override
    protected final void addPersistentPlayerSpaceAtBottom() {
        super.addPersistentPlayerSpaceAtBottom();
        // Raises the spacer's minimum height to the player's space; a zero or negative value
        // leaves the spacer as it was.
        if (spaceForPersistentAudioPlayer > 0) {
            viewPersistentPlayerSpace.setMinimumHeight(spaceForPersistentAudioPlayer);
        }
    }

    @Override
    protected final void removePersistentPlayerSpaceFromBottom() {
        super.removePersistentPlayerSpaceFromBottom();
        // Sets the spacer's minimum height back to 0 after the base class removes the player
        // space.
        viewPersistentPlayerSpace.setMinimumHeight(0);
    }

    @Override
    public final void privacySettingsUrlClicked(String str) {
        // Opens the URL from the privacy fragment, using the same KitKat split as the help links
        // in onClick.
        String privacyPolicyUrl = str;
        Intent intent = new Intent(this, SimpleWebViewActivity.class);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(privacyPolicyUrl));
        } else {
            intent.putExtra(SimpleWebViewActivity.URL_PARAM, privacyPolicyUrl);
        }
        startActivity(intent);
    }

    @Override
    public final boolean getOptOutStatus() {
        // Gives the privacy fragment the current CCPA opt-out state from CCPAUtils.
        return CCPAUtils.isCCPAOptedOut();
    }

    @Override
    public final void privacySettingsSignInClicked() {
        // Uses request code 1 so that onActivityResult can update the privacy fragment after
        // sign-in.
        startActivityForResult(new Intent(this, PaywallLoginActivity.class), 1);
    }

    @Override
    public final void privacySettingsSwitchChanged(boolean isChecked) {
    }
}
