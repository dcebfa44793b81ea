/*
 * Static logging front end for Firebase Crashlytics that sends each message as "<priority> text",
 * for example "<3> doInBackground failed." for Log.DEBUG. logWithException also records the
 * throwable. Only at Log.INFO priority does it show a toast with the message, the throwable and
 * its top two stack frames. The toast uses the context from setContext; without one, it falls back
 * to Logcat. Errors from Crashlytics are swallowed.
 */
package com.selrira.midapp.astdemo.util;

import android.content.Context;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public final class Logger {

    /**
     * Read only by the INFO toast path in logWithException.
     */
    private static Context context;

    public static void setContext(Context ctx){

        context = ctx;
        TextView tv = new TextView(ctx);
    }

    public static String formatPrefix(Object obj) {
        // Pads the simple class name to seven characters, so a String gives "String  - ".
        return String.format("%-7s - ", obj.getClass().getSimpleName());
    }

    public static void log(int priority, String s) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<").append(priority).append("> ").append(s);
            FirebaseCrashlytics.getInstance().log(sb.toString());
        } catch (Exception e) {
            // ok, log not available
        }
    }

    public static void logWithException(int priority, String s, Throwable t) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append("<").append(priority).append("> ").append(s);
            FirebaseCrashlytics.getInstance().log(sb.toString());
            if(t != null)
                FirebaseCrashlytics.getInstance().recordException(t);
        } catch (Exception e) {
            // ok, log not available
        }
        if(priority == Log.INFO && t!=null) {

            StackTraceElement[] st = t.getStackTrace();
            String error = s+"\n-" + t + "\n-" + st[0];
            if(st.length>1)
                error += "\n-" + st[1];

            if(Logger.context != null){
                try {
                    Toast.makeText(Logger.context,error, Toast.LENGTH_LONG).show();
                }catch (Exception e){
                    Log.e("MidApp", "exception on toast! - ", e);
                }
            } else {
                Log.e("MidApp", "no context! - ", t);
            }
        }
    }
}
