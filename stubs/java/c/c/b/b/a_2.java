package c.c.b.b;

import android.content.Context;

import c.c.b.b.c.b_2;

/**
 * Stand-in for the obfuscated AGConnect services configuration of the HMS SDK (not served here):
 * a(Context) gives the reader of the app's agconnect-services.json asset.
 */
public abstract class a_2 {

    public static a_2 a(Context context) {
        return new b_2(context);
    }
}
