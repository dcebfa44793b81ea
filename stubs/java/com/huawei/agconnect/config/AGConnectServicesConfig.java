package com.huawei.agconnect.config;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

/**
 * Stand-in for the AGConnect services configuration of the HMS SDK (not served here): getString
 * reads a value such as "client/app_id" from the agconnect-services.json asset.
 */
public class AGConnectServicesConfig {

    private final Context context;

    private AGConnectServicesConfig(Context context) {
        this.context = context;
    }

    public static AGConnectServicesConfig fromContext(Context context) {
        return new AGConnectServicesConfig(context);
    }

    public String getString(String path) {
        try (InputStream in = context.getAssets().open("agconnect-services.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Object node = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            for (String part : path.split("/")) {
                node = ((JSONObject) node).opt(part);
            }
            return node != null ? node.toString() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
