package com.huawei.hms.aaid;

import android.content.Context;
import android.content.SharedPreferences;

import com.huawei.hms.api.HuaweiApiAvailability;

import java.util.UUID;

/**
 * Stand-in for the HMS push token source (the HMS SDK is not served here). Without HMS it refuses;
 * with it, it hands out one token per app id, kept in the app's preferences like a real token.
 */
public class HmsInstanceId {

    private final Context context;

    private HmsInstanceId(Context context) {
        this.context = context;
    }

    public static HmsInstanceId getInstance(Context context) {
        return new HmsInstanceId(context.getApplicationContext());
    }

    public String getToken(String appId, String scope) throws Exception {
        if (HuaweiApiAvailability.getInstance().isHuaweiMobileServicesAvailable(context) != HuaweiApiAvailability.SUCCESS) {
            throw new Exception("HMS core not available");
        }
        SharedPreferences prefs = context.getSharedPreferences("hms_aaid", Context.MODE_PRIVATE);
        String key = appId + "/" + scope;
        String token = prefs.getString(key, null);
        if (token == null) {
            // A random value kept in preferences, not an HMS Core token as in the HMS SDK, and
            // never sent via onNewToken.
            token = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(key, token).apply();
        }
        return token;
    }
}
