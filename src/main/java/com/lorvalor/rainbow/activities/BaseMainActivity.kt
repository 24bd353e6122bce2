/*
 * Serves as the shared base for the main screen; subclasses supply the view work through the
 * abstract hooks. Deep-link intents are sorted into pending fields in onCreate and onNewIntent,
 * and onResume hands the first one found to a subclass handler. onStart checks backend health and
 * registers on EventBus. On a fresh start, or after the screen was stopped for at least
 * contentTTL, it also clears the view and asks for a sync. Layout events from the bus and a
 * delayed fallback both call updateAdapters, which runs UpdateTask on one shared single-thread
 * executor to build sections and a flat article list off the main thread, then calls onPostUpdate
 * and the caller's listener. After content arrives, showConnectivitySubscribeRatingPrompts walks a
 * fixed priority order of prompts and stops at the first one that applies.
 */
package com.lorvalor.rainbow.activities

import android.app.AlertDialog
import android.app.Dialog
import android.app.NotificationManager
import android.content.DialogInterface
import android.content.Intent
import android.hardware.SensorManager
import android.os.AsyncTask
import android.os.Bundle
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import android.view.Gravity
import android.view.View
import android.view.Window
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView

import androidx.fragment.app.FragmentTransaction

import com.evrerel.util.ReachabilityUtil
import com.lorvalor.android.commons.logger.EventTimerLog
import com.lorvalor.android.commons.logger.RemoteLog
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.android.paywall.auth.AuthHelper
import com.lorvalor.android.paywall.auth.PaywallLoginActivity
import com.lorvalor.android.paywall.reminder.ReminderScreenFragment
import com.lorvalor.android.recirculation.carousel.CarouselRequestListener
import com.lorvalor.android.recirculation.carousel.CarouselView
import com.lorvalor.android.recirculation.carousel.CarouselViewItem
import com.lorvalor.android.recirculation.carousel.OnCarouselImageLoadedListener
import com.lorvalor.rainbow.AmazonOnboardingEvents
import com.lorvalor.rainbow.AppContext
import com.lorvalor.rainbow.ComicsIntroductionController
import com.lorvalor.rainbow.R
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.RainbowPaywallConnector
import com.lorvalor.rainbow.amazon.lwa.AmazonLwaProvider
import com.lorvalor.rainbow.amazon.lwa.config.AmazonFTScreenType
import com.lorvalor.rainbow.amazon.lwa.fragment.AmazonOnbordingFragment
import com.lorvalor.rainbow.event.LayoutUpdateEvent
import com.lorvalor.rainbow.event.LowStorageEvent
import com.lorvalor.rainbow.event.MainActivityNotifiChangeEvent
import com.lorvalor.rainbow.event.ProgressUpdateEvent
import com.lorvalor.rainbow.fragments.NightModeDialog
import com.lorvalor.rainbow.fragments.RateAppDialogFragment
import com.lorvalor.rainbow.fragments.UpdateAppDialogFragment
import com.lorvalor.rainbow.model.AdContentStub
import com.lorvalor.rainbow.model.FreeTrialAdContentStub
import com.lorvalor.rainbow.model.LoginPromoContentStub
import com.lorvalor.rainbow.model.NativeContentStub
import com.lorvalor.rainbow.model.SectionConfig
import com.lorvalor.rainbow.model.SectionLayout
import com.lorvalor.rainbow.network.monitor.BackendHealthMonitor
import com.lorvalor.rainbow.network.monitor.BackendHealthStatus
import com.lorvalor.rainbow.onboarding.BaseOnboardingFragment
import com.lorvalor.rainbow.onboarding.OnboardingInitializer
import com.lorvalor.rainbow.onboarding.OnboardingInitializerImpl
import com.lorvalor.rainbow.onboarding.OnboardingProvider
import com.lorvalor.rainbow.onboarding.OnboardingService
import com.lorvalor.rainbow.support.AmazonFTLoginPromoHelper
import com.lorvalor.rainbow.unification.UnificationFragment
import com.lorvalor.rainbow.unification.UnificationPrefs
import com.lorvalor.rainbow.util.CarouselHelper
import com.lorvalor.rainbow.util.LightSensorManager
import com.lorvalor.rainbow.util.PaywallUIHelper
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.TextToSpeechController
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.util.Condition
import com.lorvalor.rainbow.util.filterList
import com.lorvalor.rainbow.util.toRainbowSectionsIdsMap
import com.lorvalor.util.CrashWrapper
import com.lorvalor.util.NamedPoolThreadFactory

import de.greenrobot.event.EventBus

import java.lang.ref.WeakReference
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

abstract class BaseMainActivity : ViewPoolActivity(), CarouselRequestListener,
    PaywallVerifyCallsSuppressHelper, AmazonLwaProvider, OnboardingProvider {

    /**
     * Adds the onboarding fragment as a view-less fragment found by its class-name tag. Because
     * the tag is checked first, repeated calls while one is already attached add nothing.
     */
    fun showOnBoardingDialog(amazonFTScreenTypesList: ArrayList<AmazonFTScreenType>) {
        val fragmentManager = supportFragmentManager
        if (fragmentManager != null) {
            val tag = AmazonOnbordingFragment::class.java.simpleName
            val previousFragment = fragmentManager.findFragmentByTag(tag)
            // commit() throws once the fragment manager has saved state, so the transaction is
            // only built while the activity is not finishing and state is not yet saved.
            if (!isFinishing && !fragmentManager.isStateSaved && previousFragment == null) {
                val dialogFragment =
                    AmazonOnbordingFragment.newInstance(
                        amazonFTScreenTypesList,
                        this,
                        AmazonOnboardingEvents.newInstance(applicationContext)
                    )
                fragmentManager.beginTransaction().add(dialogFragment, tag).commit()
            }
        }
    }

    protected val TOP_STORIES_SECTION_NAME = "Top Stories"

    @JvmField
    protected var comicsIC: ComicsIntroductionController? = null

    @JvmField
    protected var userGuideController: UserGuideController? = null
    /**
     * Must be assigned by the subclass before onStart runs, because onStart sets its visibility;
     * reading it earlier throws UninitializedPropertyAccessException.
     */
    protected lateinit var loadingCurtain: View
    /**
     * Set in onCreate from Log.isLoggable for this class's tag at DEBUG level.
     */
    protected var logDebug = false

    /**
     * The five pending intents are all reset by setDeeplink and then at most one is filled from
     * the newest launch intent. onResume consumes the breaking-news, widget, search and carousel
     * ones; handleBuySubscriptionIntent clears the subscription one.
     */
    @JvmField
    protected var pendingIntentBuySubscription: Intent? = null

    @JvmField
    protected var pendingIntentWidgetLaunch: Intent? = null

    @JvmField
    protected var pendingIntentSearchNews: Intent? = null

    @JvmField
    protected var pendingIntentCarouselLaunch: Intent? = null

    @JvmField
    protected var pendingIntentBreakingNews: Intent? = null

    /**
     * Created in onCreate, so it is available to subclasses from their own onCreate after the
     * super call.
     */
    protected lateinit var paywallUIHelper: PaywallUIHelper

    /**
     * Created in onCreate with the phone/tablet flag. It holds the per-section lineups that
     * makeArticleListForCarousel reads and converts.
     */
    protected lateinit var carouselHelper: CarouselHelper

    protected abstract val currentArticle: NativeContentStub?
    abstract val viewType: String
    /**
     * Called on the main thread from UpdateTask.onPostExecute with the merged sections and whether
     * no favorites layout was found. It runs before the listener's updateContent call for the same
     * task.
     */
    protected abstract fun onPostUpdate(
        sectionLayouts: List<@JvmSuppressWildcards SectionLayout>,
        isEmptyFavsLayout: Boolean
    )

    /**
     * Receives a copy of the article list from updateContent, and in onStart receives the empty
     * list with all three flags set to clear the screen before a reload.
     */
    protected abstract fun updateViewContent(
        retained: Boolean,
        clearedHeader: Boolean,
        isEmptyContent: Boolean,
        list: List<@JvmSuppressWildcards NativeContentStub>
    )

    /**
     * Receives each ProgressUpdateEvent once the application reports the main activity as created.
     */
    protected abstract fun showContentDownloadProgress(progressUpdateEvent: ProgressUpdateEvent)
    /**
     * The four launch-intent handlers are called from onResume, at most one per resume, in the
     * order breaking news, widget, search, carousel.
     */
    protected abstract fun handleBreakingNewsNotifications(intent: Intent)
    protected abstract fun handleWidgetLaunchIntent(intent: Intent)
    protected abstract fun handleSearchNews(intent: Intent)
    protected abstract fun handleCarouselLaunchIntent(intent: Intent)
    /**
     * Called before the no-network and no-data dialogs are shown, so the curtain does not cover
     * them.
     */
    protected abstract fun hideLoadingCurtain()
    protected abstract fun resetViewLocation()
    override fun maybeLater() {}
    /**
     * Returns true when it showed its alert; that ends the prompt chain in
     * showConnectivitySubscribeRatingPrompts.
     */
    protected abstract fun showDollarOneSubscribeAlert(): Boolean

    /**
     * Drops the update while the application is not in the foreground, so articlesList keeps its
     * previous value. Otherwise it stores the list first so isEmptyContent reflects it, then
     * passes the view a fresh ArrayList copy.
     */
    protected open fun updateContent(
        list: List<@JvmSuppressWildcards NativeContentStub>,
        retained: Boolean,
        clearedHeader: Boolean
    ) {
        if (!RainbowApplication.getInstance().mIsAppForeground) {
            return
        }
        articlesList = list
        val isEmptyContent = isEmptyContent()
        val articles = ArrayList(list)
        updateViewContent(retained, clearedHeader, isEmptyContent, articles)
    }

    /**
     * Overload for callers that never clear the header.
     */
    protected fun updateContent(list: List<NativeContentStub>, retained: Boolean) {
        updateContent(list, retained, false)
    }

    /**
     * Synchronized on the activity, the same monitor as onEventAsync. Tasks go to the
     * single-thread updateExecutor, so they run one after another in submission order. loggingName
     * is the task's only parameter and comes back from doInBackground so onPostExecute can stop
     * that timing event; a null name stops nothing.
     */
    @Synchronized
    protected fun updateAdapters(listener: OnUpdatedListener, loggingName: String?) {
        Log.d(TAG, "updateAdapters")
        UpdateTask(listener, this).executeOnExecutor(updateExecutor, loggingName)
    }

    /**
     * Created in onCreate. Its listener is registered in onResume and the sensor is disabled in
     * onPause.
     */
    private lateinit var lightSensorManager: LightSensorManager
    private val lightEnvChangedListener: LightSensorManager.EnvironmentChangedListener =
        object : LightSensorManager.EnvironmentChangedListener {
            // When the user opted out of night-mode prompts the sensor is switched off; otherwise
            // the dialog is shown only if night mode is not already on.
            override fun onNightDetected() {
                if (PrefUtils.neverAskForNightMode(this@BaseMainActivity))
                    lightSensorManager.disable()
                else if (!ThemeHelper(this@BaseMainActivity).nightModeEnabled) {
                    NightModeDialog().show(supportFragmentManager, "night_mode_dialog")
                }
            }
        }

    /**
     * True from onCreate, onStart and onResume, false after onPause.
     * showConnectivityDialogIfNeeded still hides the curtain and returns true while it is false,
     * but adds no dialog.
     */
    private var showNetworkNotification = false
    /**
     * True from onCreate until the first onPause. While true, onStart always reloads content and
     * the prompt chain reaches the rating dialog.
     */
    private var isFreshStart = true
    /**
     * Tool-section ids updated during the current sync round. onEventAsync adds and removes ids
     * and replaces the set when a sync finishes.
     */
    private lateinit var sectionsLoaded: HashSet<String>
    private var unificationFragment: UnificationFragment? = null

    /**
     * Prompts are tried strictly in order, and each check may show something as a side effect.
     * Nothing runs while onboarding is added or the update dialog is up, and a shown connectivity
     * dialog ends the chain.
     */
    protected fun showConnectivitySubscribeRatingPrompts() {
        if (!isFinishing) {
            if (onboardingFragment?.isAdded == true) {
                return
            }
            if (isShowingDialogFragment("update-app-fragment")) {
                return
            }
            if (showConnectivityDialogIfNeeded()) {
                return
            }
            // The empty branches only stop the chain. An existing reminder screen or a true result
            // from a helper means that prompt is showing. The rating dialog is tried only on a
            // fresh start. The registration reminder falls back to its REMINDER variant when the
            // first showReminderScreen call returns null.
            if (getReminderScreenFragment() != null) {
            } else if (showDollarOneSubscribeAlert()) {
            } else if (showPaywallNativeToastIfNeeded()) {
            } else if (showLoginDialogIfNeeded()) {
            } else if (isFreshStart) {
                showRatingDialog()
            } else if (checkReminderScreenPreConditions()) {
                if (showReminderScreen(
                        ReminderScreenFragment.ReminderType.IAP_REGISTRATION_ASK,
                        false
                    ) == null
                ) {
                    showReminderScreen(
                        ReminderScreenFragment.ReminderType.IAP_REGISTRATION_ASK_REMINDER,
                        false
                    )
                }
            }
        }
    }

    /**
     * The paywall connector returns an intent only when a native toast is due. After starting it,
     * the flag is saved in preferences and true is returned so later prompts are skipped.
     */
    private fun showPaywallNativeToastIfNeeded(): Boolean {
        val nativeToastIntent =
            RainbowApplication.getInstance().paywallConnector.getNativeToastIntent(this)
        if (nativeToastIntent != null) {
            startActivity(nativeToastIntent)
            PrefUtils.setPrefNativeToastFlag(this, true)
            return true
        }
        return false
    }

    /**
     * There are two routes. The first is the post-purchase login dialog, whose flag is saved after
     * showing. The second fires only on exactly the third launch (a count of 3, not 3 or more),
     * for a user neither logged in nor premium, and never when IS_AMAZON_BUILD is set. For
     * example, launch count 4 with a logged-out user returns false.
     */
    private fun showLoginDialogIfNeeded(): Boolean {
        if (RainbowApplication.getInstance().paywallConnector != null && RainbowPaywallConnector.canShowLoginAfterIapDialog()) {
            showLoginDialog()
            PrefUtils.setLoginAfterIapDialog(this, true)
            return true
        }
        val appLaunchCount = PrefUtils.getPrefAppLaunchedCount(this)
        val suiService = PaywallService.getInstance()
        val showSignInContest = suiService != null && !suiService.isWpUserLoggedIn &&
                !suiService.isPremiumUser
        if (appLaunchCount == 3 && showSignInContest && !Utils.IS_AMAZON_BUILD) {
            showLoginDialog()
            return true
        }
        return false
    }

    /**
     * Skipped while the unification fragment is visible so the two sign-in surfaces do not stack.
     * The dialog is bottom-anchored, has no title and closes on an outside tap.
     */
    private fun showLoginDialog() {
        if (!isFinishing && unificationFragment?.isVisible != true) {
            val dialog = Dialog(this)
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            dialog.setContentView(2131492970)
            val window = dialog.window
            val wlp = window!!.attributes
            wlp.gravity = Gravity.BOTTOM
            // Clears only the FLAG_DIM_BEHIND bit by and-ing with its inverse, so the screen
            // behind stays undimmed; other window flags are kept.
            wlp.flags = wlp.flags and WindowManager.LayoutParams.FLAG_DIM_BEHIND.inv()
            // With BOTTOM gravity, y is the offset from the bottom edge, so the dialog sits 20 px
            // above it.
            wlp.y = 20
            window.attributes = wlp
            dialog.window!!.setBackgroundDrawableResource(2131100053)
            dialog.setCanceledOnTouchOutside(true)
            val signInTextView = dialog.findViewById<TextView>(R.id.text_log_in_dialog)!!
            // The dialog is cancelled before the login screen starts, so returning from login does
            // not show it again.
            signInTextView.setOnClickListener { v: View? ->
                dialog.cancel()
                startActivity(Intent(applicationContext, PaywallLoginActivity::class.java))
            }
            val closeButton = dialog.findViewById<Button>(R.id.close_log_in_dialog)!!
            closeButton.setOnClickListener { v: View? -> dialog.cancel() }
            dialog.show()
        }
    }

    /**
     * Shows the rate-app dialog on every tenth call, unless rating prompts
     * were turned off (count of -1)
     */
    private fun showRatingDialog(): Boolean {
        // The incremented count is saved before the modulo test, so every call advances it. For
        // example, a stored 9 becomes 10 and the dialog shows; a stored 10 becomes 11 and false is
        // returned.
        val showRate = PrefUtils.getPrefRateAppCount(this)
        if (showRate == -1) {
            return false
        }
        var appLaunchCount = showRate
        appLaunchCount++
        PrefUtils.setPrefRateAppCount(this, appLaunchCount)
        if (appLaunchCount % 10 != 0) return false
        val fm = supportFragmentManager
        val tag = "rate-app-fragment"
        val rateDialogFragment = fm.findFragmentByTag(tag)
        val ft = fm.beginTransaction()
        // Any existing rate dialog is removed in the same transaction that adds the new one, so
        // only one stays attached; commitAllowingStateLoss lets this run even after state was
        // saved.
        if (rateDialogFragment != null) {
            ft.remove(rateDialogFragment)
        }
        ft.add(RateAppDialogFragment(), tag)
        ft.commitAllowingStateLoss()
        return true
    }

    /**
     * JvmOverloads also gives Java callers a no-argument form. It acts only while the activity is
     * showing and the device is neither connected nor connecting. Unless ignoreLastAlertShownTime
     * is set, it is throttled by contentTTL: with a TTL of 600000 ms and a dialog shown 300000 ms
     * ago, it returns false.
     */
    @JvmOverloads
    fun showConnectivityDialogIfNeeded(ignoreLastAlertShownTime: Boolean = false): Boolean {
        if (showing && !ReachabilityUtil.isConnectedOrConnecting(this)) {
            val currentTime = System.currentTimeMillis()
            val lastNoConnectionDialogShownTime =
                PrefUtils.getLastNoConnectionDialogShownTime(this)
            if (!ignoreLastAlertShownTime && currentTime - lastNoConnectionDialogShownTime < contentTTL) {
                return false
            }
            hideLoadingCurtain()
            if (showNetworkNotification) {
                // The shown time is saved only when the dialog is actually added, so a call made
                // while notifications are off does not restart the throttle.
                PrefUtils.setLastNoConnectionDialogShownTime(this, currentTime)
                val fm = supportFragmentManager
                val tag = "no-network-fragment"
                val noNetworkFragment = fm.findFragmentByTag(tag)
                val ft = fm.beginTransaction()
                if (noNetworkFragment != null) {
                    ft.remove(noNetworkFragment)
                }
                ft.add(NoNetworkDialogFragment(), tag)
                ft.commitAllowingStateLoss()
            }
            return true
        }
        return false
    }

    /**
     * A fragment found by tag counts as showing unless it is detached.
     */
    private fun isShowingDialogFragment(fragmentTag: String): Boolean {
        val fragmentManager = supportFragmentManager
        val targetFragment = fragmentManager.findFragmentByTag(fragmentTag)
        return targetFragment != null && !targetFragment.isDetached
    }

    /**
     * A null list, before any content was stored, counts as empty just like an empty one.
     */
    fun isEmptyContent(): Boolean {
        return articlesList == null || articlesList!!.isEmpty()
    }

    /**
     * Uses the strict isConnected check. A dialog is needed when offline and the given articles
     * are empty; a null collection falls back to the stored list. A stale dialog is removed when
     * the activity is not showing or the dialog is no longer needed, and one is added only when
     * showing, needed and not already attached. Both steps share one transaction, which is
     * committed only if something changed.
     */
    protected fun showNoDataDialogIfNeeded(articles: Collection<NativeContentStub>?) {
        val fm = supportFragmentManager
        val tag = "no-data-fragment"
        val noDataFragment = fm.findFragmentByTag(tag)
        val isNotConnected = !ReachabilityUtil.isConnected(this)
        val needToShowDialog = isNotConnected && (articles?.isEmpty() ?: isEmptyContent())
        var ft: FragmentTransaction? = null
        if (noDataFragment != null && (!showing || !needToShowDialog)) {
            ft = fm.beginTransaction()
            ft.remove(noDataFragment)
        }
        if (showing && needToShowDialog) {
            hideLoadingCurtain()
            if (noDataFragment == null) {
                if (ft == null) {
                    ft = fm.beginTransaction()
                }
                ft.add(NoDataDialogFragment(), tag)
            }
        }
        ft?.commitAllowingStateLoss()
    }

    /**
     * Holds the last list stored by updateContent, or the empty list set by onStart. It is null
     * until one of them runs and is read by the three-second fallback and by isEmptyContent.
     */
    @JvmField
    protected var articlesList: List<NativeContentStub>? = null
    /**
     * Filled lazily by the onboardingInitializer getter.
     */
    private var onboardingInitializerField: OnboardingInitializer? = null
    /**
     * Set only in onCreate when onboarding is shown; onResume and onBackPressed dismiss it through
     * this field.
     */
    private var onboardingFragment: BaseOnboardingFragment? = null
    /**
     * Bound to the main looper. It carries the delayed fallback from onStart and moves layout
     * refreshes from the async event thread to the main thread.
     */
    private lateinit var mainHandler: Handler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mainHandler = Handler(mainLooper)
        paywallUIHelper = PaywallUIHelper(this)
        sectionsLoaded = HashSet()
        logDebug = Log.isLoggable(TAG, Log.DEBUG)
        val application = RainbowApplication.getInstance()
        // Marks the main activity as created; onEventMainThread and onEventAsync ignore events
        // until this is set.
        application.isMainActivityCreated = true
        comicsIC = RainbowApplication.getInstance().comicsIC
        // Starts the all-sections refresh timing, which onEventAsync stops when a layout event
        // reports the sync finished.
        EventTimerLog.startTimingEvent(
            "front_refresh_all-sections",
            "front_refresh_all-sections"
        )
        showNetworkNotification = true
        val savedInstance = savedInstanceState != null
        // On recreation the activity still holds the launch intent, so deep links are parsed only
        // on a first creation to avoid replaying them.
        if (!savedInstance) {
            setDeeplink(intent)
        }
        lightSensorManager = LightSensorManager(this)
        isFreshStart = true
        val isPhone = Utils.isPhone(this)
        carouselHelper = CarouselHelper(this, isPhone)
        val onboardingInitializer = onboardingInitializer
        if (!savedInstance) {
            val onboardingService = onboardingInitializer.onboardingService
            val isDeprecatedApp = AppContext.isNoLongerSupported()
            val config = OnboardingService.getOnboardingConfig()

            // && binds tighter than ||. A deprecated app shows onboarding whenever any config
            // exists. A supported app shows it only when the config is enabled and the service
            // says it was not yet shown.
            if (isDeprecatedApp && config != null || !isDeprecatedApp && config?.enabled == true && !onboardingService.isShown) {
                onboardingFragment = BaseOnboardingFragment()
                // Added to android.R.id.content so it covers the whole content area above the
                // subclass layout.
                supportFragmentManager.beginTransaction().add(
                    android.R.id.content,
                    onboardingFragment!!
                ).commit()
            } else if (!Utils.IS_AMAZON_BUILD && RainbowApplication.getInstance().config
                    .isUnificationEnabled
            ) {
                val unificationOnboardingConfig = RainbowApplication
                    .getInstance().config.unificationOnboardingConfig
                // A missing unification config counts as non-dismissable. In that case the dialog
                // is shown whatever the stored preference says.
                val isNonDismissable =
                    unificationOnboardingConfig == null || unificationOnboardingConfig.nondismissable

                if (UnificationPrefs.shouldShowUnificationDialog(this) || isNonDismissable) {
                    if (unificationFragment == null) {
                        unificationFragment = UnificationFragment()
                    }
                    unificationFragment!!.show(supportFragmentManager, "UnificationFragment")
                }
            }
        }

    }

    /**
     * Results are forwarded to the unification fragment only under the same build and config
     * checks that created it in onCreate.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (!Utils.IS_AMAZON_BUILD && RainbowApplication.getInstance().config.isUnificationEnabled) {
            unificationFragment?.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * A relaunch from recents returns before anything is cleared, so the pending intents are kept.
     * Otherwise all five are reset, so at most one pending intent remains and it comes from this
     * intent. A null or action-less intent, or an unknown action, leaves all of them null.
     */
    private fun setDeeplink(deeplink: Intent?) {
        if (isLaunchedFromRecent(deeplink)) {
            return
        }

        pendingIntentBreakingNews = null
        pendingIntentBuySubscription = null
        pendingIntentWidgetLaunch = null
        pendingIntentSearchNews = null
        pendingIntentCarouselLaunch = null
        if (deeplink == null || deeplink.action == null) {
            return
        }
        when (deeplink.action) {
            "com.lorvalor.rainbow.appwidget.ACTION_WIDGET_TAPPED" -> pendingIntentWidgetLaunch = deeplink

            Intent.ACTION_VIEW -> {
                val data = deeplink.data
                // A VIEW intent with the app's own scheme is a sign-in link and goes to
                // AuthHelper. Any other VIEW intent is treated as a breaking-news link.
                if (data != null && "com.lorvalor.rainbow.android" == data.scheme) {
                    AuthHelper.handleMagicLinkAuth(this, data)
                } else {
                    pendingIntentBreakingNews = deeplink
                }
            }

            "com.lorvalor.rainbow.action_save_to_favorites_from_notification",
            "com.lorvalor.rainbow.action_share_from_notification" -> pendingIntentBreakingNews =
                deeplink

            "com.lorvalor.rainbow.PURCHASE_RAINBOW_SUBS" -> pendingIntentBuySubscription =
                deeplink

            "co.lorvalor.rainbow.action_open_article_from_search" -> pendingIntentSearchNews = deeplink
            "com.lorvalor.rainbow.action_open_article_from_carousel" -> pendingIntentCarouselLaunch = deeplink
        }
    }

    override fun onStart() {
        super.onStart()
        showNetworkNotification = true
        // If the application does not implement BackendHealthMonitor, or gives no observable, a
        // single healthy status is used. The subscriber still runs and can clear a leftover
        // failover flag.
        val healthMonitor = application as? BackendHealthMonitor<*>
        val observableHealth = healthMonitor?.getBackendHealthObservable()
        val backendHealthObservable =
            observableHealth?.subscribeOn(Schedulers.io())?.observeOn(AndroidSchedulers.mainThread())
                ?: Observable.just(BackendHealthStatus(true))
        // The subscription is kept in compSubscription. Health work runs on the io scheduler and
        // results are delivered on the main thread.
        compSubscription.add(backendHealthObservable.subscribe(object : CrashWrapper.CrashWrapperSubscriber() {
            override fun onNext(statusObj: Any?) {
                val status = statusObj as BackendHealthStatus
                // An unhealthy status with a fallback URL records the failover once in preferences
                // and logs it remotely. The activity then finishes and opens the URL in
                // SimpleWebViewActivity. An unhealthy status without a URL changes nothing.
                if (!status.isHealthy) {
                    if (!TextUtils.isEmpty(status.fallbackURL)) {
                        if (!PrefUtils.isFailoverActive(this@BaseMainActivity)) {
                            PrefUtils.setFailoverState(this@BaseMainActivity, true)
                            val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                            RemoteLog.e(
                                "Failover status, active = true, switch_over = " + simpleDateFormat.format(
                                    Date(System.currentTimeMillis())
                                ),
                                this@BaseMainActivity
                            )
                        }
                        finish()
                        SimpleWebViewActivity.launch(status.fallbackURL, this@BaseMainActivity)
                    }
                } else if (PrefUtils.isFailoverActive(this@BaseMainActivity)) {
                    val simpleDateFormat = SimpleDateFormat("yyyy-MM-dd hh:mm:ss")
                    RemoteLog.e(
                        "Failover status, active = false, switch_over = " + simpleDateFormat.format(
                            Date(System.currentTimeMillis())
                        ),
                        this@BaseMainActivity
                    )
                    PrefUtils.setFailoverState(this@BaseMainActivity, false)
                }
            }
        }))
        checkBackendHealth()
        // Registering a subscriber that is already registered makes EventBus throw, so
        // registration happens only when needed.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
        val now = System.currentTimeMillis()
        // The stop time from onStop is read and then reset to 0, so it is used once. For example,
        // with a TTL of 600000 ms and a stop 700000 ms ago, content is invalidated; a stored 0
        // never invalidates.
        val timestamp = PrefUtils.getMainActivityBackgroundTime(this)
        PrefUtils.setMainActivityBackgroundTime(this, 0)
        val shouldInvalidateContent =
            timestamp > 0 && now - timestamp >= contentTTL
        // The reset clears the view with an empty list and shows the curtain. It starts the
        // app-start timing, tagged cold or warm by whether the cache layout is empty, and requests
        // a single sync.
        if (isFreshStart || shouldInvalidateContent) {
            resetViewLocation()
            articlesList = ArrayList()
            updateViewContent(true, true, true, articlesList!!)
            loadingCurtain.visibility = View.VISIBLE
            EventTimerLog.startTimingEvent(
                "app_start_refresh", "app_start_refresh", "contentState=" +
                        if (RainbowApplication.getInstance().cacheManager.isLayoutEmpty(400)) "cold" else "warm"
            )
            RainbowApplication.getInstance().requestSingleSync(false, false)
            // After 3000 ms, if no layout event has filled articlesList yet, content is built
            // straight from the cache through updateAdapters. Otherwise the prompt chain runs,
            // unless the user guide is in use.
            mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    val layouts = articlesList
                    if (layouts == null || layouts.isEmpty()) {
                        updateAdapters(
                            object : OnUpdatedListener {
                                override fun onUpdated(articles: List<NativeContentStub>) {
                                    showNoDataDialogIfNeeded(articles)
                                    updateContent(articles, true)
                                }
                            }, null
                        )
                    } else {
                        if (userGuideController == null || userGuideController!!.isUserGuideNotInUse) {
                            showConnectivitySubscribeRatingPrompts()
                        }
                    }
                }
            }, 3000)
        } else if (userGuideController == null || userGuideController!!.isUserGuideNotInUse) {
            showConnectivitySubscribeRatingPrompts()
        }
    }

    override fun onResume() {
        super.onResume()
        // The static flag is set before the pending intents are handled, so dialogs raised by
        // those handlers see the activity as showing.
        BaseMainActivity.showing = true
        showNetworkNotification = true
        if (pendingIntentBreakingNews != null) {
            handleBreakingNewsNotifications(pendingIntentBreakingNews!!)
        } else if (pendingIntentWidgetLaunch != null) {
            handleWidgetLaunchIntent(pendingIntentWidgetLaunch!!)
        } else if (pendingIntentSearchNews != null) {
            handleSearchNews(pendingIntentSearchNews!!)
        } else if (pendingIntentCarouselLaunch != null) {
            handleCarouselLaunchIntent(pendingIntentCarouselLaunch!!)
        }

        // The light sensor is used only when the user has not opted out of night mode and the user
        // guide has been shown. Devices without the sensor only log a warning.
        if (!PrefUtils.neverAskForNightMode(this) && PrefUtils.isUserGuideShown(this)) {
            if (lightSensorManager.lightSensor != null) {
                lightSensorManager.environmentChangedListener = lightEnvChangedListener
                lightSensorManager.sensorManager.registerListener(
                    lightSensorManager.lightSensorListener,
                    lightSensorManager.lightSensor,
                    SensorManager.SENSOR_DELAY_NORMAL
                )
            } else {
                Log.w("LightSensorManager", "Light sensor in not supported")
            }
        }
        val onboardingInitializer = onboardingInitializer
        val onboardingService = onboardingInitializer.onboardingService
        // Onboarding is dismissed once the service reports it shown, except in a deprecated app,
        // where it stays up.
        if (onboardingFragment?.isVisible == true && onboardingService.isShown && !AppContext.isNoLongerSupported()) {
            onboardingFragment!!.dismiss()
        }

    }

    /**
     * Runs on every resume. When Utils reports an update is due, any existing update dialog is
     * replaced, with the force flag from the second value of the pair. Its tag is what
     * showConnectivitySubscribeRatingPrompts checks before trying other prompts.
     */
    override fun onPostResume() {
        super.onPostResume()
        val appToUpdateForceUpdate = Utils.isAppToBeUpdatedAndForced(
            this, RainbowApplication.getInstance().config.appUpdateConfig
        )
        if (appToUpdateForceUpdate.first) {
            val force = appToUpdateForceUpdate.second
            val dialogFragment = UpdateAppDialogFragment.getInstance(
                force,
                RainbowApplication.getInstance().config.appStoreUrl
            )
            val fm = supportFragmentManager
            val tag = "update-app-fragment"
            val rateDialogFragment = fm.findFragmentByTag(tag)
            val ft = fm.beginTransaction()
            if (rateDialogFragment != null) {
                ft.remove(rateDialogFragment)
            }
            ft.add(dialogFragment, tag)
            ft.commitAllowingStateLoss()
        }
    }

    override fun onPause() {
        // The flag is cleared before super.onPause, so dialog checks made during the pause already
        // see the activity as hidden.
        BaseMainActivity.showing = false
        super.onPause()
        showNetworkNotification = false
        lightSensorManager.disable()
        // After the first pause, onStart reloads only when the background time exceeds contentTTL.
        isFreshStart = false
        RainbowApplication.getInstance().textToSpeechController
        TextToSpeechController.onPause()
    }

    override fun onStop() {
        super.onStop()
        // Unregistering here pairs with the conditional registration in onStart.
        EventBus.getDefault().unregister(this)
        // Saves the stop time that the next onStart compares against contentTTL.
        PrefUtils.setMainActivityBackgroundTime(this, System.currentTimeMillis())
    }

    override fun onDestroy() {
        super.onDestroy()
        if (comicsIC != null) {
            comicsIC!!.changeIconOnClose()
        }
    }

    /**
     * Opens SearchActivity with no initial search string and returns true to mark the request
     * handled.
     */
    override fun onSearchRequested(): Boolean {
        onSearchRequestedHelper(null)
        return true
    }

    /**
     * Clears the pending subscription intent first so a later resume cannot handle it again. It
     * then cancels notification 1111, starts the paywall subscribe flow and sets the custom
     * transition animations.
     */
    protected fun handleBuySubscriptionIntent() {
        pendingIntentBuySubscription = null
        val notificationManager =
            getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(1111)
        RainbowApplication.getInstance().paywallConnector.subscribe(this)

        overridePendingTransition(
            R.anim.subscribe_enter,
            R.anim.subscribe_exit
        )
    }

    /**
     * Called with false whenever a MainActivityNotifiChangeEvent arrives.
     */
    abstract fun notifyDataChange(notify: Boolean)
    fun onSearchRequestedHelper(startWith: String?) {
        val i = Intent(this@BaseMainActivity, SearchActivity::class.java)
        // The search string extra may be null, as onSearchRequested passes.
        i.putExtra("searchString", startWith)
        startActivity(i)
    }

    /**
     * Overload for a plain article that is neither a deep link nor a shared push article.
     */
    protected fun popupNativeArticle(contentUrl: String?) {
        popupNativeArticle(contentUrl, false, false)
    }

    /**
     * Opens the single-article screen. The deep-linking and wpmm flags are copied from this
     * activity's current intent extras and default to false when absent.
     */
    protected fun popupNativeArticle(
        contentUrl: String?,
        isDeepLink: Boolean,
        fromShare: Boolean
    ) {
        val i = Intent(this@BaseMainActivity, SingleNativeContentActivity::class.java)
        i.putExtra(SingleNativeContentActivity.ContentURLExtraParam, contentUrl)
        i.putExtra(
            SingleNativeContentActivity.ScreenTypeExtraParam,
            2131492895
        )
        i.putExtra(SingleNativeContentActivity.IsPushArticleParam, isDeepLink)
        i.putExtra(SingleNativeContentActivity.IsSharingPushArticle, fromShare)
        if (intent != null) {
            val extras = intent.extras
            if (extras != null) {
                i.putExtra(
                    SingleNativeContentActivity.IsDeepLinkOrginated,
                    extras.getBoolean("co.lorvalor.rainbow.deep_linking_flag", false)
                )
                i.putExtra(
                    SingleNativeContentActivity.IsWpmmArticle,
                    extras.getBoolean("com.lorvalor.rainbow.wpmm_article_flag", false)
                )
            }
        }
        startActivity(i)
    }

    override fun onTrimMemory(level: Int) {}

    /**
     * Parses the new intent for pending deep links; the onResume that follows dispatches them.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setDeeplink(intent)
    }

    /**
     * EventBus delivers onEventMainThread handlers on the main thread. Progress is ignored until
     * the application marks the main activity as created.
     */
    fun onEventMainThread(progressUpdateEvent: ProgressUpdateEvent) {
        if (!RainbowApplication.getInstance().isMainActivityCreated) {
            return
        }
        showContentDownloadProgress(progressUpdateEvent)
    }

    /**
     * EventBus matches handlers by the onEvent method-name prefix and the single parameter type,
     * so renaming or changing the parameter stops delivery.
     */
    fun onEventMainThread(mainActivityNotificationChangeEvent: MainActivityNotifiChangeEvent?) {
        // DO NOT modify the signature of the method!
        notifyDataChange(false)
    }

    /**
     * Runs on an EventBus background thread and is synchronized with updateAdapters. An event
     * counts as terminal when the sync finished or nothing was updated or removed. A finished
     * event after a non-empty one resets the section set, stops the all-sections timing and
     * returns without a refresh. A non-empty event sets the flag and refreshes. An empty
     * unfinished event refreshes only once a non-empty event was seen.
     */
    @Synchronized
    fun onEventAsync(layoutUpdateEvent: LayoutUpdateEvent) {
        if (!RainbowApplication.getInstance().isMainActivityCreated) {
            return
        }
        Log.d(
            TAG,
            "event: started: " + layoutUpdateEvent.syncStarted + ", finished: " + layoutUpdateEvent.syncFinished + ", l: " + layoutUpdateEvent.layoutsUpdatedList
        )
        if (layoutUpdateEvent.syncFinished || layoutUpdateEvent.layoutsUpdatedList.isEmpty() && layoutUpdateEvent.removedSections.isEmpty()) {
            if (firstLayoutEventReceived) {
                if (layoutUpdateEvent.syncFinished) {
                    sectionsLoaded = HashSet()
                    firstLayoutEventReceived = false
                    EventTimerLog.stopTimingEventAndLog(
                        "front_refresh_all-sections",
                        "front_refresh_all-sections",
                        this,
                        false
                    )
                    return
                }
            }
        } else {
            firstLayoutEventReceived = true
        }
        if (firstLayoutEventReceived) {
            val toolSections =
                RainbowApplication.getInstance().cacheManager.rainbowToolSections.toRainbowSectionsIdsMap()
            var ls: String? = ""
            // ls is built only for the debug log. An id is recorded only when it is a known tool
            // section, does not equal that string resource ignoring case, and is not already in
            // the set.
            for (l in layoutUpdateEvent.layoutsUpdatedList) {
                ls += "$l "
                val isTool = toolSections.containsKey(l)
                if (l.equals(
                        getString(2131821004), ignoreCase = true
                    ) || !isTool || sectionsLoaded.contains(l)
                ) {
                    continue
                }
                sectionsLoaded.add(l)
            }
            // Removed sections are dropped from the loaded set so a later event can record them
            // again.
            if (layoutUpdateEvent.removedSections != null) {
                sectionsLoaded.removeAll(layoutUpdateEvent.removedSections)
            }
            // The logging name comes from the first updated id, so "Sports" gives
            // "front_refresh_sports". With no updates it is null and no timing is stopped.
            val finalLoggingName =
                if (layoutUpdateEvent.layoutsUpdatedList != null && !layoutUpdateEvent.layoutsUpdatedList.isEmpty()) "front_refresh_" + layoutUpdateEvent.layoutsUpdatedList[0].lowercase(Locale.getDefault()) else null
            currentArticle
            // AsyncTask must be started from the main thread, so the refresh is posted to
            // mainHandler instead of being started on this event thread.
            mainHandler.post(object : Runnable {
                override fun run() {
                    updateAdapters(
                        object : OnUpdatedListener {
                            override fun onUpdated(articles: List<NativeContentStub>) {
                                showNoDataDialogIfNeeded(articles)
                                updateContent(articles, false)
                            }
                        }, finalLoggingName
                    )
                }
            })
            Log.d(TAG, "onEventAsync LayoutUpdateEvent $ls")
        }
    }

    /**
     * Becomes true once a layout event updates or removes something, and false when a finished
     * sync has been handled.
     */
    private var firstLayoutEventReceived = false

    /**
     * The alert is shown only while the activity is not finishing; its OK button finishes the
     * activity.
     */
    fun onEventMainThread(lowStorageEvent: LowStorageEvent?) {
        val alertDialogBuilder = AlertDialog.Builder(this)
        alertDialogBuilder
            .setMessage("Looks like the device does not have enough space to download content")
        alertDialogBuilder.setPositiveButton("Ok",
            object : DialogInterface.OnClickListener {
                override fun onClick(dialog: DialogInterface, which: Int) {
                    finish()
                }
            })
        val alert = alertDialogBuilder.create()
        if (!isFinishing) {
            alert.show()
        }
    }

    /**
     * Builds the carousel list after an article tap. It takes the next one or two articles of the
     * tapped section, or the first two of the following section when the tap was on the last one.
     * It then adds the first two of each of the next three sections, wrapping from the last
     * section to the first, and converts the list asynchronously.
     */
    protected fun makeArticleListForCarousel(
        carouselItemsFetchListener: CarouselView.CarouselItemsFetchListener?, articleId: Int,
        sectionName: String
    ) {
        var listener: CarouselHelper.OnArticleRequestCompleteListener
        listener = object : CarouselHelper.OnArticleRequestCompleteListener {
            override fun onArticleRequestComplete(
                itemList: List<CarouselViewItem>,
                helper: CarouselHelper
            ) {
                // A result arriving after the activity began finishing is reported as null, like
                // an error.
                if (carouselItemsFetchListener != null) {
                    if (this@BaseMainActivity.isFinishing) {
                        carouselItemsFetchListener.onCarouselItemsFetched(null)
                    } else {
                        carouselItemsFetchListener.onCarouselItemsFetched(
                            itemList
                        )
                    }
                }
            }

            override fun onArticleRequestError() {
                carouselItemsFetchListener?.onCarouselItemsFetched(null)
            }
        }

        // Take care of getting the section Index, in case the section name is wrong

        var sectionNameIndex = -1
        // A section is matched by the section name of its first entry. When none matches, the
        // error path reports null and no list is built.
        for (i in carouselHelper.sections.indices) {
            if (carouselHelper.sections[i].valueAt(0).sectionName == sectionName) {
                sectionNameIndex = i
                break;
            }
        }
        if (sectionNameIndex < 0) {
            listener.onArticleRequestError()
        } else {
            val articleList: MutableList<NativeContentStub> = ArrayList()
            // Compares the tapped article's position with the last index. With four entries, a tap
            // at position 3 is the last, so the next section (wrapping to 0) supplies its first
            // two values.
            val clickedArticleIndexInLineup =
                carouselHelper.sections[sectionNameIndex].indexOfKey(articleId)
            val sizeOfArticleLineupInSection =
                carouselHelper.sections[sectionNameIndex].size() - 1
            if (clickedArticleIndexInLineup == sizeOfArticleLineupInSection) {
                sectionNameIndex += 1
                if (sectionNameIndex >= carouselHelper.sections.size) {
                    sectionNameIndex = 0
                }
                val article1 = carouselHelper.sections[sectionNameIndex].valueAt(0)
                val article2 = carouselHelper.sections[sectionNameIndex].valueAt(1)
                articleList.add(article1)
                articleList.add(article2)
            } else {
                // Keys are taken to follow on from articleId. When articleId + 1 has no entry,
                // CarouselHelper.handleGap picks the key to use.
                var nextKey = articleId + 1
                var clickedArticle =
                    carouselHelper.sections[sectionNameIndex][nextKey]
                if (clickedArticle == null) { // Handle gaps in the secondary stories
                    nextKey = CarouselHelper.handleGap(
                        carouselHelper.sections[sectionNameIndex], articleId
                    )
                    clickedArticle = carouselHelper.sections[sectionNameIndex][nextKey]
                }
                articleList.add(clickedArticle)

                //Handle 2 or more articles so display the second one
                if (clickedArticleIndexInLineup + 2 <= sizeOfArticleLineupInSection) {
                    // A second article is added only when at least two positions follow the tapped
                    // one. With last index 3, a tap at position 1 adds two articles; a tap at
                    // position 2 adds one.
                    var nextArticle = carouselHelper.sections[sectionNameIndex][nextKey + 1]
                    if (nextArticle == null) { // Handle gaps in the secondary stories
                        val nextIndex = CarouselHelper.handleGap(
                            carouselHelper.sections[sectionNameIndex], nextKey
                        )
                        nextArticle = carouselHelper.sections[sectionNameIndex][nextIndex]
                    }
                    articleList.add(nextArticle)
                }
            }

            // Add the first two stories of each of the next three sections.
            for (i in 1..3) {
                // Continues from the section already reached, so a tap on the last article of
                // section 4 out of 0..4 uses section 0 above and then sections 1, 2 and 3. Null
                // first or second values are skipped.
                sectionNameIndex += 1
                if (sectionNameIndex >= carouselHelper.sections.size) {
                    sectionNameIndex = 0
                }
                val primaryArticle = carouselHelper.sections[sectionNameIndex].valueAt(0)
                if (primaryArticle != null) {
                    articleList.add(primaryArticle)
                }
                val secondaryArticle = carouselHelper.sections[sectionNameIndex].valueAt(1)
                if (secondaryArticle != null) {
                    articleList.add(secondaryArticle)
                }
            }
            // The helper converts the stubs and reports through listener, which passes the items
            // or null to carouselItemsFetchListener.
            carouselHelper.createCarouselItemFromNativeContentStub(articleList, listener)
        }
    }

    override fun makeImageRequest(url: String, listener: OnCarouselImageLoadedListener) {
        carouselHelper.makeImageRequest(url, listener)
    }

    /**
     * True while a breaking-news intent is pending and the activity has an intent.
     */
    override fun isActivityLoadingPushAlert(): Boolean {
        return intent != null && pendingIntentBreakingNews != null
    }

    /**
     * Post-paywall verify calls are suppressed exactly while a push alert is loading.
     */
    override fun shouldSuppressPostPaywallInitVerifyCalls(): Boolean {
        return isActivityLoadingPushAlert()
    }

    /**
     * Results are kept in fields written by doInBackground and read by onPostExecute. The activity
     * is held through a WeakReference so a pending task does not keep a destroyed activity alive.
     */
    protected class UpdateTask : AsyncTask<Any?, Void, Any?> {
        private var sections: MutableList<SectionLayout>? = null
        private var isEmptyFavorites = false
        private var onUpdatedListener: OnUpdatedListener? = null
        private var articlesList: MutableList<NativeContentStub>? = null
        private var activityWeakReference: WeakReference<BaseMainActivity>? = null

        constructor(onUpdatedListener: OnUpdatedListener, activity: BaseMainActivity) {
            this.onUpdatedListener = onUpdatedListener
            activityWeakReference = WeakReference(activity)
        }

        /**
         * Runs on updateExecutor. It merges the tool-section order with the cached layouts, adds a
         * placeholder for sections with no cache, appends favorites, builds the flat article list
         * and adjusts the promo slot. It returns the logging name when one was passed.
         */
        override fun doInBackground(vararg params: Any?): Any? {
            Log.d(TAG, "Start time get Layouts [" + Date() + "]")
            val toolSections =
                RainbowApplication.getInstance().cacheManager.rainbowToolSections.toRainbowSectionsIdsMap()
            val sectionOrder = toolSections.keys
            val sectionLayouts = RainbowApplication.getInstance().cacheManager.getLayouts(
                sectionOrder
            )
            val favsLayout = RainbowApplication.getInstance().cacheManager.getSavedEntries(
                0
            )
            val layoutLength =
                sectionOrder.size + if (favsLayout != null) 1 else 0
            sections = ArrayList(layoutLength)
            var layoutPosition = 0
            val plutoSectionsIterator: Iterator<*> = toolSections.entries.iterator()
            while (plutoSectionsIterator.hasNext()) {
                val plutoSection =
                    plutoSectionsIterator.next() as Map.Entry<String, SectionConfig>
                val sectionId = plutoSection.key
                val sectionName = plutoSection.value.title
                var added = false
                // The search starts at layoutPosition, and each match moves that start forward by
                // one. For tool ids [a, b, c] and cached [a, c], a matches and the start becomes
                // 1. b finds nothing and gets an empty placeholder. c matches at 1, giving [a,
                // b(empty), c].
                for (i in layoutPosition until sectionLayouts.size) {
                    val sectionLayout = sectionLayouts[i]
                    if (sectionId == sectionLayout.id) {
                        layoutPosition++
                        sections!!.add(sectionLayout)
                        added = true
                        break
                    }
                }
                // A placeholder keeps every tool section in order with its title and id, even when
                // the cache has no layout for it.
                if (!added) {
                    val layout = SectionLayout()
                    layout.articles = ArrayList()
                    layout.name = sectionName
                    layout.id = sectionId
                    sections!!.add(layout)
                }
            }
            isEmptyFavorites = true
            // The favorites layout goes last; isEmptyFavorites stays true only when none was
            // found.
            if (favsLayout != null) {
                sections!!.add(favsLayout)
                isEmptyFavorites = false
            }

            // fix articles with lead
            bringLeadStoriesOnTop(sections!!)
            // When the first section has no articles after lead reordering, it is removed before
            // the list is flattened.
            val topStories = sections!![0]
            if (topStories != null && topStories.articles.isEmpty()) {
                sections!!.removeAt(0)
            }
            articlesList = createArticlesList(sections!!)
            val activity = if (activityWeakReference == null) null else activityWeakReference!!.get()
            // Adding ad
            var adAdded = false
            // The free-trial ad goes in at index 1 only when IS_AMAZON_BUILD is set and the launch
            // count is below 4. The trial must also have started less than 604800000 ms ago and
            // the list must be non-empty. For example, launch count 3 qualifies and 4 does not.
            if (activity != null) {
                val freeTrialSDt = PrefUtils.getFreeTrialStartDate(
                    activity
                )
                if (Utils.IS_AMAZON_BUILD && PrefUtils.getPrefAppLaunchedCount(activity) < 4 && freeTrialSDt != null && System.currentTimeMillis() - freeTrialSDt.time <= 604800000L) {
                    if (articlesList != null && articlesList!!.size > 0) {
                        val nativeContentStub: NativeContentStub = FreeTrialAdContentStub()
                        articlesList!!.add(1, nativeContentStub)
                        adAdded = true
                    }
                }
            }
            // Without a free-trial ad and with at least two articles, position 1 gets a login
            // promo with section id "topweb" when the activity allows it and that slot is not
            // already an ad or promo. Otherwise a promo found there is removed.
            if (!adAdded) {
                if (articlesList != null && articlesList!!.size >= 2) {
                    val nativeContentStub = articlesList!![1]
                    if (activity is AmazonFTLoginPromoHelper && activity.canShowArticleTakeOverLoginPromo()) {
                        if (nativeContentStub !is AdContentStub && nativeContentStub !is LoginPromoContentStub) {
                            val newAdd = LoginPromoContentStub()
                            newAdd.sectionId = "topweb"
                            articlesList!!.add(1, newAdd)
                        }
                    } else {
                        if (nativeContentStub is LoginPromoContentStub) {
                            articlesList!!.removeAt(1)
                        }
                    }
                }
            }
            // The single parameter is the logging name from updateAdapters, passed on as this
            // task's result.
            return if (params.size == 1) params[0] as String? else null
        }

        /**
         * Runs on the main thread. It calls onPostUpdate, then the listener, then stops the timing
         * event named by the key, and finally drops the activity reference. The listener is called
         * even if the activity is gone.
         */
        override fun onPostExecute(logKey: Any?) {
            val key = logKey as String?
            Log.d(TAG, "Update task onPostExecute: $key")
            val activity = activityWeakReference?.get()
            if (activity != null) {
                Log.d(TAG, "UpdateTask onPostExecute onPostUpdate")
                activity.onPostUpdate(sections!!, isEmptyFavorites)
            }
            val onUpdatedListener = onUpdatedListener
            val articlesList = articlesList
            if (onUpdatedListener != null && articlesList != null) {
                onUpdatedListener.onUpdated(articlesList)
            }
            if (key != null && activity != null) {
                EventTimerLog.stopTimingEventAndLog(
                    key, key, activity.applicationContext, false
                )
            }
            if (activityWeakReference != null) {
                activityWeakReference!!.clear()
                activityWeakReference = null
            }
        }

        /**
         * A cancelled task only drops its activity reference; neither onPostUpdate nor the
         * listener is called.
         */
        override fun onCancelled() {
            Log.e(TAG, "UpdateTask onCancelled")
            super.onCancelled()
            if (activityWeakReference != null) {
                activityWeakReference!!.clear()
                activityWeakReference = null
            }
        }

        companion object {
            /**
             * Moves each section's lead story to the front of its own article list by matching
             * contentUrl and skipping ad items. For example, [x, y, L, z] becomes [L, x, y, z]. A
             * lead already at index 0, or one not found, leaves the list as it is.
             */
            private fun bringLeadStoriesOnTop(sectionLayoutList: List<SectionLayout>) {
                for (section in sectionLayoutList) {
                    val articleList = section.articles
                    var leadIdx = -1
                    val leadStory = section.leadStory
                    if (leadStory != null && leadStory.contentUrl != null) {
                        val leadArticle =
                            articleList.firstOrNull { item -> !item.isAdContent && leadStory.contentUrl == item.contentUrl }
                        if (leadArticle != null) {
                            leadIdx = articleList.indexOf(leadArticle)
                        }
                    }
                    if (leadIdx > 0) {
                        val leadArticle = articleList[leadIdx]
                        articleList.removeAt(leadIdx)
                        articleList.add(0, leadArticle)
                    }
                }
            }
        }

        /**
         * Flattens the sections into one list, in order. On a non-phone device whose user passed
         * the free trial and is paywalled, every section except top stories, comics and horoscopes
         * is emptied first.
         */
        private fun createArticlesList(sectionLayoutList: List<SectionLayout>): MutableList<NativeContentStub> {
            val nativeContentStubList: MutableList<NativeContentStub> = ArrayList()
            val applyFreeTrialRules =
                RainbowApplication.getInstance().paywallConnector.passedFreeTrialNPaywalled() &&
                        !Utils.isPhone(RainbowApplication.getInstance())
            for (sectionLayout in sectionLayoutList) {
                // hide article list if not top stories, comics or horoscopes
                if (applyFreeTrialRules &&
                    RainbowApplication.getInstance().config.topStoriesSectionId != sectionLayout.id &&
                    "comics" != sectionLayout.id &&
                    "horoscopes" != sectionLayout.id
                ) {
                    sectionLayout.articles = ArrayList()
                }
                // skip sections without a url until the first articles have been added
                if (sectionLayout.contentUrl != null || !nativeContentStubList.isEmpty()) {
                    // Sections are skipped until one with a contentUrl is reached or articles are
                    // already collected. After the first non-empty addition, every later section
                    // is included.
                    val sectionArticlesContentStubList =
                        sectionLayout.articles
                    if (sectionArticlesContentStubList != null && !sectionArticlesContentStubList.isEmpty()) {
                        val canInsertAd =
                            RainbowApplication.canAppShowAds()
                        // Ad, login-promo and free-trial stubs are kept only when the app can show
                        // ads. The filtered list replaces the section's articles before they are
                        // appended.
                        sectionLayout.articles = sectionArticlesContentStubList.filterList(
                            object : Condition<NativeContentStub> {
                                override fun isSatisfy(nativeContentStub: NativeContentStub): Boolean {
                                    if (nativeContentStub is AdContentStub || nativeContentStub is LoginPromoContentStub || nativeContentStub is FreeTrialAdContentStub) { // ignore if ads shouldn't show
                                        return canInsertAd
                                    }
                                    return true
                                }
                            })
                    }
                    nativeContentStubList.addAll(sectionLayout.articles)
                }
            }
            return nativeContentStubList
        }
    }

    override fun sendException(throwable: Throwable) {}

    /**
     * The initializer is created with the application context on first use and reused afterwards
     * by onCreate, onResume and onBackPressed.
     */
    override val onboardingInitializer: OnboardingInitializer
        get() {
            if (onboardingInitializerField == null) {
                onboardingInitializerField = OnboardingInitializerImpl(applicationContext)
            }
            return onboardingInitializerField!!
        }

    /**
     * Starts the subscribe flow with the application context instead of the activity.
     */
    override fun signinClick() {
        RainbowApplication.getInstance().paywallConnector.subscribe(applicationContext)
    }

    /**
     * Back dismisses onboarding under the same rule as onResume; otherwise normal back handling
     * runs.
     */
    override fun onBackPressed() {
        val onboardingInitializer = onboardingInitializer
        val onboardingService = onboardingInitializer.onboardingService
        if (onboardingFragment?.isVisible == true && onboardingService.isShown && !AppContext.isNoLongerSupported()) {
            onboardingFragment!!.dismiss()
        } else {
            super.onBackPressed()
        }
    }

    companion object {
        private val TAG = BaseMainActivity::class.java.simpleName

        /**
         * One static single-thread executor serves every instance, so UpdateTasks from all main
         * activities run one at a time.
         */
        @JvmField
        val updateExecutor: ExecutorService =
            Executors.newSingleThreadExecutor(NamedPoolThreadFactory("main-update"))

        /**
         * Flag to check if the Activity is in foreground
         */
        @JvmField
        var showing = false

        /**
         * Extra key built from the NativeFullGalleryActivity simple class name plus ".userGuide".
         */
        @JvmField
        val userGuideParam = NativeFullGalleryActivity::class.java.simpleName + ".userGuide"

        /**
         * Read from the config on every access. It serves both as the background time after which
         * onStart reloads and as the throttle window for the no-network dialog.
         */
        private val contentTTL: Long
            get() = RainbowApplication.getInstance().config.contentTTL

        /**
         * Android sets FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY when the task is reopened from recents.
         * setDeeplink uses this check so an old launch intent is not treated as a new deep link.
         */
        private fun isLaunchedFromRecent(intent: Intent?): Boolean {
            return (intent!!.flags and Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY
        }
    }
}
