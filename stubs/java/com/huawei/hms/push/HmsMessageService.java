package com.huawei.hms.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the HMS push message service base class (the HMS SDK is not served here): the host
 * calls onNewToken when it hands out a new push token.
 */
public class HmsMessageService extends Service {

    public void onNewToken(String token) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
