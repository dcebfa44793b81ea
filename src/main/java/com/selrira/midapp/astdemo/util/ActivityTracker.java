package com.selrira.midapp.astdemo.util;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Lifecycle callbacks registered by MidAppApplication. foreground is true while at least one of
 * the app's activities is started, so switching between its own screens keeps it true.
 */
public class ActivityTracker implements Application.ActivityLifecycleCallbacks {

    public static boolean foreground;

    private static int started;

    @Override
    public void onActivityStarted(Activity activity) {
        started++;
        foreground = true;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (started > 0) {
            started--;
        }
        foreground = started > 0;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
