/*
 * Test application that starts Firebase while the application is being attached, before onCreate,
 * and answers every application-context request with itself.
 */
package com.selrira.midapp.astdemo;

import android.content.Context;

import com.google.firebase.FirebaseApp;

/**
 * The application the tests start: the app's own, with the device's part that Robolectric leaves
 * out. On a device the content providers of the manifest start before Application.onCreate, among
 * them Firebase's init provider; Robolectric installs none, so FirebaseApp is started here from
 * the manifest's values, at the same point (the application context it asks for is this
 * application, as on a device).
 */
public class HostApplication extends MidAppApplication {

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Must come after super.attachBaseContext: until then the application has no base context,
        // so FirebaseApp could not read resources through it.
        FirebaseApp.initializeApp(this);
    }

    @Override
    public Context getApplicationContext() {
        // Returning this instead of the base context's answer is what makes initializeApp above
        // get this application.
        return this;
    }
}
