package com.jalmetor.mask;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Activity lifecycle callbacks with empty bodies to override, plus onApplicationVisible and
 * onApplicationNotVisible, called when the number of started activities goes from 0 to 1 and
 * from 1 to 0.
 */
public class BaseActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    private int mStartedActivityCount;

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (++mStartedActivityCount == 1) {
            onApplicationVisible();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Registered while an activity was already started, the count would go below zero.
        if (mStartedActivityCount > 0 && --mStartedActivityCount == 0) {
            onApplicationNotVisible();
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    protected void onApplicationVisible() {
    }

    protected void onApplicationNotVisible() {
    }
}
