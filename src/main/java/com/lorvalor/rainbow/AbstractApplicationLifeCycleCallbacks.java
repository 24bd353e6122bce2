/*
 * RainbowApplication's ForegroundTracker passes activity creation and the app's start, resume and
 * background events to the listeners in mListeners. A subclass registered there receives those
 * calls while the rest of its methods stay empty.
 */
package com.lorvalor.rainbow;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/** Activity and app lifecycle callbacks with empty bodies; subclasses override what they need. */
public abstract class AbstractApplicationLifeCycleCallbacks implements Application.ActivityLifecycleCallbacks, ApplicationLifeCycleCallbacks {
    @Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}
    @Override public void onActivityStarted(Activity activity) {}
    @Override public void onActivityResumed(Activity activity) {}
    @Override public void onActivityPaused(Activity activity) {}
    @Override public void onActivityStopped(Activity activity) {}
    @Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
    @Override public void onActivityDestroyed(Activity activity) {}
    /**
     * The tracker calls onApplicationStart on the first entry to the foreground and
     * onApplicationResume on later ones.
     */
    @Override public void onApplicationStart() {}
    @Override public void onApplicationResume() {}
    @Override public void onApplicationBackground() {}
}
