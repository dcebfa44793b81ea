/*
 * Application subclass that logs its lifecycle events, registers an activity tracker on Lollipop
 * and later, turns on Crashlytics collection and tags crash reports with a device serial as the
 * user ID. onCreate sets that user ID twice, from two separate lookups. The other overridden
 * callbacks call the framework first and then log their event name with a null exception.
 */
package com.selrira.midapp.astdemo;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.selrira.midapp.astdemo.util.ActivityTracker;
import com.selrira.midapp.astdemo.util.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * <p>
 * MidApp Demo Application class.
 */
public class MidAppApplication extends Application {

    /**
     * Built once per instance from this object and put in front of every log message below.
     */
    private final String logTag = Logger.formatPrefix(this);

    @Override
    @SuppressLint("NewApi")
    public final void onCreate() {
        super.onCreate();

        Logger.log(1, logTag + "onCreate");

        // The tracker is only registered from API 21 on, so older devices run without it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            registerActivityLifecycleCallbacks(new ActivityTracker());
        }

        Logger.log(1, logTag + "enable Logging");

        FirebaseCrashlytics crashlytics = FirebaseCrashlytics.getInstance();
        FirebaseCrashlytics.getInstance().setCrashlyticsCollectionEnabled(true);
        String serial;

        // From API 26, Build.getSerial is looked up and called by reflection. Any reflective
        // failure, including an exception thrown by getSerial itself, gives the fixed placeholder.
        // Older releases read the Build.SERIAL field instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                final Method getSerial = Build.class.getMethod("getSerial");
                serial = (String) getSerial.invoke(null);
            } catch (NoSuchMethodException | InvocationTargetException | IllegalAccessException ignored) {
                serial = "NOT-AVAILIBLE";
            }
        } else {
            serial = Build.SERIAL;
        }
        // This ID is set first and then replaced at the second setUserId call below.
        crashlytics.setUserId(serial);

        try {
            @SuppressLint("PrivateApi") Class<?> systemProperties = Class.forName("android.os.SystemProperties");
            Method get = systemProperties.getMethod("get", String.class, String.class);
            // Reads a hidden system property by reflection. The second argument is the fallback
            // returned when the property is unset, so a missing property gives "unknown" rather
            // than an exception.
            serial = (String) get.invoke(systemProperties, "ril.serialnumber", "unknown");
        } catch (final Exception e) {
            Logger.log(3, "Could not find device serial number.");
            // Any failure in the lookup, such as a missing class or method, ends with an empty
            // user ID.
            serial = "";
        }

        // Whatever the second lookup produced replaces the serial set above as the Crashlytics
        // user ID.
        crashlytics.setUserId(serial);
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Logger.logWithException(1, logTag + "onConfigurationChanged", null);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
        Logger.logWithException(1, logTag + "onLowMemory", null);
    }

    @Override
    public final void onTerminate() {
        super.onTerminate();
        Logger.logWithException(1, logTag + "onTerminate", null);
    }

}
