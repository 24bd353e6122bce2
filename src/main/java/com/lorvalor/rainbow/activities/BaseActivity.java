/*
 * Shared base for the app's screens that ties lifecycle callbacks to stored timestamps, EventBus
 * registration, a paywall bottom dialog and a persistent podcast player. Pause stores a background
 * time, and the next resume compares it against an hour to restart application listeners. Paywall
 * login and purchase screens are started with request code 1, and their results come back through
 * onActivityResult to dismiss or update the dialog. onPostResume adds or removes the persistent
 * player according to PodcastManager. Each change in the space the player takes is pushed to
 * subscribers of addExtraSpaceAtEndOfFragment, and subclasses must set persistentPlayerFrame for
 * any of this to appear.
 */
package com.lorvalor.rainbow.activities;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.ViewModelProviders;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.evrerel.flagship.features.audio.PodcastActivity;
import com.evrerel.flagship.features.audio.PodcastManager;
import com.evrerel.flagship.features.audio.fragments.PersistentPlayerFragment;
import com.evrerel.flagship.features.posttv.listeners.PostTvActivity;
import com.evrerel.util.Util;
import com.lorvalor.android.paywall.PaywallService;
import com.lorvalor.android.paywall.auth.PaywallLoginActivity;
import com.lorvalor.android.paywall.billing.NativePaywallListenerActivity;
import com.lorvalor.android.paywall.billing.PaywallNativeSubscribeActivity;
import com.lorvalor.android.paywall.reminder.ReminderScreenFragment;
import com.lorvalor.android.paywall.reminder.ReminderScreenSharedPreferenceStorage;
import com.lorvalor.android.paywall.reminder.ReminderScreenViewModel;
import com.lorvalor.rainbow.R;
import com.lorvalor.rainbow.ApplicationLifeCycleCallbacks;
import com.lorvalor.rainbow.RainbowApplication;
import com.lorvalor.rainbow.event.ThemeChangedEvent;
import com.lorvalor.rainbow.fragments.ArticleFragment;
import com.lorvalor.rainbow.fragments.ContentFragment;
import com.lorvalor.rainbow.fragments.NativePaywallDialog;
import com.lorvalor.rainbow.network.monitor.BackendHealthMonitor;
import com.lorvalor.rainbow.support.ExteriorTrackingLibHelper;
import com.lorvalor.rainbow.util.PrefUtils;
import com.lorvalor.rainbow.util.ThemeHelper;
import com.lorvalor.rainbow.util.Utils;
import com.lorvalor.rainbow.util.tracking.Measurement;

import de.greenrobot.event.EventBus;

import rx.Observable;
import rx.subjects.BehaviorSubject;
import rx.subscriptions.CompositeSubscription;

public abstract class BaseActivity extends FragmentActivity implements PodcastActivity, PostTvActivity, ArticleFragment.AudioStatusListener, ContentFragment.ExtraSpaceEndOfFragmentListener, NativePaywallDialog.ViewClickListener {

    private final static String TAG = BaseActivity.class.getSimpleName();
    /**
     * Holds Rx subscriptions made while the activity is visible; onStop and onDestroy clear it,
     * which unsubscribes them but keeps the composite usable for the next start.
     */
    protected final CompositeSubscription compSubscription = new CompositeSubscription();
    /**
     * Reported through audioStateSubject; in this class it is only set to true, by onAudioStarted.
     */
    private boolean isAudioPlaying;
    /**
     * Tracks whether the player fragment is in persistentPlayerFrame, so onPostResume adds or
     * removes it only when the state must change.
     */
    private boolean isPersistentPlayerAdded;
    /**
     * Pixels of extra bottom space taken by the persistent player: 0 when none is reserved, and
     * briefly negative while removePersistentPlayerSpaceFromBottom reports the removal.
     */
    protected int spaceForPersistentAudioPlayer = 0;
    /**
     * Created lazily by showPaywallDialog and reused afterward; onActivityResult and onBackPressed
     * check it for null before use.
     */
    protected NativePaywallDialog paywallBottomDialog;
    /**
     * Container for the persistent player; when a subclass leaves it null, adding and removing the
     * player and its space do nothing.
     */
    protected FrameLayout persistentPlayerFrame;
    /**
     * Cached by getPersistentPlayerFragment and reset to null on removal, so the next add builds a
     * fragment for the current theme.
     */
    private PersistentPlayerFragment persistentPlayerFragment;

    /**
     * Starts with 0, since spaceForPersistentAudioPlayer is initialised before this field; a late
     * subscriber still receives the most recent space value.
     */
    private BehaviorSubject<Integer> extraSpaceEndOfFragmentBehaviorSubject = BehaviorSubject.create(spaceForPersistentAudioPlayer);

    /**
     * Starts with false and replays the latest audio state to each new subscriber of
     * getAudioStateObservable.
     */
    private BehaviorSubject<Boolean> audioStateSubject = BehaviorSubject.create(isAudioPlaying);


    @Override
    public void onResume() {
        // One timestamp serves both as the stored resume time and in the one-hour comparison
        // below.
        final long currentTimeMillis = System.currentTimeMillis();

        PrefUtils.setLatestActivityResumeTime(this, currentTimeMillis);

        // If our background time is set and its value is more than an hour ago, walk the application's listeners.
        final long lastActivityBackgroundTime = PrefUtils.getLastActivityBackgroundTime(this);
        if (lastActivityBackgroundTime >= 0) {
            // Resetting to -1 makes the check run once per pause, so a second resume without a
            // pause in between does not retrigger the listeners.
            PrefUtils.setLastActivityBackgroundTime(this, -1);
            // Example: a background time of 10,000,000 ms and a resume at 13,700,000 ms are
            // 3,700,000 ms apart, more than the 3,600,000 ms hour, so onApplicationStart runs on
            // each listener.
            if (lastActivityBackgroundTime + DateUtils.HOUR_IN_MILLIS < currentTimeMillis) {
                Application application = getApplication();
                // Listeners are only walked when the Application is a RainbowApplication;
                // otherwise the stored time is cleared and nothing else happens.
                if (application instanceof RainbowApplication) {
                    for (Object listener : ((RainbowApplication) application).mListeners) {
                        ((ApplicationLifeCycleCallbacks) listener).onApplicationStart();
                    }
                }
            }
        }

        super.onResume();

        // The check avoids registering twice when the activity resumes again before onDestroy
        // unregisters it.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    @Override
    public void onPostResume() {
        super.onPostResume();

        // Keeps the player in step with PodcastManager's flag each time the screen returns to the
        // foreground.
        if (PodcastManager.getInstance().shouldPersistentPlayerBeVisible) {
            if (!isPersistentPlayerAdded) {
                addPersistentPlayerFragment();
            } else {
                // Already shown: the player is rebuilt so that a theme change made while this
                // screen was away takes effect.
                handleThemeChangeOnPersistentPlayer();
            }
        } else {
            if (isPersistentPlayerAdded) {
                removePersistentPlayerFragment();
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Marks the app as launched and records when it was opened.
        PrefUtils.setIsAppLaunched(this, true);
        PrefUtils.setPrefLastAppOpenDate(this, System.currentTimeMillis());
    }

    @Override
    public void onPause() {
        //set last time when activity was put in background
        PrefUtils.setLastActivityBackgroundTime(this, System.currentTimeMillis());

        super.onPause();
    }

    /**
     * While anywhere within the app, if the user requests a search, then call the search activity.
     */
    @Override
    public boolean onSearchRequested() {
        // REORDER_TO_FRONT brings an existing SearchActivity in this task to the top instead of
        // stacking a second one.
        Intent search = new Intent(this, SearchActivity.class);
        search.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(search);

        // Returning true tells the framework the search request was handled.
        return true;
    }

    @Override
    public void onStart() {
        // Prevents a ClassCastException thrown from super.onStart() from crashing the app
        try {
            Log.d(TAG, "onStart");
            super.onStart();
        } catch (ClassCastException e) {
            Log.e(TAG, "onStart ClassCastException ", e);
            // The exception is logged and recorded as a non-fatal report, and the activity carries
            // on without rethrowing.
            FirebaseCrashlytics.getInstance().log("onStart ClassCastException ");
            FirebaseCrashlytics.getInstance().recordException(e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every result reaches super, which hands a fragment's result to that fragment. Only
        // request code 1 is handled here, which is the code onViewClicked uses for login and
        // purchase.
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            // A visible dialog is updated in place: premium users no longer need it, and other
            // users see text that matches their login state.
            if (paywallBottomDialog != null && paywallBottomDialog.isVisible()) {
                if (PaywallService.getInstance().isPremiumUser()) {
                    paywallBottomDialog.dismiss();
                } else {
                    //the user needs to log in, update UI accordingly
                    boolean isLoggedIn = PaywallService.getInstance().isWpUserLoggedIn();
                    paywallBottomDialog.updateText(isLoggedIn);
                }
            } else {
                // When no dialog is visible, the paywall library handles the result itself, and
                // the result Intent is passed as null.
                PaywallService.getInstance().handlePaywallActivityResult(this, requestCode, resultCode, null);
            }
        }
    }

    /**
     * Shows the paywall only when the connector reports that the free trial has passed; otherwise
     * nothing happens.
     */
    final void showPaywallIfNeeded() {
        if (RainbowApplication.getInstance().getPaywallConnector().passedFreeTrialNPaywalled()) {
            ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(), "PAYWALL_OVERLAY", null);
            Measurement.trackPaywallOverlay("paywall: past top stories");
            // Amazon and Samsung builds use a full subscribe activity with custom enter and exit
            // animations. Other builds use the bottom dialog at position 0 with the DEFAULT type.
            if (Utils.IS_AMAZON_BUILD || Utils.IS_SAMSUNG_BUILD) {
                Intent paywallIntent = new Intent(this, PaywallNativeSubscribeActivity.class);
                startActivity(paywallIntent);
                overridePendingTransition(R.anim.subscribe_enter, R.anim.subscribe_exit);
            } else {
                showPaywallDialog(0, NativePaywallDialog.PaywallType.DEFAULT.ordinal());
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While a paywall dialog is showing, back closes both the dialog and the screen before the
        // default back handling runs.
        if (paywallBottomDialog != null && paywallBottomDialog.isVisible() && !isFinishing()) {
            paywallBottomDialog.dismiss();
            finish();
        }
        super.onBackPressed();
    }

    @Override
    public final Observable<Boolean> getAudioStateObservable() {
        // asObservable hides the subject, so callers can only observe states and cannot push them.
        return audioStateSubject.asObservable();
    }

    @Override
    public final void onAudioStarted() {
        isAudioPlaying = true;
        // Subscribers get true immediately, before the picture-in-picture player is asked to stop.
        audioStateSubject.onNext(isAudioPlaying);

        //Stop PIP Player
        stopPIPPlayer();
    }

    public final void stopPIPPlayer() {
        // Asks a running picture-in-picture video activity to finish
        Intent broadcastManager = new Intent(
                "finish_NativeFullVideoActivity");
        this.sendBroadcast(broadcastManager);
    }

    protected final void showPaywallDialog(int currentPosition, int paywallType) {
        final PaywallService paywallService = PaywallService.getInstance();
        boolean isLoggedIn = paywallService.isWpUserLoggedIn();

        // The login state is fixed when the dialog is created; later changes reach the dialog
        // through show and updateText.
        if(paywallBottomDialog == null) {
            paywallBottomDialog = new NativePaywallDialog(isLoggedIn);
        }

        // Skipping when the activity is finishing or the dialog is already visible avoids showing
        // a fragment on a closing activity or showing it twice.
        if (!isFinishing() && !paywallBottomDialog.isVisible()) {
            ExteriorTrackingLibHelper.flavouredTrackEvent(RainbowApplication.getInstance(), "PAYWALL_OVERLAY", null);

            // Only DEEP_LINK_PAYWALL is tracked as deep_link; every other type, including DEFAULT,
            // is tracked as paywall_overlay.
            String pageValue = paywallType == NativePaywallDialog.PaywallType.DEEP_LINK_PAYWALL.ordinal() ? "deep_link" : "paywall_overlay";
            Measurement.trackPaywallOverlay(pageValue);
            // The dialog is not cancelable, so it closes only through dismiss calls such as those
            // in onActivityResult and onBackPressed.
            paywallBottomDialog.setCancelable(false);
            paywallBottomDialog.show(getSupportFragmentManager(), "paywall-bottom", false, isLoggedIn, currentPosition);

        }
    }

    @Override
    public void onViewClicked(View v) {
        // Each button starts its screen with request code 1, which onActivityResult handles; other
        // view ids are ignored.
        switch (v.getId()) {
            case R.id.native_paywall_sign_in:
                Intent intent = new Intent(this, PaywallLoginActivity.class);
                startActivityForResult(intent, 1);
                return;
            case R.id.purchase_button_basic:
                // Purchase SKUs come from the dialog, so showPaywallDialog must have created it
                // before these buttons can be clicked.
                startActivityForResult(NativePaywallListenerActivity.getPurchaseIntent(this, paywallBottomDialog.getModelOffer1SKU()), 1);
                return;
            case R.id.purchase_button_premium:
                startActivityForResult(NativePaywallListenerActivity.getPurchaseIntent(this, paywallBottomDialog.getModelOffer2SKU()), 1);
                return;
        }
    }

    protected final void checkBackendHealth() {
        Application application = getApplication();
        // Does nothing unless the Application implements BackendHealthMonitor.
        if (application instanceof BackendHealthMonitor) {
            ((BackendHealthMonitor) application).checkBackendHealth();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Clearing on stop ends the subscriptions made while the screen was visible, so they do
        // not update a stopped screen.
        compSubscription.clear();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        compSubscription.clear();

        // Unregistering here pairs with the registration in onResume and ends theme events for
        // this activity.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
    }

    private void setExtraSpaceForPersistentAudioPlayer() {
        // Pushes the current value to subscribers of addExtraSpaceAtEndOfFragment; the value may
        // be a positive space, a negative removal amount or 0.
        extraSpaceEndOfFragmentBehaviorSubject.onNext(spaceForPersistentAudioPlayer);
    }

    private PersistentPlayerFragment getPersistentPlayerFragment() {
        if (persistentPlayerFragment == null) {
            // The fragment is created with the night-mode setting read at this moment, which is
            // why a theme change needs a fresh fragment.
            persistentPlayerFragment = PersistentPlayerFragment.newInstance(new ThemeHelper(this).nightModeEnabled);
        }
        return persistentPlayerFragment;
    }

    private void addPersistentPlayerFragment() {
        if (persistentPlayerFrame != null) {
            // replace puts the player in the frame and drops any fragment already there.
            addFragment(persistentPlayerFrame.getId(), getPersistentPlayerFragment());

            persistentPlayerFrame.setVisibility(View.VISIBLE);

            // Space is reserved only when none is already reserved, so re-adding the player does
            // not add its height twice.
            if (spaceForPersistentAudioPlayer == 0) {
                addPersistentPlayerSpaceAtBottom();
            }
            isPersistentPlayerAdded = true;
        }
    }

    /**
     * Runs only while the frame is VISIBLE, so addPersistentPlayerFragment makes the frame visible
     * before calling this.
     */
    protected void addPersistentPlayerSpaceAtBottom() {
        if (persistentPlayerFrame != null && persistentPlayerFrame.getVisibility() == View.VISIBLE) {
            try {
                // Height of the persistent audio player plus its drop shadow decides the extra space to add
                Resources r = persistentPlayerFrame.getContext().getResources();
                int spaceForPersistentAudioPlayerOld = r.getDimensionPixelSize(com.evrerel.flagship.features.audio.R.dimen.phone_bottom_bar_height);
                Drawable drawable = ContextCompat.getDrawable(persistentPlayerFrame.getContext(), com.evrerel.flagship.features.audio.R.drawable.drop_shadow);
                // Example: a 56 px bar with an 8 px shadow gives 64 px. With no shadow drawable,
                // 16 px is used instead, giving 72 px.
                int dropShadowHeight = drawable != null ? drawable.getMinimumHeight() : 16;
                spaceForPersistentAudioPlayer = spaceForPersistentAudioPlayerOld + dropShadowHeight;

                // Add the extra height to ContentFragment scroll view.
                setExtraSpaceForPersistentAudioPlayer();

            } catch (Exception e) {
                // On failure the space keeps its previous value and no update is pushed.
                Log.e(TAG, "audioPlayer addPersistentPlayerFragment exception ", e);
            }
        }
    }

    protected void removePersistentPlayerSpaceFromBottom() {
        // This also requires VISIBLE, so removePersistentPlayerFragment calls it before hiding the
        // frame.
        if (persistentPlayerFrame != null && persistentPlayerFrame.getVisibility() == View.VISIBLE) {
            if (spaceForPersistentAudioPlayer > 0) {
                // Example: 64 becomes -64 and is pushed, then 0 is pushed. Subscribers see the
                // removal amount, and the subject's latest value ends at 0.
                spaceForPersistentAudioPlayer *= -1;
            }
            setExtraSpaceForPersistentAudioPlayer();
            spaceForPersistentAudioPlayer = 0;
            setExtraSpaceForPersistentAudioPlayer();
        }
    }

    @Override
    public final void removePersistentPlayerFragment() {
        // The space must be removed first, while the frame is still VISIBLE; once the frame is
        // GONE, the removal would be skipped.
        removePersistentPlayerSpaceFromBottom();
        if (persistentPlayerFrame != null) {
            Fragment fragment = getPersistentPlayerFragment();
            removeFragment(fragment);
            persistentPlayerFrame.setVisibility(View.GONE);
            isPersistentPlayerAdded = false;
            // Dropping the reference makes the next add create a fragment with the current theme.
            persistentPlayerFragment = null;
        }
    }

    @Override
    public final void addFragment(int containerViewId, Fragment fragment, boolean addToBackStack) {
        // The back-stack flag is ignored, and the player is never placed on the back stack.
        addFragment(containerViewId, fragment);
    }

    @Override
    public final void removeFragment(Fragment fragment, boolean removeFromBackStack) {
        // The back-stack flag is ignored here as well.
        removeFragment(fragment);
    }

    @Override
    public final void openWeb(String url) {
        // No web screen is started once this activity is finishing.
        if (!isFinishing()) {
            Intent intent = Util.createWebIntent(url, this);
            startActivity(intent);
        }
    }

    @Override
    public final Observable<Integer> addExtraSpaceAtEndOfFragment() {
        return extraSpaceEndOfFragmentBehaviorSubject.asObservable();
    }

    // Observe theme change events
    public void onEventMainThread(ThemeChangedEvent event) {
        // Runs on the main thread while the activity is registered with EventBus, from onResume
        // until onDestroy.
        handleThemeChangeOnPersistentPlayer();
    }

    private void handleThemeChangeOnPersistentPlayer() {
        // Removing and re-adding builds a new fragment, because the old one is dropped and
        // getPersistentPlayerFragment reads the night-mode setting again.
        if (isPersistentPlayerAdded) {
            removePersistentPlayerFragment();
            addPersistentPlayerFragment();
        }
    }

    protected final ReminderScreenFragment showReminderScreen(ReminderScreenFragment.ReminderType reminderType, boolean showOnlyIfVisibleEarlier) {
        Context context = getApplicationContext();
        // The reminder is placed over android.R.id.content and is shown only if the library's
        // conditions are met, based on stored state and the paywall's reminder config.
        return ReminderScreenFragment.showIfConditionsAreMet(context,
                reminderType, android.R.id.content,
                getSupportFragmentManager(), Utils.isPhone(context),
                ReminderScreenSharedPreferenceStorage.Companion.getInstance(context),
                PaywallService.getInstance().reminderScreenConfig, showOnlyIfVisibleEarlier);
    }

    protected final boolean checkReminderScreenPreConditions() {
        boolean isNotAmazonBuild = !Utils.IS_AMAZON_BUILD;
        boolean hasReminderScreenAlreadyShown = getReminderScreenFragment() != null;
        // Non-Amazon builds always pass this check; on Amazon builds the overall result is false
        // anyway, because isNotAmazonBuild is part of the conjunction below.
        boolean canShowReminderScreenOnFCWALL = Utils.IS_AMAZON_BUILD ? RainbowApplication.getInstance().getPaywallConnector().expiredFreeTrial() : true;
        // Every condition must hold: no reminder already held, an active subscription, no
        // logged-in user and a non-Amazon build.
        boolean canShowReminderScreen = !hasReminderScreenAlreadyShown && canShowReminderScreenOnFCWALL
                && PaywallService.getInstance().isSubActive()
                && !PaywallService.getInstance().isWpUserLoggedIn() && isNotAmazonBuild;
        return canShowReminderScreen;
    }

    protected final ReminderScreenFragment getReminderScreenFragment() {
        // Reads the fragment from the activity-scoped ViewModel, so it survives configuration
        // changes; null means no reminder is held.
        return ViewModelProviders.of(this).get(ReminderScreenViewModel.class).reminderFragment.getValue();
    }

    private void addFragment(int containerViewId, Fragment fragment) {
        // commit schedules the transaction rather than running it at once.
        getSupportFragmentManager()
                .beginTransaction()
                .replace(containerViewId, fragment, null)
                .commit();
    }

    private void removeFragment(Fragment fragment) {
        // A null fragment is ignored.
        if (fragment != null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commit();
        }
    }


}
