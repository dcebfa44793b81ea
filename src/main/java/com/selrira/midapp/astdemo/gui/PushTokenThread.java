package com.selrira.midapp.astdemo.gui;

import android.text.TextUtils;

import com.huawei.agconnect.config.AGConnectServicesConfig;
import com.huawei.hms.aaid.HmsInstanceId;
import com.selrira.midapp.astdemo.util.Logger;

/**
 * Class PushTokenThread reads the huawei push token.
 */
class PushTokenThread extends Thread {
    final MainActivity mainActivity;

    /**
     * Initializes a new instance of the PushTokenThread class using the specified main activity <paramref name="mainActivity"/>.
     * @param mainActivity main activity
     */
    PushTokenThread(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    /**
     * {@inheritDoc}
     */
    public void run() {
        try {
            String appId = AGConnectServicesConfig.fromContext(mainActivity).getString("client/app_id");
            Logger.logWithException(2, "pushService appId is: " + appId, null);
            // The token is stored in pushToken and copied into appState.huaweiPushToken for later
            // use.
            mainActivity.pushToken = HmsInstanceId.getInstance(mainActivity).getToken(appId, "HCM");
            mainActivity.appState.huaweiPushToken = mainActivity.pushToken;
            // the token itself is not written to the log
            Logger.logWithException(2, "pushService token in appData "
                    + (mainActivity.appState.huaweiPushToken != null ? "set" : "null"), null);

            // Logs only when a non-empty token arrived. A null or empty token adds no entry.
            if (!TextUtils.isEmpty(mainActivity.pushToken)) {
                Logger.logWithException(2, "pushService get token", null);
            }
        } catch (Exception e) {
            Logger.logWithException(2, "pushService getToken failed, " + e, null);
        }
    }
}
