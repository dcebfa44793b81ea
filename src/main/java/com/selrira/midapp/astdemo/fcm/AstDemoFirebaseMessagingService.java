/*
 * Turns an incoming Firebase data message into a local notification. The text is taken from the
 * data key "msg" or the key "message" and handed to the shared NotificationHelper, which is
 * obtained with the application context.
 */
package com.selrira.midapp.astdemo.fcm;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.selrira.midapp.astdemo.util.Logger;

public class AstDemoFirebaseMessagingService extends FirebaseMessagingService {


    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        String msg;

        // Exactly one of the two keys must be set; if both or neither are present, for example
        // data {msg: "a", message: "b"}, no notification is shown and only a log line at level 4
        // is written.
        if (remoteMessage.getData().get("msg") != null && remoteMessage.getData().get("message") == null) {
            msg = remoteMessage.getData().get("msg");
            NotificationHelper.getInstance(getApplicationContext()).showNotification(msg);
        } else if (remoteMessage.getData().get("msg") == null && remoteMessage.getData().get("message") != null) {
            msg = remoteMessage.getData().get("message");
            NotificationHelper.getInstance(getApplicationContext()).showNotification(msg);
        } else {
            Logger.log(4, "Message is not set!");
        }
    }
}
