/*
 * Posts a single app notification for a push message text. NotificationHelper is a lazily created
 * singleton whose getInstance is synchronized, so concurrent first calls still create only one
 * instance, and that instance keeps the Context from the first call. showNotification builds the
 * notification on a fixed channel id with the app name as its title. It makes a tap open
 * MainActivity the way a launcher would, and posts the notification through the system
 * NotificationManager.
 */
package com.selrira.midapp.astdemo.fcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.selrira.midapp.astdemo.R;
import com.selrira.midapp.astdemo.gui.MainActivity;

public class NotificationHelper {

    private Context context;
    private static NotificationHelper instance;

    private NotificationHelper(Context context) {
        this.context = context;
    }

    public static synchronized NotificationHelper getInstance(Context context) {

        // Once the instance exists, the Context passed in later calls is ignored.
        if (instance == null) {
            instance = new NotificationHelper(context);
        }
        return instance;
    }

    public void showNotification(String msg) {
        String CHANNEL_ID = "astDemochannelid";
        // Because the ID is constant, each new message replaces the notification still shown
        // instead of adding another.
        int NOTIFICATION_ID = 1;
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID);
        builder.setSmallIcon(R.drawable.notification_icon);
        builder.setContentTitle(context.getResources().getString(R.string.astDemo));
        builder.setContentText((CharSequence) msg);
        builder.setAutoCancel(true);
        Intent intent = new Intent(context, MainActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses a single PendingIntent for every
        // notification, and FLAG_IMMUTABLE stops its receiver from altering the wrapped intent.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        builder.setContentIntent(pendingIntent);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // If the service lookup returns null, the message is dropped without any log entry.
        if (null != manager) {
            manager.notify(NOTIFICATION_ID, builder.build());
        }
    }



}
