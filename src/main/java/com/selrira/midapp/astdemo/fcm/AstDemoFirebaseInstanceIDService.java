/*
 * Receives each new Firebase messaging token through onNewToken and only writes it to the log at
 * verbose level; it is neither stored nor sent anywhere.
 */
package com.selrira.midapp.astdemo.fcm;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.selrira.midapp.astdemo.util.Logger;

public class AstDemoFirebaseInstanceIDService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String newToken) {
        Logger.log(Log.VERBOSE, "NEW_TOKEN: " + newToken);
    }
}
