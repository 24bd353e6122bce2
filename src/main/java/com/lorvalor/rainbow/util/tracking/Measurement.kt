/*
 * Collects analytics events for the app and hands them to FirebaseTrackingManager. Each public
 * track method starts from a MeasurementMap that already holds the device-wide fields (connection
 * type, build type, user agent, versions, night mode, sample segment, launch source). It then adds
 * fields keyed by Evars values for that event and sends the map with an event key through
 * trackAction or trackState. Most of the work is queued on updateExecutor, a single background
 * thread, so tasks run one at a time in submit order. Several methods return the map before their
 * queued task has filled it. init must run first: it stores the MeasurementConfig flags that gate
 * configuration and sending, and it fills the shared device fields on a separate thread.
 * Process-wide state in the companion links separate calls: the pending path-to-view, the launch
 * source, the scroll dedup sets and the pager position.
 */
package com.lorvalor.rainbow.util.tracking

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import android.net.Uri
import android.os.Build
import android.os.Process
import android.text.TextUtils
import android.util.Log
import android.webkit.WebSettings
import android.webkit.WebView

import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.evrerel.util.Util
import com.lorvalor.android.paywall.PaywallService
import com.lorvalor.rainbow.RainbowApplication
import com.lorvalor.rainbow.model.AdContentStub
import com.lorvalor.rainbow.model.NativeContentStub
import com.lorvalor.rainbow.model.TrackingInfo
import com.lorvalor.rainbow.model.nativecontent.NativeContent
import com.lorvalor.rainbow.util.PrefUtils
import com.lorvalor.rainbow.util.ThemeHelper
import com.lorvalor.rainbow.util.UIUtils
import com.lorvalor.rainbow.util.Utils
import com.lorvalor.rainbow.views.phlick.IPhlickView
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager
import com.lorvalor.util.NamedPoolThreadFactory

import java.lang.reflect.Constructor
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.HashSet
import java.util.Locale
import java.util.Random
import java.util.TimeZone
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class Measurement {

    companion object {
        private val TAG = Measurement::class.java.simpleName
        /**
         * Path-to-view values for which the private trackAction and trackLaunchFromSearch skip
         * mongoDbTrack. The check uses the raw argument before lowercasing, so "Swipe" would not
         * match.
         */
        private val mongoPageViewFilter = HashSet<String>().apply { add("swipe") }

        /**
         * Sends a section-completed event when the pager moves forward into a different section,
         * and returns whether it sent one. It then stores the new position and section for the
         * next call, whether or not an event was sent. A null sectionId keeps the current section,
         * so such a call never counts as a change. The event passes "swipe" as path-to-view, which
         * mongoPageViewFilter keeps out of mongoDbTrack.
         */
        @JvmStatic fun trackSectionChange(context: Context?, position: Int, sectionId: String?,
                               viewState: RainbowViewPager.ViewState,
                               contentStub: NativeContentStub?): Boolean {
            // When the previous and new positions are both even, a forward step is 2; otherwise it
            // is 1. For example, 4 to 6 counts as forward (step 2), and so do 3 to 4 and 4 to 5
            // (step 1), while 6 to 4 does not. lastPagerPosition starts at -1, and -1 % 2 is -1 in
            // Kotlin, so the first call uses step 1 and position 0 counts as forward.
            val step: Int = if (lastPagerPosition % 2 == 0 && position % 2 == 0) {
                2
            } else 1
            val isSectionChange = position == lastPagerPosition + step
            var sectionCompleted = false

            // Section ids are compared lowercased, so "Sports" and "sports" are the same section.
            val newSectionId = sectionId?.lowercase(Locale.getDefault()) ?: currentSectionId
            if (currentSectionId != null) {// no previous section yet
                if (newSectionId != currentSectionId && isSectionChange && currentSectionId != newSectionId) {
                    // Reports the section being left (currentSectionId) as the section id, not the
                    // new one. Pagination is "page-load" in full view and "pinch-view" otherwise,
                    // and the content type is "bundle".
                    trackAction(context, Events.EVENT_SECTION_COMPLETED, "swipe", if (viewState == RainbowViewPager.ViewState.FULLVIEW) "page-load" else "pinch-view", currentSectionId, null, "bundle", "", contentStub)
                    sectionCompleted = true
                }
            }
            // Updated on every call, even when no event is sent, so the next comparison is always
            // against the latest position.
            lastPagerPosition = position
            currentSectionId = newSectionId
            return sectionCompleted
        }

        /**
         * Phone counterpart of trackSectionChange: a change counts only when position is exactly
         * one past lastPagerPosition, with no even-step rule. It shares lastPagerPosition and
         * currentSectionId with trackSectionChange, so each call compares against whichever of the
         * two methods ran last.
         */
        @JvmStatic fun trackSectionChangePhone(context: Context?, position: Int, sectionId: String?,
                                    view: IPhlickView?, node: NativeContentStub?): Boolean {
            val isSectionChange = position == lastPagerPosition + 1
            var sectionCompleted = false

            val newSectionId = sectionId?.lowercase(Locale.getDefault()) ?: currentSectionId
            if (currentSectionId != null) {// no previous section yet
                if (newSectionId != currentSectionId && isSectionChange && currentSectionId != newSectionId) {
                    // view is dereferenced only when a change is detected, so it must be non-null
                    // in that case. Pagination is "browse" when the view is in browse mode and
                    // "page-load" otherwise.
                    trackAction(context, Events.EVENT_SECTION_COMPLETED, "swipe", if (view!!.isBrowseView()) "browse" else "page-load", currentSectionId, null, "bundle", "", node)
                    sectionCompleted = true
                }
            }
            lastPagerPosition = position
            currentSectionId = newSectionId
            return sectionCompleted
        }

        /**
         * Must run before any event reaches trackAction or trackState, because measurementConfig
         * is lateinit and reading it earlier throws. It returns at once; the device fields are
         * filled later on a new background-priority thread, so events built in the meantime may
         * still carry the field defaults.
         */
        fun init(context: Context?, config: MeasurementConfig) {
            measurementConfig = config
            // configure on a separate background-priority thread
            val deferredInitWorkThread = Thread(object : Runnable {
                override fun run() {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND)
                    configureAppMeasurement(context)
                }
            })
            deferredInitWorkThread.start()
        }

        /**
         * Fills the companion's device-wide fields that getMeasurementMap copies into every map,
         * and creates the FirebaseTrackingManager that trackAction and trackState send through.
         * When canConfigureAppMeasurement is false nothing is set, so firebaseTrackingManager
         * stays null and every send is dropped. Each run replaces both scroll dedup sets with
         * empty ones, so pages already reported can be reported again.
         */
        fun configureAppMeasurement(context: Context?) {
            if (!measurementConfig.canConfigureAppMeasurement) {
                return
            }
            // Cached for the base map; trackWithTrackingInfo detects the connection type again for
            // each event it sends.
            connectionType = Util.detectConnectionType(context)
            userAgent = detectUserAgent(context)
            reportedSet = HashSet()
            reportedStartSet = HashSet()
            appVersion = detectAppVersion(context)
            androidVersion = Utils.detectAndroidVersion()
            buildType = "app-rainbow-android:" + (if (Utils.IS_AMAZON_BUILD) "amazon" else "google")
            // Draws the sample segment only if it is still -1, so the value picked on first use
            // stays fixed for the life of the process.
            pageViewSampleSegment = getPageViewSampleSegment()
            nightModeEnabled = isNightModeEnabled(context)
            // Read once here; a later change to the stored free-trial start date appears only
            // after configureAppMeasurement runs again.
            appPurchaseDate = PrefUtils.getFreeTrialStartDate(context)
            firebaseTrackingManager = FirebaseTrackingManager(context)
        }

        /**
         * Builds a new map on each call from the cached device fields. Unlike the private overload
         * that takes a Context, it adds no orientation and uses the cached night-mode flag.
         */
        @JvmStatic fun getMeasurementMap(): MeasurementMap<String, Any?> {
            val measurementMap = MeasurementMap<String, Any?>()
            // connectionType starts as "offline" and is only reassigned by
            // configureAppMeasurement. So this branch runs only after an earlier configuration
            // stored null from Util.detectConnectionType, and it then configures on the calling
            // thread.
            if (connectionType == null) {
                configureAppMeasurement(RainbowApplication.getInstance().applicationContext)
            }
            setConnectionType(measurementMap, connectionType)
            setBuildType(measurementMap, buildType)
            // Besides writing the segment string, this refreshes the shared isTargetDevice flag
            // from the current filtering percentage.
            setPageViewSampleSegment(measurementMap)
            setUserAgent(measurementMap, userAgent)
            setAndroidVersion(measurementMap, androidVersion)
            setAppVersion(measurementMap, appVersion)
            setNightMode(measurementMap, nightModeEnabled)
            setAppAvailabledate(measurementMap, appPurchaseDate)
            setAppLaunchSourceInMap(measurementMap, appLaunchSource)
            return measurementMap
        }

        /**
         * Same as the public overload, but it adds orientation from the Context's configuration
         * and rereads night mode instead of using the cached flag. context must be non-null,
         * because it is dereferenced to detect the orientation.
         */
        private fun getMeasurementMap(context: Context?): MeasurementMap<String, Any?> {
            val measurementMap = MeasurementMap<String, Any?>()
            if (connectionType == null) {
                configureAppMeasurement(context!!.applicationContext)
            }
            setConnectionType(measurementMap, connectionType)
            setBuildType(measurementMap, buildType)
            // trackNavigation and trackExpand read isTargetDevice right after this method returns,
            // so the refresh done by setPageViewSampleSegment below is what their sample filter
            // sees.
            setOrientation(measurementMap, detectOrientation(context!!))
            setPageViewSampleSegment(measurementMap)
            setUserAgent(measurementMap, userAgent)
            setAndroidVersion(measurementMap, androidVersion)
            setAppVersion(measurementMap, appVersion)
            setNightMode(measurementMap, isNightModeEnabled(context))
            setAppAvailabledate(measurementMap, appPurchaseDate)
            setAppLaunchSourceInMap(measurementMap, appLaunchSource)
            return measurementMap
        }

        @JvmStatic fun getUserAgent(): String? {
            return Measurement.userAgent
        }

        /**
         * Each read can change state. On a Utils.IS_AMAZON_BUILD build whose free trial has
         * expired, for a user who is not premium, the getter clears the connector's paywall
         * tracking info before reading it back. Callers pass the result to setSubscriberType,
         * which leaves the key out when the value is empty.
         */
        internal val subscriberType: String?
            get() {
                val isFireFreeTrialEnabled = Utils.IS_AMAZON_BUILD && RainbowApplication.getInstance().paywallConnector.expiredFreeTrial()
                if (PaywallService.getInstance().isPremiumUser == false && isFireFreeTrialEnabled) {
                    PaywallService.getConnector().setPaywallTrackingInfo(null)
                }
                return PaywallService.getConnector().paywallTrackingInfo
            }

        private fun setAndroidVersion(measurementMap: MeasurementMap<String, Any?>, androidVersion: String?) {
            measurementMap[Evars.ANDROID_VERSION.value] = androidVersion
        }

        private fun setAppVersion(measurementMap: MeasurementMap<String, Any?>, appVersion: String?) {
            measurementMap[Evars.APP_VERSION_NUMBER.value] = appVersion
        }

        private fun setNightMode(measurementMap: MeasurementMap<String, Any?>, nightModeEnabled: Boolean) {
            measurementMap[Evars.NIGHT_MODE.value] = if (nightModeEnabled) "night" else "day"
        }

        fun setBlogName(measurementMap: MeasurementMap<String, Any?>, blogName: String?) {
            measurementMap[Evars.BLOG_NAME.value] = blogName
        }

        fun setConnectionType(measurementMap: MeasurementMap<String, Any?>, connectionType: String?) {
            measurementMap[Evars.CONNECTION_TYPE.value] = connectionType
        }

        fun setBuildType(measurementMap: MeasurementMap<String, Any?>, buildType: String?) {
            measurementMap[Evars.BUILD_TYPE.value] = buildType
        }

        fun setContentAuthor(measurementMap: MeasurementMap<String, Any?>, contentAuthor: String?) {
            measurementMap[Evars.CONTENT_AUTHOR.value] = contentAuthor
        }

        fun setContentType(measurementMap: MeasurementMap<String, Any?>, contentType: String?) {
            measurementMap[Evars.CONTENT_TYPE.value] = contentType
        }

        fun setInterface(measurementMap: MeasurementMap<String, Any?>, iface: String?) {
            measurementMap[Evars.CONTENT_INTERFACE.value] = iface
        }

        fun setComicsSubsection(measurementMap: MeasurementMap<String, Any?>, comicsSubsection: String?) {
            measurementMap[Evars.COMICS_CONTENT_SUBSECTION.value] = comicsSubsection
        }

        fun setContentSource(measurementMap: MeasurementMap<String, Any?>, contentSource: String?) {
            measurementMap[Evars.CONTENT_SOURCE.value] = contentSource
        }

        fun setContentUrl(measurementMap: MeasurementMap<String, Any?>, contentUrl: String?) {
            measurementMap[Evars.CONTENT_URL.value] = contentUrl
        }

        fun setOrientation(measurementMap: MeasurementMap<String, Any?>, orientation: String?) {
            measurementMap[Evars.ORIENTATION.value] = orientation
        }

        /**
         * Unlike detectOrientation, this overload never yields "unknown": anything
         * UIUtils.isPortrait does not report as portrait is recorded as "landscape". It overwrites
         * any orientation already in the map.
         */
        fun setOrientation(measurementMap: MeasurementMap<String, Any?>, context: Context?) {
            val orientation = if (UIUtils.isPortrait(context)) "portrait" else "landscape"
            measurementMap[Evars.ORIENTATION.value] = orientation
        }

        fun setPagination(measurementMap: MeasurementMap<String, Any?>, pagination: String?) {
            measurementMap[Evars.PAGINATION.value] = pagination
        }

        /**
         * Lowercases with the default locale, so page names reach the map lowercased whatever the
         * caller passed; null is stored as null.
         */
        fun setPageName(measurementMap: MeasurementMap<String, Any?>, pageName: String?) {
            measurementMap[Evars.PAGE_NAME.value] = pageName?.lowercase(Locale.getDefault())
        }

        fun setPushId(measurementMap: MeasurementMap<String, Any?>, pushId: String?) {
            measurementMap[Evars.PUSH_NOTIFICATION_ID.value] = pushId
        }

        fun setPushAction(measurementMap: MeasurementMap<String, Any?>, pushAction: String?) {
            measurementMap[Evars.PUSH_ACTION.value] = pushAction
        }

        fun setAnalyticsId(measurementMap: MeasurementMap<String, Any?>, analyticsId: String?) {
            measurementMap[Evars.ANALYTICS_ID.value] = analyticsId
        }

        fun setPushTimestamp(measurementMap: MeasurementMap<String, Any?>, ts: String?) {
            measurementMap[Evars.PUSH_TIMESTAMP.value] = ts
        }

        fun setPushKicker(measurementMap: MeasurementMap<String, Any?>, kicker: String?) {
            measurementMap[Evars.PUSH_KICKER.value] = kicker
        }

        fun setPushHeadline(measurementMap: MeasurementMap<String, Any?>, headline: String?) {
            measurementMap[Evars.PUSH_HEADLINE.value] = headline
        }

        fun setVideoName(measurementMap: MeasurementMap<String, Any?>, videoName: String?) {
            measurementMap[Evars.VIDEO_NAME.value] = videoName
        }

        fun setMenuName(measurementMap: MeasurementMap<String, Any?>, menuName: String?) {
            measurementMap[Evars.MENU_NAME.value] = menuName
        }

        fun setSearchKeywords(measurementMap: MeasurementMap<String, Any?>, keywords: String?) {
            measurementMap[Evars.SEARCHED_KEYWORD.value] = keywords
        }

        /**
         * A null subsection is stored as "" rather than null, so the key is always present after
         * this call; other values are lowercased.
         */
        fun setSubsection(measurementMap: MeasurementMap<String, Any?>, subSection: String?) {
            val subSectionOut = subSection?.lowercase(Locale.getDefault()) ?: ""
            measurementMap[Evars.CONTENT_SUBSECTION.value] = subSectionOut
        }

        private fun setUserAgent(measurementMap: MeasurementMap<String, Any?>, userAgent: String?) {
            measurementMap[Evars.USER_AGENT.value] = userAgent
        }

        /**
         * Writes a summary string and, as a side effect, updates the shared isTargetDevice flag. A
         * device is a target when the configured filtering percentage is greater than its segment,
         * which lies from 0 to 99. For example, a percentage of 30 and a segment of 12 make
         * isTargetDevice true and, with filtering enabled, give "30:70,12,Enabled,Collected". A
         * segment of 45 would give "30:70,45,Enabled,NotCollected".
         */
        private fun setPageViewSampleSegment(measurementMap: MeasurementMap<String, Any?>) {
            RainbowApplication.getInstance().applicationContext
            val pageViewFilteringPercentage = RainbowApplication.getInstance().config.pageViewFilteringPercentage
            pageViewSampleSegment = getPageViewSampleSegment()
            isTargetDevice = pageViewFilteringPercentage > pageViewSampleSegment
            val filteringPercentage = pageViewFilteringPercentage.toInt()
            val format = "%d:%d,%d,%s,%s"
            val contentSampleSegmentString = String.format(format, filteringPercentage, 100 - filteringPercentage, pageViewSampleSegment, if (RainbowApplication.getInstance().config.pageViewFilterEnabled) "Enabled" else "NotEnabled", if (isTargetDevice) "Collected" else "NotCollected")
            measurementMap[Evars.PAGE_VIEW_SAMPLE_SEGMENT.value] = contentSampleSegmentString
            Log.d(TAG, "setPageViewSampleSegment $contentSampleSegmentString")
        }

        fun setPathToView(measurementMap: MeasurementMap<String, Any?>, pathToView: String?) {
            measurementMap[Evars.PATH_TO_VIEW.value] = pathToView
        }

        fun setPushNotificationName(measurementMap: MeasurementMap<String, Any?>, pushName: String?) {
            measurementMap[Evars.PUSH_NOTIFICATION_NAME.value] = pushName
        }

        fun setAccountLoggingState(measurementMap: MeasurementMap<String, Any?>, loggingState: String?) {
            measurementMap[Evars.USER_LOGGED_INFO.value] = loggingState
        }

        internal fun setUUID(measurementMap: MeasurementMap<String, Any?>, uuid: String?) {
            measurementMap[Evars.UUID.value] = uuid
        }

        /**
         * Skips null and empty values, so the key is absent rather than stored empty.
         */
        internal fun setSubscriberType(measurementMap: MeasurementMap<String, Any?>, subscriberType: String?) {
            if (TextUtils.isEmpty(subscriberType)) {
                return
            }
            measurementMap[Evars.USER_SUBSCRIBER_TYPE.value] = subscriberType
        }

        private fun setMetValue(measurementMap: MeasurementMap<String, Any?>, meterValue: String?) {
            measurementMap[Evars.OVERLAY_METER_VALUE.value] = meterValue
        }

        private fun setLoginType(measurementMap: MeasurementMap<String, Any?>, value: String?) {
            measurementMap[Evars.LOGIN_TYPE.value] = value
        }

        private fun setRainbowIapState(measurementMap: MeasurementMap<String, Any?>, state: String?) {
            measurementMap[Evars.RAINBOW_IAP_INDEX.value] = state
        }

        /**
         * SimpleDateFormat is not thread-safe, so the shared MM/dd/yyyy formatter is used under
         * its own lock. A null date leaves the key out.
         */
        private fun setAppAvailabledate(measurementMap: MeasurementMap<String, Any?>, date: Date?) {
            if (date != null) {
                val formattedDate = synchronized(SDF_MMDDYYYY) { SDF_MMDDYYYY.format(date) }
                measurementMap[Evars.APP_AVAILABLE_DATE.value] = formattedDate
            }
        }

        /**
         * Stores the enum constant's current string value, which for DEEP_LINK may have been
         * rewritten by trackDeepLink. A null source leaves the key out.
         */
        private fun setAppLaunchSourceInMap(measurementMap: MeasurementMap<String, Any?>, value: APP_LAUNCH_SOURCE?) {
            if (value != null) {
                measurementMap[Evars.APP_LAUNCH_SOURCE.value] = value.value
            }
        }

        /**
         * A null value never clears the stored source; use resetAppLaunchSource to replace it.
         */
        @JvmStatic fun setAppLaunchSource(value: APP_LAUNCH_SOURCE?) {
            // only the first launch source is kept until it is reset
            if (appLaunchSource == null) {
                if (value != null) {
                    appLaunchSource = value
                }
            }
        }

        /**
         * Clears the stored source and then applies the first-wins rule. The given value therefore
         * always replaces the old one, unless it is null, in which case the source is left null.
         */
        @JvmStatic fun resetAppLaunchSource(value: APP_LAUNCH_SOURCE?) {
            Measurement.appLaunchSource = null
            setAppLaunchSource(value)
        }

        /**
         * Queues a page-view state for content that has TrackingInfo and returns the caller's map
         * at once. The queued task fills that same map later on updateExecutor, so at return it
         * holds only what the caller put in. When trackingInfo is null the task returns before
         * touching the map, and nothing is sent.
         */
        @JvmStatic fun trackWithTrackingInfo(measurementMap: MeasurementMap<String, Any?>, trackingInfo: TrackingInfo?, ctx: Context?, pathToView: String?, sectionIdRef: String?): MeasurementMap<String, Any?> {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    if (trackingInfo == null) {
                        return
                    }
                    PaywallService.getInstance()
                    val wpUser = PaywallService.getLoggedInUser()
                    setConnectionType(measurementMap, Util.detectConnectionType(ctx))
                    // An explicit contentSubsection wins; otherwise getSubsection picks the field
                    // by content type.
                    setSubsection(measurementMap, if (trackingInfo.contentSubsection == null) getSubsection(trackingInfo) else trackingInfo.contentSubsection)
                    measurementMap[Evars.CONTENT_SOURCE.value] = trackingInfo.contentSource
                    setContentAuthor(measurementMap, trackingInfo.contentAuthor)
                    setPagination(measurementMap, "page-load")
                    setSearchKeywords(measurementMap, trackingInfo.searchKeywords)
                    setBlogName(measurementMap, trackingInfo.blogName)
                    setPageName(measurementMap, horoscopeAwarePageName(trackingInfo.pageName))
                    // contentTypeForSection gets the raw page name here, so a page name containing
                    // "horoscopes" forces content type "horoscopes".
                    setContentType(measurementMap, contentTypeForSection(trackingInfo.pageName, trackingInfo.contentType))
                    putSiteSection(measurementMap, trackingInfo.channel)
                    setPathToView(measurementMap, pathToView)
                    setAccountLoggingState(measurementMap, if (wpUser != null) wpUser.signedInThrough else "anonymous")

                    // Add uuid
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    // The partner id is put only for a logged-in user; otherwise the key is
                    // absent.
                    wpUser?.let {
                        measurementMap[Evars.PARTNER_PROGRAM_ID.value] = wpUser.partnerId
                    }
                    setSubscriberType(measurementMap, subscriberType)
                    measurementMap[Evars.ARC_ID.value] = trackingInfo.contentId
                    // Must come after the content URL is in the map, because getMeterValue
                    // compares that URL with wpmmArticleContentId. trackPageInView sets the URL
                    // before calling this method.
                    setMetValue(measurementMap, getMeterValue(measurementMap))
                    measurementMap[Evars.APP_SECTION.value] = sectionIdRef
                    trackState(Events.EVENT_PAGE_VIEW.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Sends through trackState, so it is gated by canTrackState rather than canTrackAction.
         * The page name is fixed to "external-link" and the link goes in its own field.
         */
        @JvmStatic fun trackExternalLink(measurementMap: MeasurementMap<String, Any?>, externalLink: String?): MeasurementMap<String, Any?> {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, "external-link")
                    measurementMap[Evars.EXTERNAL_LINK.value] = externalLink
                    trackState(Events.EVENT_EXTERNAL_LINK.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Sends at most one scroll event per page name for each kind. First-scroll events are
         * remembered in reportedStartSet and later ones in reportedSet, so a page can produce one
         * of each. For example, the first call with firstEvent true for page "a" sends
         * EVENT_SCROLL_FIRST_TIME and records "a". A second such call sends nothing, while a call
         * with firstEvent false still sends EVENT_SCROLL once. A null article returns before
         * anything is queued.
         */
        @JvmStatic fun trackArticleScroll(article: NativeContent?, sectionId: String?, sourceUrl: String?, firstEvent: Boolean, pinch: Boolean, autoCarousel: Boolean,
                               autoCarouselIndex: Int, pathIn: String?, sectionReferrer: String?) {
            if (article == null) {
                return
            }
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = MeasurementMap<String, Any?>()
                    val trackingInfo = article.omniture
                    // The set is read on the single worker thread, so each queued task sees the
                    // pages recorded by the tasks queued before it.
                    val existsReportedArticle = reportedSetFor(firstEvent)
                    if (trackingInfo != null) {
                        if (!existsReportedArticle.contains(trackingInfo.pageName)) {
                            setSubsection(measurementMap, getSubsection(trackingInfo))
                            putSiteSection(measurementMap, trackingInfo.channel)
                            measurementMap[Evars.APP_SECTION.value] = sectionReferrer
                            val contentType = trackingInfo.contentType
                            setContentType(measurementMap, contentTypeForSection(sectionId, contentType))
                            // A non-empty pathIn further down overwrites this carousel path.
                            if (autoCarousel) setPathToView(measurementMap, "recircmodule_article_end" + autoCarouselIndex)
                            measurementMap[Evars.CONTENT_SOURCE.value] = trackingInfo.contentSource
                            setContentAuthor(measurementMap, trackingInfo.contentAuthor)
                            setOrientation(measurementMap, detectOrientation(RainbowApplication.getInstance().applicationContext))
                            setPageName(measurementMap, horoscopeAwarePageName(trackingInfo.pageName))
                            setPagination(measurementMap, if (pinch) "pinch-view" else "page-load")
                            setContentUrl(measurementMap, article.sourceUrl)
                            setBuildType(measurementMap, buildType)
                            setPageViewSampleSegment(measurementMap)
                            //Set ARC_ID
                            measurementMap[Evars.ARC_ID.value] = trackingInfo.arcId
                            //Set Launch source
                            setAppLaunchSourceInMap(measurementMap, appLaunchSource)
                            setFirstPublishedDate(measurementMap, trackingInfo.firstPublishedDate)
                            putAuthorId(measurementMap, trackingInfo.authorId)
                            putNewsroomDesk(measurementMap, trackingInfo.newsroomDesk)
                            putNewsroomSubDesk(measurementMap, trackingInfo.newsroomSubdesk)
                            putContentTopics(measurementMap, trackingInfo.contentTopics)
                            putTrackingTags(measurementMap, trackingInfo.trackingTags)
                            if (!TextUtils.isEmpty(pathIn)) {
                                setPathToView(measurementMap, pathIn)
                            }

                            //Paywall
                            trackPaywallInfo(measurementMap)
                            // The event key follows firstEvent, matching the set that
                            // reportedSetFor returned.
                            trackAction(if (firstEvent) Events.EVENT_SCROLL_FIRST_TIME.key else Events.EVENT_SCROLL.key, measurementMap)
                            mongoDbTrack(sourceUrl, measurementMap)
                            // Recorded only after sending, and only on this path. When
                            // TrackingInfo is missing nothing is recorded, so a later call for the
                            // same article tries again.
                            existsReportedArticle.add(trackingInfo.pageName)
                            return
                        }
                    } else {
                        Log.w(TAG, String.format("Omniture has not been initialized skipping %s", article.contentUrl))
                    }
                }
            })
        }

        /**
         * Adds the paywall and login fields shared by the scroll trackers. Call it after the
         * content URL is in the map, because the meter value is "not-metered" only when that URL
         * equals wpmmArticleContentId. LOGIN_TYPE and USER_LOGGED_INFO receive the same value.
         */
        fun trackPaywallInfo(measurementMap: MeasurementMap<String, Any?>) {
            if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
            PaywallService.getInstance()
            val wpUser = PaywallService.getLoggedInUser()
            setLoginType(measurementMap, if (wpUser == null) "anonymous" else wpUser.signedInThrough)
            setMetValue(measurementMap, getMeterValue(measurementMap))
            setSubscriberType(measurementMap, subscriberType)
            setAccountLoggingState(measurementMap, if (wpUser != null) wpUser.signedInThrough else "anonymous")
        }

        /**
         * Same dedup as trackArticleScroll, keyed by the pageName argument, for horoscope pages
         * that have no NativeContent. It records no TrackingInfo fields. Because setPageName goes
         * through horoscopeAwarePageName, a name containing "horoscopes" is sent as the dated
         * horoscope name, while the raw pageName is what gets remembered.
         */
        @JvmStatic fun trackHoroscopeScroll(sectionId: String?, sourceUrl: String?, firstEvent: Boolean, pinch: Boolean, pageName: String?, pageType: String?, sectionRefIn: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = MeasurementMap<String, Any?>()
                    val existsReportedArticle = reportedSetFor(firstEvent)
                    if (!existsReportedArticle.contains(pageName)) {
                        measurementMap[Evars.APP_SECTION.value] = sectionRefIn
                        setContentType(measurementMap, contentTypeForSection(sectionId, pageType))
                        setOrientation(measurementMap, detectOrientation(RainbowApplication.getInstance().applicationContext))
                        setPageName(measurementMap, horoscopeAwarePageName(pageName))
                        setPagination(measurementMap, if (pinch) "pinch-view" else "page-load")
                        setContentUrl(measurementMap, sourceUrl)
                        setBuildType(measurementMap, buildType)
                        setPageViewSampleSegment(measurementMap)
                        //Set Launch source
                        setAppLaunchSourceInMap(measurementMap, appLaunchSource)
                        trackPaywallInfo(measurementMap)
                        trackAction(if (firstEvent) Events.EVENT_SCROLL_FIRST_TIME.key else Events.EVENT_SCROLL.key, measurementMap)
                        mongoDbTrack(sourceUrl, measurementMap)
                        existsReportedArticle.add(pageName)
                    }
                }
            })
        }

        /**
         * Builds a scroll map without the dedup sets, so it runs on every call, and hands it to
         * mongoDbTrack instead of trackAction or trackState. The path-to-view field carries the
         * scroll event key. An "event" entry holds "scroll" for the first scroll and "scrollend"
         * otherwise.
         */
        @JvmStatic fun sendScrollToMetricsServer(node: NativeContent?, sectionId: String?, sourceUrl: String?, isFirstScrollEvent: Boolean, pinch: Boolean, autoCarousel: Boolean, autoCarouselIndex: Int, sectionReferrer: String?) {
            if (node == null) {
                return
            }
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = MeasurementMap<String, Any?>()
                    val trackingInfo = node.omniture
                    if (trackingInfo != null) {
                        // Uses contentSubsection directly rather than getSubsection, so for
                        // non-video content a null contentSubsection becomes "".
                        setSubsection(measurementMap, trackingInfo.contentSubsection)
                        putSiteSection(measurementMap, trackingInfo.channel)
                        measurementMap[Evars.APP_SECTION.value] = sectionReferrer
                        val contentType = trackingInfo.contentType
                        setContentType(measurementMap, contentTypeForSection(sectionId, contentType))
                        measurementMap[Evars.CONTENT_SOURCE.value] = trackingInfo.contentSource
                        setContentAuthor(measurementMap, trackingInfo.contentAuthor)
                        setOrientation(measurementMap, detectOrientation(RainbowApplication.getInstance().applicationContext))
                        setPageName(measurementMap, horoscopeAwarePageName(trackingInfo.pageName))
                        setPagination(measurementMap, if (pinch) "pinch-view" else "page-load")
                        setContentUrl(measurementMap, sourceUrl)
                        measurementMap[Evars.ARC_ID.value] = trackingInfo.arcId
                        setFirstPublishedDate(measurementMap, trackingInfo.firstPublishedDate)
                        putAuthorId(measurementMap, trackingInfo.authorId)
                        putNewsroomDesk(measurementMap, trackingInfo.newsroomDesk)
                        putNewsroomSubDesk(measurementMap, trackingInfo.newsroomSubdesk)
                        putContentTopics(measurementMap, trackingInfo.contentTopics)
                        putTrackingTags(measurementMap, trackingInfo.trackingTags)
                        setPathToView(measurementMap, if (isFirstScrollEvent) Events.EVENT_SCROLL_FIRST_TIME.key else Events.EVENT_SCROLL.key)
                        setAppLaunchSourceInMap(measurementMap, appLaunchSource)
                        setPageViewSampleSegment(measurementMap)
                        measurementMap["event"] = if (isFirstScrollEvent) "scroll" else "scrollend"
                        mongoDbTrack(sourceUrl, measurementMap)
                        if (autoCarousel) setPathToView(measurementMap, "recircmodule_article_end" + autoCarouselIndex)
                    }
                }
            })
        }

        @JvmStatic fun mongoDbTrack(sourceUrl: String?, measurementMap: MeasurementMap<String, Any?>) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                }
            })
        }

        /**
         * Returns the cached version when there is one. On failure the error is logged and
         * "unknown" is returned without being cached, so the next configuration asks the package
         * manager again. A null context throws inside the try and also ends in "unknown".
         */
        private fun detectAppVersion(context: Context?): String? {
            if (appVersion != null) {
                return appVersion
            }
            try {
                appVersion = context!!.packageManager.getPackageInfo(context.packageName, 0).versionName
                return appVersion
            } catch (e: Exception) {
                Log.e(TAG, "Cannot read app version. " + e.message)
            }
            return "unknown"
        }

        /**
         * Reads the orientation from the Context's current configuration; any value other than
         * portrait or landscape, such as undefined, gives "unknown".
         */
        private fun detectOrientation(context: Context): String {
            val configuration = context.resources.configuration
            return when (configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> "unknown"
            }
        }

        /**
         * Builds a ThemeHelper for the given context on each call and reads its night-mode flag.
         */
        private fun isNightModeEnabled(context: Context?): Boolean {
            return ThemeHelper(context).nightModeEnabled
        }

        /**
         * From API 17 (JELLY_BEAN_MR1) the platform's static default user agent is used; older
         * versions build a WebSettings through reflection. Any exception is recorded to
         * Crashlytics and ends in the fallback value below.
         */
        private fun detectUserAgent(context: Context?): String? {
            return try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                    WebSettings.getDefaultUserAgent(context)
                } else {
                    // Fallback to reading it from a WebSettings instance built through its hidden constructor
                    val defaultSettingsConstructor: Constructor<WebSettings> = WebSettings::class.java.getDeclaredConstructor(Context::class.java, WebView::class.java)
                    // Accessibility is turned back off in the finally block, even if construction
                    // throws.
                    defaultSettingsConstructor.isAccessible = true
                    try {
                        defaultSettingsConstructor.newInstance(context, null).userAgentString
                    } finally {
                        defaultSettingsConstructor.isAccessible = false
                    }
                }
            } catch (e: Exception) {
                FirebaseCrashlytics.getInstance().recordException(e)
                // cant read the user agent, let it be an empty string.
                ""
            }
        }

        /**
         * Fills the caller's map on updateExecutor and sends EVENT_SOCIAL_SHARE through
         * trackAction. Without an article, placeholder strings in angle brackets stand in for page
         * name, subsection and URL. With an article, article.omniture is read without a null
         * check, so it must be set. pushOriginated adds push action "share_expanded".
         */
        @JvmStatic fun trackShare(measurementMap: MeasurementMap<String, Any?>, sharedLink: String?, article: NativeContent?, pagination: String?, sectionReferrer: String?, pushOriginated: Boolean) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setSocialShare(measurementMap, sharedLink)
                    if (pushOriginated) setPushAction(measurementMap, "share_expanded")
                    // Unlike trackFavorite, the page name here is not passed through
                    // horoscopeAwarePageName.
                    setPageName(measurementMap, if (article == null) "<none>" else article.omniture.pageName)
                    setSubsection(measurementMap, if (article == null) "<unknown-subSection>" else getSubsection(article.omniture))
                    putSiteSection(measurementMap, sectionReferrer ?: "<unknown-channel>")
                    setPathToView(measurementMap, "")
                    setPagination(measurementMap, pagination)
                    setContentType(measurementMap, "article-share")
                    setContentUrl(measurementMap, if (article == null) "<unknown-contenturl>" else article.sourceUrl)
                    trackAction(Events.EVENT_SOCIAL_SHARE.key, measurementMap)
                    mongoDbTrack(sharedLink, measurementMap)
                }
            })
        }

        fun setSocialShare(measurementMap: MeasurementMap<String, Any?>, sharePlatform: String?) {
            measurementMap[Evars.SOCIAL_SHARE.value] = sharePlatform
        }

        /**
         * Builds a new map from getMeasurementMap on the worker thread and sends EVENT_FAVORITES
         * through trackAction with content type "article-favorite". Placeholders fill page name,
         * subsection and URL when article is null.
         */
        @JvmStatic fun trackFavorite(measurementMap: MeasurementMap<String, Any?>, pageName: String?, article: NativeContent?, pagination: String?, sectionReferrer: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    setPageName(measurementMap, horoscopeAwarePageName(if (article == null) "<none>" else article.omniture.pageName))
                    setSubsection(measurementMap, if (article == null) "<unknown-subSection>" else getSubsection(article.omniture))
                    putSiteSection(measurementMap, sectionReferrer ?: "<unknown-channel>")
                    setPathToView(measurementMap, "")
                    setPagination(measurementMap, pagination)
                    setContentType(measurementMap, "article-favorite")
                    setContentUrl(measurementMap, if (article == null) "<unknown-contenturl>" else article.sourceUrl)
                    trackAction(Events.EVENT_FAVORITES.key, measurementMap)
                }
            })
        }

        /**
         * Variant for saving from a push notification. The page name is the push title, lowercased
         * by setPageName, and the push action is "save_expanded".
         */
        @JvmStatic fun trackFavoriteFromPush(measurementMap: MeasurementMap<String, Any?>, contentUrl: String?, title: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    setPageName(measurementMap, title)
                    setPathToView(measurementMap, "")
                    setPushAction(measurementMap, "save_expanded")
                    setContentType(measurementMap, "article-favorite")
                    setContentUrl(measurementMap, contentUrl)
                    trackAction(Events.EVENT_FAVORITES.key, measurementMap)
                }
            })
        }

        /**
         * sectionId, or a placeholder, fills both subsection and site section; both setters
         * lowercase it.
         */
        @JvmStatic fun trackComments(contentUrl: String?, article: NativeContent?, sectionId: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    setPageName(measurementMap, horoscopeAwarePageName(if (article == null) "<none>" else article.omniture.pageName))
                    setSubsection(measurementMap, sectionId ?: "<unknown-subSection>")
                    putSiteSection(measurementMap, sectionId ?: "<unknown-channel>")
                    setContentUrl(measurementMap, contentUrl)
                    trackAction(Events.EVENT_COMMENTS.key, measurementMap)
                }
            })
        }

        /**
         * Maps the three speech events to a menu name and path "speech-button". Any other Events
         * value is still sent under its own key, but with an empty menu name and path. The
         * article's TrackingInfo supplies page format as pagination and its own orientation
         * string, since the base map from getMeasurementMap has no orientation.
         */
        @JvmStatic fun trackSpeechEvent(article: NativeContent?, start: Events) {
            var pathToView: String? = ""
            var menuName: String? = ""
            when (start) {
                Events.EVENT_SPEECH_START -> {
                    menuName = "speech-start"
                    pathToView = "speech-button"
                }
                Events.EVENT_SPEECH_NEXT -> {
                    menuName = "speech-next"
                    pathToView = "speech-button"
                }
                Events.EVENT_SPEECH_PREV -> {
                    menuName = "speech-prev"
                    pathToView = "speech-button"
                }
                else -> {
                }
            }
            val finalMenu = menuName
            val finalPathToView = pathToView
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    setPageName(measurementMap, if (article == null) "<none>" else article.omniture.pageName)
                    setSubsection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    setContentType(measurementMap, "speech")
                    setMenuName(measurementMap, finalMenu)
                    setPagination(measurementMap, if (article == null) "<none>" else article.omniture.pageFormat)
                    setOrientation(measurementMap, if (article == null) "<none>" else article.omniture.orientation)
                    putSiteSection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    setPathToView(measurementMap, finalPathToView)
                    setContentUrl(measurementMap, if (article == null) "<none>" else article.contentUrl)
                    trackAction(start.key, measurementMap)
                }
            })
        }

        /**
         * Unlike trackShare, sends EVENT_SOCIAL_SHARE through trackState, so it is gated by
         * canTrackState. The path is fixed to "share" and pagination to "page-load".
         */
        fun trackSocialShare(contentUrl: String?, article: NativeContent?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    setPageName(measurementMap, if (article == null) "<none>" else article.omniture.pageName)
                    setSubsection(measurementMap, if (article == null) "<unknown-channel>" else getSubsection(article.omniture))
                    putSiteSection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    setPathToView(measurementMap, "share")
                    setPagination(measurementMap, "page-load")
                    setContentType(measurementMap, "article")
                    setContentUrl(measurementMap, if (article == null) "<unknown-contenturl>" else article.sourceUrl)
                    trackState(Events.EVENT_SOCIAL_SHARE.key, measurementMap)
                }
            })
        }

        /**
         * The map and the pending path-to-view are taken on the calling thread, so a pending path
         * set before this call is consumed now, even though the rest of the map is filled later on
         * updateExecutor. sectionId is used as the page name and, lowercased, as subsection and
         * site section.
         */
        fun trackInlineGallery(context: Context, sectionName: String?, pagination: String?, sectionId: String?, contentUrl: String?,
                               galleryType: String?) {
            val measurementMap = getMeasurementMap()
            // Consumes pendingPathToView if one is set, and otherwise falls back to sectionName.
            val pathToView = getAndClearPendingPathToView(sectionName)
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, sectionId)
                    setContentUrl(measurementMap, contentUrl)
                    setContentType(measurementMap, "gallery - vertical")
                    setOrientation(measurementMap, context)
                    setPathToView(measurementMap, if (pathToView == null) "" else pathToView.lowercase(Locale.getDefault()))
                    setPagination(measurementMap, if (pagination == null) "" else pagination.lowercase(Locale.getDefault()))
                    setSubsection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    putSiteSection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    setMenuName(measurementMap, galleryType)
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setAccountLoggingState(measurementMap, if (user != null) user.signedInThrough else "anonymous")
                    // Add uuid
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }
                    if (user != null) {
                        measurementMap[Evars.PARTNER_PROGRAM_ID.value] = user.partnerId
                    }
                    setSubscriberType(measurementMap, subscriberType)
                    setMetValue(measurementMap, getMeterValue(measurementMap))
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
        }

        /**
         * Fills the caller's map on updateExecutor and returns it at once. Without an article,
         * videoURL also serves as the page name. event must be non-null: it is dereferenced inside
         * the submitted task, where an exception is kept in the Future returned by submit rather
         * than reaching the caller.
         */
        @JvmStatic fun trackVideo(measurementMap: MeasurementMap<String, Any?>, url: String?, videoURL: String?, event: Events?, pageType: String?, article: NativeContent?, videoArcId: String?): MeasurementMap<String, Any?> {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, if (article == null) videoURL else article.omniture.pageName)
                    setSubsection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    putSiteSection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    setPathToView(measurementMap, "")
                    setPagination(measurementMap, "video")
                    setContentType(measurementMap, pageType)
                    setContentUrl(measurementMap, url)
                    setVideoName(measurementMap, videoURL)
                    measurementMap[Evars.ARC_ID.value] = videoArcId
                    trackAction(event!!.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Same shape as trackVideo, but it always sends EVENT_VIDEO_AUTOPLAYS with content type
         * "gif" and empty pagination, and records no ARC id.
         */
        fun trackAnimatedVideo(measurementMap: MeasurementMap<String, Any?>, url: String?, videoURL: String?, article: NativeContent?): MeasurementMap<String, Any?> {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, if (article == null) videoURL else article.omniture.pageName)
                    setSubsection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    putSiteSection(measurementMap, if (article == null) "<unknown-channel>" else article.omniture.channel)
                    setPathToView(measurementMap, "")
                    setPagination(measurementMap, "")
                    setContentType(measurementMap, "gif")
                    setContentUrl(measurementMap, url)
                    setVideoName(measurementMap, videoURL)
                    trackAction(Events.EVENT_VIDEO_AUTOPLAYS.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Sends EVENT_VIDEO_START through trackState, gated by canTrackState, with page name
         * "video-external".
         */
        @JvmStatic fun trackExternalVideoLink(measurementMap: MeasurementMap<String, Any?>, externalLink: String?, externalContentType: String?,
                                   videoArcId: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, "video-external")
                    setContentType(measurementMap, externalContentType)
                    measurementMap[Evars.EXTERNAL_LINK.value] = externalLink
                    measurementMap[Evars.ARC_ID.value] = videoArcId
                    trackState(Events.EVENT_VIDEO_START.key, measurementMap)
                }
            })
        }

        /**
         * Records a tap on the breaking-news item in the top navigation as a menu event; action
         * becomes the page name.
         */
        @JvmStatic fun trackBreakingNewsTopNavTapped(measurementMap: MeasurementMap<String, Any?>, action: String?): MeasurementMap<String, Any?> {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, action)
                    setMenuName(measurementMap, "menu-breaking-news")
                    setContentType(measurementMap, "breaking-news")
                    setPagination(measurementMap, "page-load")
                    setPathToView(measurementMap, "push-in app-breaking news")
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Calls getAndClearPendingPathToView on the calling thread to clear any pending path, so
         * it cannot carry over into the next view. It then writes "push" straight into
         * PATH_TO_VIEW. campaignName fills both the page name and the push notification name.
         */
        @JvmStatic fun trackBreakingNewsNotificationTapped(measurementMap: MeasurementMap<String, Any?>, campaignName: String?, pushid: String?,
                                                analyticsId: String?, ts: String?, headline: String?, kicker: String?): MeasurementMap<String, Any?> {
            getAndClearPendingPathToView("push")
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, campaignName)
                    setPushNotificationName(measurementMap, campaignName)
                    setPushId(measurementMap, pushid)
                    setPushAction(measurementMap, "read_standard")
                    setAnalyticsId(measurementMap, analyticsId)
                    setPushTimestamp(measurementMap, ts)
                    setPushHeadline(measurementMap, headline)
                    setPushKicker(measurementMap, kicker)
                    measurementMap[Evars.PATH_TO_VIEW.value] = "push"
                    setMenuName(measurementMap, "menu-breaking-news")
                    setContentType(measurementMap, "breaking-news")
                    setPagination(measurementMap, "page-load")
                    trackAction(Events.EVENT_PUSH_NOTIFICATION_OPEN.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Sets pendingPathToView to "push" on the calling thread. The next
         * getAndClearPendingPathToView call, for example in trackNavigation, then returns "push"
         * instead of its own argument. The menu event itself uses path "push-in app-update".
         */
        @JvmStatic fun trackNewsAlertTapped(measurementMap: MeasurementMap<String, Any?>, action: String?): MeasurementMap<String, Any?> {
            pendingPathToView = "push"
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setPageName(measurementMap, action)
                    setMenuName(measurementMap, "push-update")
                    setContentType(measurementMap, "breaking-news")
                    setPagination(measurementMap, "page-load")
                    setPathToView(measurementMap, "push-in app-update")
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Tracks a page view; returns null when the page view is filtered out.
         */
        @JvmStatic fun trackNavigation(context: Context?, pathToView: String?, pagination: String?, sectionId: String?, pageName: String?,
                            contentType: String?, menuName: String?, contentStub: NativeContentStub?,
                            trackingInfo: TrackingInfo?, isExpandEvent: Boolean): MeasurementMap<String, Any?>? {
            // if it is not a targeted device, the page view is not tracked
            val measurementMap = getMeasurementMap(context)
            // Taken before the filter check, so a page view that is then filtered out still clears
            // any pending path-to-view. The map is built on the line above first, because building
            // it refreshes isTargetDevice, which the check reads.
            val pathToViewProcessed = getAndClearPendingPathToView(pathToView)
            // Filtering applies only when all of these hold: not an expand event, a
            // Utils.IS_AMAZON_BUILD build, a stub that is not an AdContentStub, filtering enabled
            // in config, and a device outside the sample. Then nothing is queued and null is
            // returned.
            if (!isExpandEvent && Utils.IS_AMAZON_BUILD) {
                if (contentStub !is AdContentStub) {
                    // if it is not targeted device exit if in Amazon build and it is not Ad stub
                    if (RainbowApplication.getInstance().config.pageViewFilterEnabled && !isTargetDevice) {
                        return null
                    }
                }
            }
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    var pageNameInSDR: String? = ""
                    // Page-name order: an explicit pageName wins (lowercased), then
                    // trackingInfo.pageName, then the name derived from the stub. For example,
                    // with pageName null, a stub and a TrackingInfo, stubPageName runs here and
                    // sets the content URL. The page name written here is then overwritten by
                    // trackingInfo.pageName further down.
                    if (pageName == null && contentStub != null) {
                        pageNameInSDR = horoscopeAwarePageName(stubPageName(contentStub, measurementMap))
                        setPageName(measurementMap, pageNameInSDR)
                    } else {
                        // When no stub name is derived, the content URL comes from the stub's
                        // sharing URL or a placeholder, and the fallback page name is "<unknown
                        // pagename>".
                        if (contentStub == null) {
                            setContentUrl(measurementMap, "<missing url>")
                        } else {
                            setContentUrl(measurementMap, contentStub.sharingUrl)
                        }
                        pageNameInSDR = "<unknown pagename>"
                    }
                    setOrientation(measurementMap, context)
                    // Uses the path taken on the calling thread, lowercased, with null stored as
                    // "".
                    setPathToView(measurementMap, if (pathToViewProcessed == null) "" else pathToViewProcessed.lowercase(Locale.getDefault()))
                    setPagination(measurementMap, if (pagination == null) "" else pagination.lowercase(Locale.getDefault()))
                    setSubsection(measurementMap, getSubsection(trackingInfo))
                    putSiteSection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    measurementMap[Evars.APP_SECTION.value] = if (contentStub == null) null else contentStub.sectionName
                    val pageNameProcessed = if (pageName == null) if (trackingInfo == null) pageNameInSDR!!.lowercase(Locale.getDefault()) else trackingInfo.pageName else pageName.lowercase(Locale.getDefault())
                    val pageNameOut = horoscopeAwarePageName(pageNameProcessed)
                    setPageName(measurementMap, pageNameOut)
                    // contentTypeForSection gets the final page name, so a horoscope page forces
                    // "horoscopes". Otherwise TrackingInfo's content type wins over the
                    // contentType argument.
                    setContentType(measurementMap, contentTypeForSection(pageNameOut, if (trackingInfo == null) if (contentType == null) "" else contentType.lowercase(Locale.getDefault()) else trackingInfo.contentType))
                    setContentAuthor(measurementMap, trackingInfo?.contentAuthor)
                    setContentSource(measurementMap, trackingInfo?.contentSource)
                    setMenuName(measurementMap, if (menuName != null) menuName.lowercase(Locale.getDefault()) else "")
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setAccountLoggingState(measurementMap, if (user != null) user.signedInThrough else "anonymous")

                    // Add uuid
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }

                    if (user != null) {
                        measurementMap[Evars.PARTNER_PROGRAM_ID.value] = user.partnerId
                    }
                    setSubscriberType(measurementMap, subscriberType)
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    // Reads the meter value directly from paywallOmniture, so the "not-metered"
                    // case of getMeterValue does not apply to page views sent here.
                    setMetValue(measurementMap, RainbowApplication.getInstance().paywallOmniture.getMeterValue())
                    measurementMap[Evars.ARC_ID.value] = trackingInfo?.arcId
                    setFirstPublishedDate(measurementMap, trackingInfo?.firstPublishedDate)
                    putAuthorId(measurementMap, trackingInfo?.authorId)
                    putNewsroomDesk(measurementMap, trackingInfo?.newsroomDesk)
                    putNewsroomSubDesk(measurementMap, trackingInfo?.newsroomSubdesk)
                    putContentTopics(measurementMap, trackingInfo?.contentTopics)
                    putTrackingTags(measurementMap, trackingInfo?.trackingTags)
                    // Sent with trackState and gated by canTrackState; trackExpand sends the same
                    // event key through trackAction.
                    trackState(Events.EVENT_PAGE_VIEW.key, measurementMap)
                    if (contentStub?.contentUrl != null)
                        mongoDbTrack(contentStub.contentUrl, measurementMap)
                    else {
                        Log.w(TAG, "MongoDB data was not sent.  Reason: contentStub or contentURL is null")
                    }
                }
            })
            return measurementMap
        }

        /**
         * Tracks an article expand; returns null when the page view is filtered out.
         */
        @JvmStatic fun trackExpand(context: Context?, pathToView: String?, pagination: String?, pageName: String?,
                        contentType: String?, menuName: String?, contentStub: NativeContentStub?,
                        trackingInfo: TrackingInfo?, isExpandEvent: Boolean): MeasurementMap<String, Any?>? {
            // Same flow as trackNavigation, with these differences: pagination is always
            // "page-load", the site section comes from trackingInfo.channel, and the event goes
            // through trackAction with the meter value from getMeterValue.
            val measurementMap = getMeasurementMap(context)
            // As in trackNavigation, the pending path is consumed even when the event is then
            // filtered out.
            val pathToViewProcessed = getAndClearPendingPathToView(pathToView)
            if (!isExpandEvent && Utils.IS_AMAZON_BUILD) {
                if (contentStub !is AdContentStub) {
                    // if it is not targeted device exit if in Amazon build and it is not Ad stub
                    if (RainbowApplication.getInstance().config.pageViewFilterEnabled && !isTargetDevice) {
                        return null
                    }
                }
            }
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    var pageNameInSDR: String? = ""
                    if (pageName == null && contentStub != null) {
                        pageNameInSDR = horoscopeAwarePageName(stubPageName(contentStub, measurementMap))
                        setPageName(measurementMap, pageNameInSDR)
                    } else {
                        if (contentStub == null) {
                            setContentUrl(measurementMap, "<missing url>")
                        } else {
                            setContentUrl(measurementMap, contentStub.sharingUrl)
                        }
                        pageNameInSDR = "<unknown pagename>"
                    }
                    setOrientation(measurementMap, context)
                    setPathToView(measurementMap, if (pathToViewProcessed == null) "" else pathToViewProcessed.lowercase(Locale.getDefault()))
                    setPagination(measurementMap, "page-load")
                    setSubsection(measurementMap, getSubsection(trackingInfo))
                    putSiteSection(measurementMap, trackingInfo?.channel)
                    measurementMap[Evars.APP_SECTION.value] = contentStub?.sectionName
                    val pageNameProcessed = if (pageName == null) if (trackingInfo == null) pageNameInSDR!!.lowercase(Locale.getDefault()) else trackingInfo.pageName else pageName.lowercase(Locale.getDefault())
                    val pageNameOut = horoscopeAwarePageName(pageNameProcessed)
                    setPageName(measurementMap, pageNameOut)
                    setContentType(measurementMap, contentTypeForSection(pageNameOut, if (trackingInfo == null) if (contentType == null) "" else contentType.lowercase(Locale.getDefault()) else trackingInfo.contentType))
                    setContentAuthor(measurementMap, trackingInfo?.contentAuthor)
                    setContentSource(measurementMap, trackingInfo?.contentSource)
                    setMenuName(measurementMap, if (menuName != null) menuName.lowercase(Locale.getDefault()) else "")
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setAccountLoggingState(measurementMap, if (user != null) user.signedInThrough else "anonymous")

                    // Add uuid
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }

                    if (user != null) {
                        measurementMap[Evars.PARTNER_PROGRAM_ID.value] = user.partnerId
                    }
                    setSubscriberType(measurementMap, subscriberType)
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    setMetValue(measurementMap, getMeterValue(measurementMap))
                    measurementMap[Evars.ARC_ID.value] = trackingInfo?.arcId
                    setFirstPublishedDate(measurementMap, trackingInfo?.firstPublishedDate)
                    putAuthorId(measurementMap, trackingInfo?.authorId)
                    putNewsroomDesk(measurementMap, trackingInfo?.newsroomDesk)
                    putNewsroomSubDesk(measurementMap, trackingInfo?.newsroomSubdesk)
                    putContentTopics(measurementMap, trackingInfo?.contentTopics)
                    putTrackingTags(measurementMap, trackingInfo?.trackingTags)
                    trackAction(Events.EVENT_PAGE_VIEW.key, measurementMap)
                    if (contentStub?.contentUrl != null)
                        mongoDbTrack(contentStub.contentUrl, measurementMap)
                    else {
                        Log.w(TAG, "MongoDB data was not sent.  Reason: contentStub or contentURL is null")
                    }
                }
            })
            return measurementMap
        }

        /**
         * Tracks an article browse option click.
         */
        @JvmStatic fun trackBrowse(context: Context?, event: Events?, pathToView: String?, pagination: String?, sectionId: String?, pageName: String?,
                        contentType: String?, menuName: String?, siteSection: String?, subSection: String?, arcId: String?,
                        omnitureTracking: TrackingInfo?, contentStub: NativeContentStub?): MeasurementMap<String, Any?> {
            // Unlike trackNavigation, no sample filtering is applied and the pending path-to-view
            // is not consulted; pathToView is used as given.
            val measurementMap = getMeasurementMap(context)
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    var pageNameInSDR: String? = ""
                    if (pageName == null && contentStub != null) {
                        pageNameInSDR = horoscopeAwarePageName(stubPageName(contentStub, measurementMap))
                        setPageName(measurementMap, pageNameInSDR)
                    } else {
                        if (contentStub == null) {
                            setContentUrl(measurementMap, "<missing url>")
                        } else {
                            setContentUrl(measurementMap, contentStub.sharingUrl)
                        }
                        // Here the fallback stub page name is empty, so a call with neither
                        // pageName nor stub records an empty page name.
                        pageNameInSDR = ""
                    }
                    setOrientation(measurementMap, context)
                    setPathToView(measurementMap, if (pathToView == null) "" else pathToView.lowercase(Locale.getDefault()))
                    setPagination(measurementMap, if (pagination == null) "" else pagination.lowercase(Locale.getDefault()))
                    setSubsection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    putSiteSection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    val pageNameOut = horoscopeAwarePageName(if (pageName == null) pageNameInSDR!!.lowercase(Locale.getDefault()) else pageName.lowercase(Locale.getDefault()))
                    setPageName(measurementMap, pageNameOut)
                    setContentType(measurementMap, contentTypeForSection(pageNameOut, if (contentType == null) "" else contentType.lowercase(Locale.getDefault())))
                    setMenuName(measurementMap, if (menuName != null) menuName.lowercase(Locale.getDefault()) else "")
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setAccountLoggingState(measurementMap, if (user != null) user.signedInThrough else "anonymous")

                    // Add uuid
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }
                    if (user != null) {
                        measurementMap[Evars.PARTNER_PROGRAM_ID.value] = user.partnerId
                    }
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    setSubscriberType(measurementMap, subscriberType)
                    setMetValue(measurementMap, getMeterValue(measurementMap))
                    measurementMap[Evars.APP_SECTION.value] = if (contentStub == null) null else contentStub.sectionName
                    // These overwrite the site section and subsection set from sectionId above, so
                    // siteSection and subSection win and a null value is stored as "". For
                    // example, sectionId "Sports" with siteSection null ends with an empty site
                    // section.
                    putSiteSection(measurementMap, siteSection)
                    setSubsection(measurementMap, subSection)
                    measurementMap[Evars.ARC_ID.value] = arcId
                    setFirstPublishedDate(measurementMap, omnitureTracking?.firstPublishedDate)
                    putAuthorId(measurementMap, omnitureTracking?.authorId)
                    putNewsroomDesk(measurementMap, omnitureTracking?.newsroomDesk)
                    putNewsroomSubDesk(measurementMap, omnitureTracking?.newsroomSubdesk)
                    putContentTopics(measurementMap, omnitureTracking?.contentTopics)
                    putTrackingTags(measurementMap, omnitureTracking?.trackingTags)
                    // event must be non-null; otherwise the task throws inside the executor and
                    // nothing is sent.
                    trackAction(event!!.key, measurementMap)
                    if (contentStub?.contentUrl != null)
                        mongoDbTrack(contentStub.contentUrl, measurementMap)
                    else {
                        Log.w(TAG, "MongoDB data was not sent.  Reason: contentStub or contentURL is null")
                    }
                }
            })
            return measurementMap
        }

        /**
         * The paywall trackers wrap their work in try/catch and record any exception to
         * Crashlytics, so a failure while building the map or reading paywall state drops only
         * that event. menuName is stored as the overlay info, unless the app was launched from a
         * deep link, in which case putOverlayInfo writes "deep_link".
         */
        @JvmStatic fun trackPaywallOverlay(menuName: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        putOverlayInfo(measurementMap, menuName)
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        trackAction(Events.EVENT_PAYWALL_OVERLAY.key, measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Same fields as trackPaywallOverlay, sent as EVENT_CLOSE_OVERLAY.
         */
        @JvmStatic fun trackPaywallOverlayClose(menuName: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        putOverlayInfo(measurementMap, menuName)
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        trackAction(Events.EVENT_CLOSE_OVERLAY.key, measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Overlay info and creative are put only when their arguments are non-null. The products
         * variable is a fixed string, and errorCode travels in the menu-name field.
         */
        @JvmStatic fun trackCreatePayment(campaignName: String?, skuCodes: String?, creativeName: String?, errorCode: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        if (campaignName != null) {
                            putOverlayInfo(measurementMap, campaignName)
                        }
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        if (creativeName != null) {
                            measurementMap[Evars.PAYWALL_CAMPAIGN_CREATIVE.value] = creativeName
                        }
                        putProductsVariable(measurementMap, "digital;fire offer;1;1:00")
                        setMenuName(measurementMap, errorCode)
                        trackAction(Events.EVENT_CREATE_PAYMENT.key, measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Same map as trackCreatePayment, but meterValue goes into the menu-name field and the
         * event key is the literal "scAdd".
         */
        @JvmStatic fun trackAddToCart(campaignName: String?, skus: String?, creativeName: String?, meterValue: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        if (campaignName != null) {
                            putOverlayInfo(measurementMap, campaignName)
                        }
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        if (creativeName != null) {
                            measurementMap[Evars.PAYWALL_CAMPAIGN_CREATIVE.value] = creativeName
                        }

                        putProductsVariable(measurementMap, "digital;fire offer;1;1:00")
                        setMenuName(measurementMap, meterValue)
                        trackAction("scAdd", measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Same map as trackCreatePayment, sent as EVENT_PAYMENT_CONFIRMED.
         */
        @JvmStatic fun trackPaymentConfirmed(campaignName: String?, skus: String?, creativeName: String?, errorCode: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        if (campaignName != null) {
                            putOverlayInfo(measurementMap, campaignName)
                        }
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        if (creativeName != null) {
                            measurementMap[Evars.PAYWALL_CAMPAIGN_CREATIVE.value] = creativeName
                        }

                        putProductsVariable(measurementMap, "digital;fire offer;1;1:00")
                        setMenuName(measurementMap, errorCode)
                        trackAction(Events.EVENT_PAYMENT_CONFIRMED.key, measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Same map as trackCreatePayment, sent under the literal key "purchase".
         */
        @JvmStatic fun trackPurchase(campaignName: String?, skus: String?, creativeName: String?, errorCode: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        if (campaignName != null) {
                            putOverlayInfo(measurementMap, campaignName)
                        }
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        if (creativeName != null) {
                            measurementMap[Evars.PAYWALL_CAMPAIGN_CREATIVE.value] = creativeName
                        }

                        putProductsVariable(measurementMap, "digital;fire offer;1;1:00")
                        setMenuName(measurementMap, errorCode)
                        trackAction("purchase", measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Same map as trackCreatePayment, sent as EVENT_SIGNIN_REGISTER.
         */
        @JvmStatic fun trackLoginOrRegister(campaignName: String?, policyName: String?, creativeName: String?, errorCode: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    try {
                        val measurementMap = getMeasurementMap()
                        PaywallService.getInstance()
                        val user = PaywallService.getLoggedInUser()
                        if (campaignName != null) {
                            putOverlayInfo(measurementMap, campaignName)
                        }
                        setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                        if (creativeName != null) {
                            measurementMap[Evars.PAYWALL_CAMPAIGN_CREATIVE.value] = creativeName
                        }

                        putProductsVariable(measurementMap, "digital;fire offer;1;1:00")
                        setMenuName(measurementMap, errorCode)
                        trackAction(Events.EVENT_SIGNIN_REGISTER.key, measurementMap)
                    } catch (e: Exception) {
                        FirebaseCrashlytics.getInstance().recordException(e)
                    }
                }
            })
        }

        /**
         * Builds the map on the calling thread and returns it. The queued task then fills menu
         * name "search" and a single space for pagination, path and site section before sending.
         */
        @JvmStatic fun trackSearchMenuIconClick(): MeasurementMap<String, Any?> {
            val measurementMap = getMeasurementMap()
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setMenuName(measurementMap, "search")
                    setPagination(measurementMap, " ")
                    setPathToView(measurementMap, " ")
                    putSiteSection(measurementMap, " ")
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Adds the grid type and sends EVENT_PIP_ENTERED; the returned map is filled on
         * updateExecutor after the method returns.
         */
        @JvmStatic fun trackPIPEnter(gridType: String?): MeasurementMap<String, Any?> {
            val measurementMap = getMeasurementMap()
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    measurementMap[Evars.VIDEO_GRID_TYPE.value] = gridType
                    trackAction(Events.EVENT_PIP_ENTERED.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Same as trackPIPEnter, sent as EVENT_PIP_EXIT.
         */
        @JvmStatic fun trackPIPExit(gridType: String?): MeasurementMap<String, Any?> {
            val measurementMap = getMeasurementMap()
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    measurementMap[Evars.VIDEO_GRID_TYPE.value] = gridType
                    trackAction(Events.EVENT_PIP_EXIT.key, measurementMap)
                }
            })
            return measurementMap
        }

        /**
         * Builds the base map with orientation from context on the calling thread, so context must
         * be non-null, then hands off to the private overload.
         */
        @JvmStatic fun trackAction(context: Context?, event: Events?, pathToView: String?, pagination: String?, sectionId: String?, pageName: String?,
                        contentType: String?, menuName: String?, contentStub: NativeContentStub?) {
            val measurementMap = getMeasurementMap(context)
            trackAction(measurementMap, context, event, pathToView, pagination, sectionId, pageName, contentType, menuName, contentStub)
        }

        /**
         * Shared builder for generic action events. When pageName is null and a stub is given, the
         * stub's derived name becomes the page name and its URL the content URL. Otherwise a
         * content URL already in the map is kept, which lets trackWidgetLaunch record its
         * referrer. Path, pagination, subsection and site section are lowercased, with null stored
         * as "".
         */
        private fun trackAction(measurementMap: MeasurementMap<String, Any?>, context: Context?, event: Events?, pathToView: String?, pagination: String?, sectionId: String?,
                                pageName: String?, contentType: String?, menuName: String?, contentStub: NativeContentStub?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    var pageNameInSdr = ""
                    if (pageName == null && contentStub != null) {
                        pageNameInSdr = stubPageName(contentStub, measurementMap)
                        // Temporary: the same key is overwritten below with the name derived from
                        // the stub.
                        setPageName(measurementMap, horoscopeAwarePageName(event!!.key.toString()))
                    } else {
                        // Keeps a content URL the caller already put in the map; only a missing
                        // URL is filled from the stub or a placeholder.
                        if (!measurementMap.containsKey(Evars.CONTENT_URL.value)) {
                            if (contentStub == null) {
                                setContentUrl(measurementMap, "<missing url>")
                            } else {
                                setContentUrl(measurementMap, contentStub.contentUrl)
                            }
                        }
                    }
                    setOrientation(measurementMap, context)
                    setPathToView(measurementMap, if (pathToView == null) "" else pathToView.lowercase(Locale.getDefault()))
                    setPagination(measurementMap, if (pagination == null) "" else pagination.lowercase(Locale.getDefault()))
                    setSubsection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    putSiteSection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    val pageNameOut = horoscopeAwarePageName(if (pageName == null) pageNameInSdr.lowercase(Locale.getDefault()) else pageName.lowercase(Locale.getDefault()))
                    setPageName(measurementMap, pageNameOut)
                    setContentType(measurementMap, contentTypeForSection(pageNameOut, if (contentType == null) "" else contentType.lowercase(Locale.getDefault())))
                    setMenuName(measurementMap, if (menuName != null) menuName.lowercase(Locale.getDefault()) else "")
                    trackAction(event!!.key, measurementMap)
                    // Skipped for path "swipe" (see mongoPageViewFilter), which is the path
                    // trackSectionChange passes.
                    if (!mongoPageViewFilter.contains(pathToView) && contentStub != null)
                        mongoDbTrack(contentStub.contentUrl, measurementMap)
                    if (contentStub == null || contentStub.contentUrl == null) {
                        Log.w(TAG, "MongoDB data was not sent.  Reason: contentStub or contentURL is null")
                    }
                }
            })
        }

        /**
         * Uses execute rather than submit, so an exception in this task goes to the worker
         * thread's uncaught-exception handler instead of being held in a Future. When pubDate is
         * null the page name ends with url's hash code, so url must then be non-null. For example,
         * title "Strip", pubDate null and url "u" give "strip - 117".
         */
        fun trackComics(measurementMap: MeasurementMap<String, Any?>, url: String?, author: String?, title: String?, pubDate: String?) {
            updateExecutor.execute {
                val pageName = if (title == null) "" else "$title - "
                val finalPageName = if (pubDate != null) pageName + pubDate else pageName + url!!.hashCode()
                setPageName(measurementMap, finalPageName.lowercase(Locale.getDefault()))
                setContentSource(measurementMap, url)
                setContentAuthor(measurementMap, author)
                setComicsSubsection(measurementMap, "comic")
                putSiteSection(measurementMap, "comic")
                // The blog name is the lowercased title, or "unknown" when there is no title.
                measurementMap[Evars.BLOG_NAME.value] = title?.lowercase(Locale.getDefault())
                        ?: "unknown"
                setInterface(measurementMap, "digital")
                setContentType(measurementMap, "comics")
                trackAction(Events.EVENT_CONTENT_VIEW.key, measurementMap)
            }
        }

        /**
         * Looks the URL up in the application's article cache. Returns null for a null URL, a
         * missing cache or a cache miss.
         */
        @JvmStatic fun getOmnitureFromCache(contentUrl: String?): TrackingInfo? {
            if (contentUrl == null) {
                return null
            }
            val articleCache = RainbowApplication.getInstance().cacheManager.alc
            val node = articleCache?.get(contentUrl)
            return if (node == null) {
                null
            } else node.omniture
        }

        /**
         * Ad stubs are looked up by their native content URL, other stubs by their content URL. A
         * cache hit can change state: an ad stub with an empty sharing URL takes the article's
         * source URL. The cached TrackingInfo also receives the article's first-published date, so
         * later readers of that TrackingInfo see the date.
         */
        @JvmStatic fun getOmnitureFromCache(contentStub: NativeContentStub?): TrackingInfo? {
            // if url is not present skip omniture track
            if (contentStub == null) {
                return null
            }
            val isAd = contentStub is AdContentStub
            val url = if (isAd) (contentStub as AdContentStub).nativeContentUrl else contentStub.contentUrl
            if (url != null) {
                val articleCache = RainbowApplication.getInstance().cacheManager.alc
                val article = articleCache?.get(url)
                if (article != null) {
                    if (isAd && TextUtils.isEmpty(contentStub.sharingUrl) && !TextUtils.isEmpty(article.sourceUrl)) {
                        contentStub.setShareUrl(article.sourceUrl)
                    }

                    if (article.omniture != null && article.firstPublishedDate != null) {
                        article.omniture.firstPublishedDate = article.firstPublishedDate
                    }
                    return article.omniture
                }
            }
            return null
        }

        /**
         * The referrer goes into the content URL before the shared builder runs, and the builder
         * keeps it unless it derives a URL from the stub. Path and pagination default to "widget"
         * and "page-load" when null.
         */
        @JvmStatic fun trackWidgetLaunch(referrer: String?, context: Context?, event: Events?,
                              pathToView: String?, pagination: String?, sectionId: String?,
                              pageName: String?, contentType: String?, menuName: String?,
                              contentStub: NativeContentStub?) {
            val measurementMap = getMeasurementMap()
            setContentUrl(measurementMap, referrer)
            trackAction(measurementMap, context, event, pathToView
                    ?: "widget", pagination ?: "page-load", sectionId, pageName, contentType, menuName, contentStub)
        }

        /**
         * Sends through the public trackAction with the fixed path "widget" and pagination
         * "page-load".
         */
        @JvmStatic fun trackWidgetEnabled(context: Context?, event: Events?,
                               pathToView: String?, pagination: String?, sectionId: String?,
                               pageName: String?, contentType: String?, menuName: String?,
                               contentStub: NativeContentStub?) {
            trackAction(context, event, "widget", "page-load", sectionId, pageName, contentType, menuName, contentStub)
        }

        /**
         * Sends EVENT_RATE_APP with the page name, subscriber type, uuid when a user is logged in,
         * and login type.
         */
        @JvmStatic fun trackRateMyApp(pageName: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setPageName(measurementMap, pageName)
                    setSubscriberType(measurementMap, subscriberType)
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    trackAction(Events.EVENT_RATE_APP.key, measurementMap)
                }
            })
        }

        /**
         * Sends the button click as a menu event with the given page and menu names, plus uuid and
         * login type.
         */
        @JvmStatic fun trackRateMyAppBtnClicks(pageName: String?, menuName: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setPageName(measurementMap, pageName)
                    setMenuName(measurementMap, menuName)
                    subscriberType
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
        }

        /**
         * Builds the map with orientation on the calling thread, so context must be non-null. It
         * then sends a menu event with path "menu-left", menu "menu-reading" and the same user and
         * paywall fields as the page-view trackers.
         */
        @JvmStatic fun trackTapLeftMenuReading(context: Context?) {
            val measurementMap = getMeasurementMap(context)
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    setOrientation(measurementMap, context)
                    setPathToView(measurementMap, "menu-left")
                    setMenuName(measurementMap, "menu-reading")
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setAccountLoggingState(measurementMap, if (user != null) user.signedInThrough else "anonymous")

                    // Add uuid
                    if (PaywallService.getInstance() != null && PaywallService.getLoggedInUser() != null) {
                        setUUID(measurementMap, PaywallService.getLoggedInUser().uuid)
                    }
                    if (user != null) {
                        measurementMap[Evars.PARTNER_PROGRAM_ID.value] = user.partnerId
                    }
                    setSubscriberType(measurementMap, subscriberType)
                    setMetValue(measurementMap, getMeterValue(measurementMap))
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
        }

        /**
         * Puts sourceUrl in as the content URL before handing off, so that getMeterValue in
         * trackWithTrackingInfo can compare it with wpmmArticleContentId. The pending
         * path-to-view, or "modal" when none is pending, is consumed on the calling thread. An
         * article without TrackingInfo produces no event.
         */
        @JvmStatic fun trackPageInView(context: Context?, article: NativeContent?, sourceUrl: String?, sectionName: String?) {
            val trackingInfo = article?.omniture
            val measurementMap = getMeasurementMap()
            setContentUrl(measurementMap, sourceUrl)
            trackWithTrackingInfo(measurementMap, trackingInfo, context, getAndClearPendingPathToView("modal"), sectionName)
        }

        /**
         * Stored until the next getAndClearPendingPathToView call; a second set before then
         * replaces the first.
         */
        @JvmStatic fun setPendingPathToView(path: String?) {
            pendingPathToView = path
        }

        /**
         * Returns and clears the pending path when one is set, and otherwise returns saved
         * unchanged. For example, with "push" pending and saved "swipe", the first call returns
         * "push" and the next call returns "swipe".
         */
        fun getAndClearPendingPathToView(saved: String?): String? {
            if (pendingPathToView != null) {
                val path = pendingPathToView
                pendingPathToView = null
                return path
            }
            return saved
        }

        /**
         * Reads the pending path without clearing it.
         */
        @JvmStatic fun getPendingPathToView(): String? {
            return pendingPathToView
        }

        /**
         * Records a launch from search or another external entry. When launchSource is non-null it
         * is put in as the content URL before the task runs, so the else branch keeps it; a name
         * derived from the stub replaces it. The path goes into PATH_TO_VIEW_DEEPLINK, defaulting
         * to "deep_link", and the page name is not passed through horoscopeAwarePageName.
         */
        @JvmStatic fun trackLaunchFromSearch(launchSource: String?, context: Context?, event: Events?,
                                  pathToView: String?, pagination: String?, sectionId: String?,
                                  pageName: String?, contentType: String?, menuName: String?,
                                  contentStub: NativeContentStub?) {
            val measurementMap = getMeasurementMap()
            setContentUrl(measurementMap, launchSource)
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    var pageNameInSDR = ""
                    if (pageName == null && contentStub != null) {
                        pageNameInSDR = stubPageName(contentStub, measurementMap)
                        setPageName(measurementMap, event!!.key.toString())
                    } else {
                        if (!measurementMap.containsKey(Evars.CONTENT_URL.value)) {
                            if (contentStub == null) {
                                setContentUrl(measurementMap, "<missing url>")
                            } else {
                                setContentUrl(measurementMap, contentStub.contentUrl)
                            }
                        }
                    }
                    setOrientation(measurementMap, context)
                    measurementMap[Evars.PATH_TO_VIEW_DEEPLINK.value] = pathToView ?: "deep_link"
                    setPagination(measurementMap, pagination ?: "page-load")
                    setSubsection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    putSiteSection(measurementMap, if (sectionId == null) "" else sectionId.lowercase(Locale.getDefault()))
                    setPageName(measurementMap, pageName?.lowercase(Locale.getDefault())
                            ?: pageNameInSDR.lowercase(Locale.getDefault()))
                    setContentType(measurementMap, contentType?.lowercase(Locale.getDefault()) ?: "")
                    setMenuName(measurementMap, if (menuName != null) menuName.lowercase(Locale.getDefault()) else "")
                    trackAction(event!!.key, measurementMap)
                    // The filter sees the raw pathToView argument, not the "deep_link" default
                    // written above.
                    if (!mongoPageViewFilter.contains(pathToView) && contentStub != null)
                        mongoDbTrack(contentStub.contentUrl, measurementMap)
                    if (contentStub == null || contentStub.contentUrl == null) {
                        Log.w(TAG, "MongoDB data was not sent.  Reason: contentStub or contentURL is null")
                    }
                }
            })
        }

        /**
         * -1 means no segment has been drawn yet. The first call picks a value from 0 to 99 and
         * later calls return it, so a device stays in or out of the sample for the whole process
         * unless the configured percentage changes.
         */
        private fun getPageViewSampleSegment(): Int {
            if (pageViewSampleSegment == -1) {
                pageViewSampleSegment = Random().nextInt(100)
            }
            return pageViewSampleSegment
        }

        /**
         * Does nothing when either argument is null.
         */
        fun setAmazonFTLoginPromoType(measurementMap: MeasurementMap<String, Any?>?, type: AMAZON_FT_LOGIN_PROMO_TYPE?) {
            if (type == null || measurementMap == null) return
            measurementMap[Evars.AMAZON_FT_LOGIN_PROMO_TYPE.value] = type.type
        }

        /**
         * @param context who originated this call
         * @param eventType  what kind of event should this fire
         * @param promoType  the promo that was seen, coming from different sources
         */
        private fun trackAmazonFTLoginPromo(context: Context?, eventType: Events?, promoType: AMAZON_FT_LOGIN_PROMO_TYPE?) {
            // Builds the base map on the calling thread and fills fixed registration values on
            // updateExecutor: path "amazon", pagination "page-load", page name "registration" and
            // content type "profile". These keys are written directly, bypassing setPageName's
            // lowercasing. eventType must be non-null.
            val measurementMap = getMeasurementMap()
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    if (promoType != null) {
                        measurementMap[Evars.AMAZON_FT_LOGIN_PROMO_TYPE.value] = promoType.type
                    }
                    measurementMap[Evars.PATH_TO_VIEW.value] = "amazon"
                    measurementMap[Evars.PAGINATION.value] = "page-load"
                    measurementMap[Evars.PAGE_NAME.value] = "registration"
                    measurementMap[Evars.CONTENT_TYPE.value] = "profile"
                    setOrientation(measurementMap, context)
                    trackAction(eventType!!.key, measurementMap)
                }
            })
        }

        /**
         * The public promo trackers differ only in event key: display uses EVENT_SCREEN_LAUNCH,
         * the sign-up and sign-in clicks use their click events, and success uses
         * EVENT_AZ_FT_REGISTER_SUCCESS.
         */
        @JvmStatic fun trackAmazonFTLoginPromoDisplay(context: Context?, promoType: AMAZON_FT_LOGIN_PROMO_TYPE?) {
            trackAmazonFTLoginPromo(context, Events.EVENT_SCREEN_LAUNCH, promoType)
        }

        /**
         * Skipping onboarding always reports promo type ON_BOARDING with EVENT_CLICKS.
         */
        fun trackAmazonFTOnboardingSkipped(context: Context?) {
            trackAmazonFTLoginPromo(context, Events.EVENT_CLICKS, AMAZON_FT_LOGIN_PROMO_TYPE.ON_BOARDING)
        }

        @JvmStatic fun trackAmazonFTLoginPromoSignUpClick(context: Context?, promoType: AMAZON_FT_LOGIN_PROMO_TYPE?) {
            trackAmazonFTLoginPromo(context, Events.EVENT_REGISTER_CLICKS, promoType)
        }

        @JvmStatic fun trackAmazonFTLoginPromoSignInClick(context: Context?, promoType: AMAZON_FT_LOGIN_PROMO_TYPE?) {
            trackAmazonFTLoginPromo(context, Events.EVENT_SIGNIN_REGISTER, promoType)
        }

        fun trackAmazonFTLoginPromoSignUpSuccess(context: Context?, promoType: AMAZON_FT_LOGIN_PROMO_TYPE?) {
            trackAmazonFTLoginPromo(context, Events.EVENT_AZ_FT_REGISTER_SUCCESS, promoType)
        }

        /**
         * Sends only when canTrackState is set, and drops the event without error while
         * firebaseTrackingManager is still null, that is, before configureAppMeasurement has
         * created it. Both this method and trackAction end in the manager's trackAction; they
         * differ only in which config flag gates them.
         */
        private fun trackState(event: String, measurementMap: MeasurementMap<String, Any?>) {
            if (!measurementConfig.canTrackState) {
                return
            }
            firebaseTrackingManager?.trackAction(event, measurementMap)
        }

        /**
         * Gated by canTrackAction; otherwise identical to trackState.
         */
        internal fun trackAction(events: String, measurementMap: MeasurementMap<String, Any?>) {
            if (!measurementConfig.canTrackAction) {
                return
            }
            firebaseTrackingManager?.trackAction(events, measurementMap)
        }

        /**
         * Forwards to the manager; does nothing before configuration.
         */
        fun dispatchEventsNow() {
            firebaseTrackingManager?.dispatchEventsNow()
        }

        /**
         * The podcast id is "podcasts:<series>:<date>:<title>", with series and title lowercased.
         * For example, series "Daily", date "d1" and title "Ep 1" give "podcasts:daily:d1:ep 1"; a
         * null date is formatted as "null".
         */
        @JvmStatic fun trackPodcastPlay(series: String, title: String, date: String?) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    val podcastId = String.format(Locale.US, "podcasts:%s:%s:%s", series.lowercase(Locale.getDefault()), date, title.lowercase(Locale.getDefault()))
                    measurementMap[Evars.PODCAST.value] = podcastId
                    trackAction(Events.EVENT_PODCAST_START.key, measurementMap)
                }
            })
        }

        /**
         * Sends one milestone per call and keeps no record of earlier ones, so calls at 60 and 70
         * percent both send EVENT_PODCAST_PLAYED_50. Below 25 percent nothing is sent.
         */
        @JvmStatic fun trackPodcastProgress(series: String, title: String, date: String?, percent: Byte) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val events = podcastEventForPercent(percent)
                    if (events != null) {
                        val measurementMap = getMeasurementMap()
                        val podcastId = String.format(Locale.US, "podcasts:%s:%s:%s", series.lowercase(Locale.getDefault()), date, title.lowercase(Locale.getDefault()))
                        measurementMap[Evars.PODCAST.value] = podcastId
                        trackAction(events.key, measurementMap)
                    }
                }
            })
        }

        /**
         * Sent as a menu event whose menu name is "podsubscribe-<name>_<method>", with both parts
         * lowercased.
         */
        @JvmStatic fun trackPodcastSubscribe(podcastName: String, method: String) {
            updateExecutor.submit(object : Runnable {
                override fun run() {
                    val measurementMap = getMeasurementMap()
                    val subscription = String.format(Locale.US, "podsubscribe-%s_%s", podcastName.lowercase(Locale.getDefault()), method.lowercase(Locale.getDefault()))
                    measurementMap[Evars.MENU_NAME.value] = subscription
                    trackAction(Events.EVENT_MENU.key, measurementMap)
                }
            })
        }

        /**
         * Builds the launch-source label from the URI's wpisrc parameter, else tid, else
         * "noreferral". For example, "?tid=abc" gives "deeplink:abc", and a null URI gives
         * "deeplink:noreferral".
         */
        @JvmStatic fun trackDeepLink(uri: Uri?) {
            updateExecutor.submit(Runnable {
                val wpisrc = uri?.getQueryParameter("wpisrc")
                val tid = uri?.getQueryParameter("tid")
                val sb = StringBuilder("deeplink:")
                if (!TextUtils.isEmpty(wpisrc)) {
                    sb.append(wpisrc)
                } else if (!TextUtils.isEmpty(tid)) {
                    sb.append(tid)
                } else {
                    sb.append("noreferral")
                }

                // swap internal source for the referral source
                val measurementMap = getMeasurementMap()
                // Rewrites the value of the shared DEEP_LINK enum constant, so every later use of
                // APP_LAUNCH_SOURCE.DEEP_LINK in the process carries this label until the next
                // deep link.
                APP_LAUNCH_SOURCE.DEEP_LINK.value = sb.toString()
                // Reset rather than set, so the deep link replaces any launch source recorded
                // earlier; putOverlayInfo then reports "deep_link" for paywall events.
                resetAppLaunchSource(APP_LAUNCH_SOURCE.DEEP_LINK)
                setAppLaunchSourceInMap(measurementMap, appLaunchSource)
                if (uri != null) measurementMap[Evars.CONTENT_URL.value] = uri.toString()
                trackAction(Events.EVENT_DEEP_LINK_OPEN.key, measurementMap)
            })
        }

        /**
         * Video content uses contentSubsection and everything else uses subSection. A null
         * TrackingInfo gives null, which setSubsection stores as "".
         */
        fun getSubsection(trackingInfo: TrackingInfo?): String? {
            return if (trackingInfo != null) {
                if (trackingInfo.contentType == "video") {
                    trackingInfo.contentSubsection
                } else {
                    trackingInfo.subSection
                }
            } else null
        }

        /**
         * Reports the activity's simple class name as the current screen to Firebase Analytics;
         * does nothing before configureAppMeasurement has created the manager.
         */
        fun resumeCollection(hostActivity: Activity) {
            if (firebaseTrackingManager != null) {
                firebaseTrackingManager!!.firebaseAnalytics.setCurrentScreen(hostActivity, hostActivity.javaClass.simpleName,
                        null)
            }
        }

        /**
         * Returns "not-metered" when the map's content URL is a String equal to
         * wpmmArticleContentId; a null or empty id never matches. Otherwise the value comes from
         * the application's paywallOmniture.
         */
        fun getMeterValue(measurementMap: MeasurementMap<String, Any?>): String? {
            val url = measurementMap[Evars.CONTENT_URL.value]
            if (!TextUtils.isEmpty(wpmmArticleContentId) && url is String && wpmmArticleContentId == url) {
                return "not-metered"
            }
            return RainbowApplication.getInstance().paywallOmniture.getMeterValue()
        }

        /**
         * Kept until replaced; getMeterValue compares content URLs against it.
         */
        @JvmStatic fun setWpmmArticleContentId(contentId: String?) {
            wpmmArticleContentId = contentId
        }

        /**
         * Formats in UTC as ISO 8601 with milliseconds and a literal Z. A new formatter is built
         * on each call, so no formatter is shared across threads. A null date leaves the key out.
         */
        fun setFirstPublishedDate(measurementMap: MeasurementMap<String, Any?>, firstPublishedDate: Date?) {
            val sdfISO8601 = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US)
            sdfISO8601.timeZone = TimeZone.getTimeZone("UTC")
            if (firstPublishedDate != null) measurementMap[Evars.PUBLISHED_DATE.value] = sdfISO8601.format(firstPublishedDate)
        }

        /**
         * Sent through trackState. status goes into the RAINBOW_IAP_INDEX field, and menu name
         * "post_migration" is added when the prompt comes from a past installation. Any exception
         * is recorded to Crashlytics and the event is dropped.
         */
        fun trackRainbowMigrationPromptSeen(status: String?, isFromPastInstallation: Boolean) {
            updateExecutor.submit(Runnable {
                try {
                    val measurementMap = getMeasurementMap()
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    setAccountLoggingState(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    setSubscriberType(measurementMap, subscriberType)
                    setRainbowIapState(measurementMap, status)
                    if (isFromPastInstallation) {
                        setMenuName(measurementMap, "post_migration")
                    }
                    trackState(Events.EVENT_RAINBOW_MIGRATION_PROMPT.key, measurementMap)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            })
        }

        /**
         * Same fields as trackRainbowMigrationPromptSeen, sent as EVENT_RAINBOW_MIGRATION_CTA_TAP.
         */
        fun trackRainbowMigrationCtaTap(status: String?, isFromPastInstallation: Boolean) {
            updateExecutor.submit(Runnable {
                try {
                    val measurementMap = getMeasurementMap()
                    PaywallService.getInstance()
                    val user = PaywallService.getLoggedInUser()
                    setLoginType(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    setAccountLoggingState(measurementMap, if (user == null) "anonymous" else user.signedInThrough)
                    setSubscriberType(measurementMap, subscriberType)
                    setRainbowIapState(measurementMap, status)
                    if (isFromPastInstallation) {
                        setMenuName(measurementMap, "post_migration")
                    }
                    trackState(Events.EVENT_RAINBOW_MIGRATION_CTA_TAP.key, measurementMap)
                } catch (e: Exception) {
                    FirebaseCrashlytics.getInstance().recordException(e)
                }
            })
        }

        /**
         * Any page name containing "horoscopes" (case-sensitive) is replaced by "horoscopes - "
         * plus today's date as yyyyMMdd in the device's default time zone, so every horoscope page
         * on a given day shares one name. Null and all other names pass through unchanged.
         */
        private fun horoscopeAwarePageName(pageName: String?): String? {
            if (pageName != null && pageName.contains("horoscopes")) {
                return "horoscopes - " + SDF_YYYYMMDD.format(Calendar.getInstance().time)
            }
            return pageName
        }

        /**
         * Returns "horoscopes" when the first argument, lowercased, contains "horoscopes", and
         * otherwise returns contentType unchanged. Callers pass either a section id or a final
         * page name as the first argument.
         */
        private fun contentTypeForSection(sectionId: String?, contentType: String?): String? {
            if (sectionId != null && sectionId.lowercase(Locale.getDefault()).contains("horoscopes")) {
                return "horoscopes"
            }
            return contentType
        }

        /**
         * Creates either set if it is missing, then returns the first-scroll set for firstEvent
         * and the later-scroll set otherwise. It is called only from tasks running on
         * updateExecutor.
         */
        private fun reportedSetFor(firstEvent: Boolean): HashSet<String?> {
            if (reportedStartSet == null) {
                reportedStartSet = HashSet()
            }
            if (reportedSet == null) {
                reportedSet = HashSet()
            }
            return if (firstEvent) {
                reportedStartSet!!
            } else reportedSet!!
        }

        /**
         * Derives a page name from a stub and, as a side effect, writes the matching URL into the
         * map's content URL. Ad content other than brand-connect ads gives "ad:ad - " plus the
         * click-through URL (for AdContentStub) or the sharing URL. Everything else gives
         * "<section>:article - <yyyyMMdd of lmt> - <headline>", lowercased. For example, section
         * "Sports" and headline "Big Win" give "sports:article - ", then the formatted lmt, then "
         * - big win".
         */
        private fun stubPageName(contentStub: NativeContentStub, measurementMap: MeasurementMap<String, Any?>): String {
            val pageName = StringBuilder("")
            val isAd = contentStub is AdContentStub
            // Brand-connect ads take the article branch, using the ad's click-through URL and
            // headline.
            val isBrandConnect = isAd && (contentStub as AdContentStub).isBrandConnect
            if (contentStub.isAdContent && !isBrandConnect) {
                pageName.append("ad:ad - ")
                if (isAd) {
                    setContentUrl(measurementMap, (contentStub as AdContentStub).clickThruUrl)
                    pageName.append((contentStub as AdContentStub).clickThruUrl)
                } else {
                    setContentUrl(measurementMap, contentStub.sharingUrl)
                    pageName.append(contentStub.sharingUrl)
                }
            } else {
                val sharingUrl: String?
                val headlineRaw: String?
                if (isAd) {
                    sharingUrl = (contentStub as AdContentStub).clickThruUrl
                    headlineRaw = (contentStub as AdContentStub).headLine
                } else {
                    sharingUrl = contentStub.sharingUrl
                    headlineRaw = contentStub.title
                }
                val section = contentStub.sectionId

                val dateFormat = SimpleDateFormat("yyyyMMdd", Locale.US)
                // lmt is read as epoch milliseconds by Date(long) and formatted in the default
                // time zone; a new formatter is built on each call.
                val publishedDate = dateFormat.format(Date(contentStub.lmt))
                val headline = headlineRaw?.lowercase(Locale.getDefault()) ?: ""
                pageName.append(if (section == null) "" else section.lowercase(Locale.getDefault()))
                pageName.append(":article - ")
                pageName.append(publishedDate)
                pageName.append(" - ")
                pageName.append(headline)
                setContentUrl(measurementMap, sharingUrl)
            }
            return pageName.toString()
        }

        /**
         * put Overlay Info
         */
        private fun putOverlayInfo(measurementMap: MeasurementMap<String, Any?>, campaignName: String?) {
            // Check the appLaunchSource to see if it is for deeplink
            if (APP_LAUNCH_SOURCE.DEEP_LINK == appLaunchSource) {
                // While the launch source is the deep-link constant, campaign names are replaced
                // by "deep_link"; this lasts until resetAppLaunchSource sets another source.
                measurementMap[Evars.OVERLAY_INFO.value] = "deep_link"
            } else {
                measurementMap[Evars.OVERLAY_INFO.value] = campaignName
            }
        }

        /**
         * The key comes from Evars.getProdVariable() rather than from an enum entry's value.
         */
        private fun putProductsVariable(measurementMap: MeasurementMap<String, Any?>, products: String?) {
            measurementMap[Evars.getProdVariable()] = products
        }

        /**
         * Lowercases and stores null as "", so the site-section key is always present after this
         * call.
         */
        private fun putSiteSection(measurementMap: MeasurementMap<String, Any?>, siteSectionName: String?) {
            val siteSection = siteSectionName?.lowercase(Locale.getDefault()) ?: ""
            measurementMap[Evars.SITE_SECTION.value] = siteSection
        }

        /**
         * The put helpers from here down leave the key out for null or empty input, unlike most
         * set helpers, which store null as the value.
         */
        private fun putAuthorId(measurementMap: MeasurementMap<String, Any?>, authorId: String?) {
            if (!TextUtils.isEmpty(authorId)) {
                measurementMap[Evars.AUTHOR_ID.value] = authorId
            }
        }

        private fun putNewsroomDesk(measurementMap: MeasurementMap<String, Any?>, newsroomDesk: String?) {
            if (!TextUtils.isEmpty(newsroomDesk)) {
                measurementMap[Evars.NEWSROOM_DESK.value] = newsroomDesk
            }
        }

        private fun putNewsroomSubDesk(measurementMap: MeasurementMap<String, Any?>, newsroomSubDesk: String?) {
            if (!TextUtils.isEmpty(newsroomSubDesk)) {
                measurementMap[Evars.NEWSROOM_SUB_DESK.value] = newsroomSubDesk
            }
        }

        private fun putContentTopics(measurementMap: MeasurementMap<String, Any?>, contentTopics: String?) {
            if (!TextUtils.isEmpty(contentTopics)) {
                measurementMap[Evars.CONTENT_TOPICS.value] = contentTopics
            }
        }

        private fun putTrackingTags(measurementMap: MeasurementMap<String, Any?>, trackingTags: String?) {
            if (!TextUtils.isEmpty(trackingTags)) {
                measurementMap[Evars.TRACKING_TAGS.value] = trackingTags
            }
        }

        /**
         * Picks the highest milestone reached: 60 gives PLAYED_50, 100 or more gives PLAYED_100,
         * and anything under 25, including negative bytes, gives null.
         */
        private fun podcastEventForPercent(percent: Byte): Events? {
            if (percent >= 100) return Events.EVENT_PODCAST_PLAYED_100
            if (percent >= 75) return Events.EVENT_PODCAST_PLAYED_75
            if (percent >= 50) return Events.EVENT_PODCAST_PLAYED_50
            return if (percent >= 25) Events.EVENT_PODCAST_PLAYED_25 else null
        }

        /**
         * Single background thread from NamedPoolThreadFactory that runs queued tracking work in
         * submit order; it is assigned in the companion's init block below.
         */
        private val updateExecutor: ExecutorService
        /**
         * Starts as "offline"; getMeasurementMap treats only null as unconfigured.
         */
        private var connectionType: String? = "offline"
        private var userAgent: String? = null
        private var appVersion: String? = null
        private var androidVersion: String? = null
        private var buildType: String? = null
        /**
         * -1 means no segment has been drawn; see getPageViewSampleSegment.
         */
        private var pageViewSampleSegment = -1
        private var nightModeEnabled: Boolean = false
        /**
         * Rewritten each time setPageViewSampleSegment runs; trackNavigation and trackExpand read
         * it to drop page views outside the sample.
         */
        private var isTargetDevice = false
        /**
         * The first launch source set wins until reset; see setAppLaunchSource.
         */
        private var appLaunchSource: APP_LAUNCH_SOURCE? = null

        private var appPurchaseDate: Date? = null
        private var reportedStartSet // articles already reported for the first scroll event
        : HashSet<String?>? = null
        private var reportedSet // articles already reported for later scroll events
        : HashSet<String?>? = null
        private var pendingPathToView: String? =
                null // set when launching a view, cleared when read by getAndClearPendingPathToView

        /**
         * Content id that getMeterValue reports as "not-metered".
         */
        private var wpmmArticleContentId: String? = null
        /**
         * Last lowercased section seen by the section-change trackers; null until the first call
         * that carries a sectionId.
         */
        private var currentSectionId: String? = null
        /**
         * -1 before the first pager call; both section-change trackers update it.
         */
        private var lastPagerPosition = -1
        /**
         * Null until configureAppMeasurement runs; while it is null, trackAction and trackState
         * drop events.
         */
        private var firebaseTrackingManager: FirebaseTrackingManager? = null

        /**
         * Set only by init; reading it before init throws.
         */
        private lateinit var measurementConfig: MeasurementConfig

        /**
         * The companion's init runs on first use of the companion, after the property initializers
         * above it and before those below it.
         */
        init {
            updateExecutor = Executors.newSingleThreadExecutor(NamedPoolThreadFactory(
                    "MeasureUpdateThread", Process.THREAD_PRIORITY_BACKGROUND))
            appLaunchSource = null
            appPurchaseDate = null
            pendingPathToView = null

        }

        /**
         * Shared formatters with a fixed US locale. SDF_MMDDYYYY is used under a lock in
         * setAppAvailabledate, and SDF_YYYYMMDD is used by horoscopeAwarePageName.
         */
        private val SDF_MMDDYYYY = SimpleDateFormat("MM/dd/yyyy", Locale.US)
        private val SDF_YYYYMMDD = SimpleDateFormat("yyyyMMdd", Locale.US)
    }

    /**
     * value is a var: trackDeepLink rewrites DEEP_LINK's label at runtime, and the change is seen
     * by the whole process.
     */
    enum class APP_LAUNCH_SOURCE(var value: String) {
        LIVE_CARD("livecard"), PMR("partner_managed_row"), PUSH_ALERT("push_alert"), BRIGHT("bright"),
        ICON("icon"),
        DEEP_LINK("deep_link")
    }

    /**
     * type is the string written to the AMAZON_FT_LOGIN_PROMO_TYPE field.
     */
    enum class AMAZON_FT_LOGIN_PROMO_TYPE(val type: String) {
        ON_BOARDING("amazon_login_promo_onboarding"),
        ARTICLE_TAKE_OVER("amazon_login_promo_articletakeover"),
        ARTICLE_INLINE("amazon_login_promo_inline"),
        SETTINGS_LINK_BUTTON("amazon_login_promo_settings")
    }

    /**
     * Flags checked on each call: canConfigureAppMeasurement gates configureAppMeasurement,
     * canTrackAction gates trackAction, and canTrackState gates trackState.
     */
    class MeasurementConfig(val canConfigureAppMeasurement: Boolean,
                            val canTrackAction: Boolean, val canTrackState: Boolean)
}
