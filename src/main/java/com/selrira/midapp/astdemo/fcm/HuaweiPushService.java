/*
 * Handles a new HMS push token by first letting HmsMessageService process it, then logging it at
 * level 1.
 */
package com.selrira.midapp.astdemo.fcm;

import com.huawei.hms.push.HmsMessageService;
import com.selrira.midapp.astdemo.util.Logger;

public class HuaweiPushService extends HmsMessageService {

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        Logger.log(1, "receive token:" + token);
    }
}
