package c.c.b.b.c;

import android.content.Context;

import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import c.c.b.b.a_2;

/**
 * Stand-in for the obfuscated AGConnect configuration reader of the HMS SDK (not served here):
 * a(path, default) reads a value such as "client/app_id" from the agconnect-services.json asset.
 */
public class b_2 extends a_2 {

    private final Context context;

    public b_2(Context context) {
        this.context = context;
    }

    public String a(String path, String defaultValue) {
        try (InputStream in = context.getAssets().open("agconnect-services.json");
             Scanner scanner = new Scanner(in, "UTF-8").useDelimiter("\\A")) {
            Object node = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            for (String part : path.split("/")) {
                node = ((JSONObject) node).opt(part);
            }
            return node != null ? node.toString() : defaultValue;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
