package com.lorvalor.rainbow;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.evrerel.flagship.features.posttv.VideoManager;
import com.lorvalor.rainbow.network.monitor.BackendHealthMonitor;
import com.lorvalor.rainbow.util.FontSizeManager;
import com.lorvalor.rainbow.network.monitor.BackendHealthStatus;
import com.lorvalor.rainbow.views.rainbowviewpager.RainbowViewPager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import de.greenrobot.event.EventBus;
import rx.Observable;
import rx.subjects.BehaviorSubject;

/**
 * The app's Application: it creates and hands out the app-wide objects and tracks whether the app
 * is in the foreground.
 */
public class RainbowApplication extends Application implements BackendHealthMonitor<BackendHealthStatus> {

    public static final String TAG = "RainbowApplication";
    /** Lets CacheManager keep recently read articles in memory. */
    public static boolean sAllowLruCache = true;

    private static RainbowApplication instance;

    public volatile boolean mIsAppForeground;
    public final List<ApplicationLifeCycleCallbacks> mListeners = new CopyOnWriteArrayList<>();
    public boolean isMainActivityCreated;
    public volatile RainbowViewPager.ViewState pagerState = RainbowViewPager.ViewState.PREVIEW;
    public volatile boolean canRunSync = true;

    private Activity currentActivity;
    private int startedActivities;
    private RequestQueue requestQueue;
    private VideoManager videoManager;
    private FontSizeManager fontSizeManager;
    private final BehaviorSubject<BackendHealthStatus> backendHealth = BehaviorSubject.create();

    /** Told about each new push token. */
    public interface FCMPushNotificationTokenReceiver {
        void onNewToken(Context context, String token);
    }

    public static RainbowApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        super.onCreate();
        AppContext.init(this);
        fontSizeManager = new FontSizeManager(this);
        registerActivityLifecycleCallbacks(new ForegroundTracker());
        EventBus.getDefault().register(this);
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? "" : info.versionName;
    }

    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }

    public FontSizeManager getFontSizeManager() {
        return fontSizeManager;
    }

    public synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(this);
        }
        return requestQueue;
    }

    public synchronized VideoManager getVideoManager() {
        if (videoManager == null) {
            videoManager = new VideoManager(this);
        }
        return videoManager;
    }

    public synchronized void releaseVideoManager() {
        if (videoManager != null) {
            videoManager.release();
            videoManager = null;
        }
    }

    /** The display size with x the long side and y the short side. */
    public Point getScreenSizeInLandscape() {
        Point size = new Point();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        display.getSize(size);
        return new Point(Math.max(size.x, size.y), Math.min(size.x, size.y));
    }

    @Override
    public void checkBackendHealth() {
        backendHealth.onNext(new BackendHealthStatus(true));
    }

    @Override
    public Observable<BackendHealthStatus> getBackendHealthObservable() {
        return backendHealth.asObservable();
    }

    public void onEvent(RainbowViewPager.ViewPagerStateChangedEvent event) {
        pagerState = event.state;
    }

    /** Keeps mIsAppForeground, the current activity and the app-level listeners up to date. */
    private final class ForegroundTracker implements ActivityLifecycleCallbacks {
        private boolean started;

        @Override
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            for (ApplicationLifeCycleCallbacks l : mListeners) l.onActivityCreated(activity, savedInstanceState);
        }

        @Override
        public void onActivityStarted(Activity activity) {
            currentActivity = activity;
            if (startedActivities++ == 0) {
                mIsAppForeground = true;
                for (ApplicationLifeCycleCallbacks l : mListeners) {
                    if (started) l.onApplicationResume(); else l.onApplicationStart();
                }
                started = true;
            }
        }

        @Override
        public void onActivityResumed(Activity activity) {
            currentActivity = activity;
        }

        @Override
        public void onActivityPaused(Activity activity) {
        }

        @Override
        public void onActivityStopped(Activity activity) {
            if (--startedActivities <= 0) {
                startedActivities = 0;
                mIsAppForeground = false;
                for (ApplicationLifeCycleCallbacks l : mListeners) l.onApplicationBackground();
            }
        }

        @Override
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        }

        @Override
        public void onActivityDestroyed(Activity activity) {
            if (currentActivity == activity) currentActivity = null;
        }
    }
}
