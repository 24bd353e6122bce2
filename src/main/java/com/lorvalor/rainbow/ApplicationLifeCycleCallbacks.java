/*
 * Callbacks for activity creation and for the application starting, resuming and moving to the
 * background.
 */
package com.lorvalor.rainbow;

import android.app.Activity;
import android.os.Bundle;

public interface ApplicationLifeCycleCallbacks {

    void onActivityCreated(Activity activity, Bundle savedInstance);
    void onApplicationStart();
    void onApplicationResume();
    void onApplicationBackground();

}
