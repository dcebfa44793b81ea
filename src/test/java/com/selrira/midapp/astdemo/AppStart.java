/*
 * Starts the app once through AppHost with printing on, lets it settle, and always stops it. An
 * empty bundle property gives the default start; any other name starts in that bundle with a token
 * in the OK state.
 */
package com.selrira.midapp.astdemo;

import com.selrira.midapp.token.TokenAsm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not one of the tests: its name keeps it out of the test run):
 * the backend stand-in and the app from its launcher intent, printing each screen the app shows
 * until it settles. With -Dbundle=NAME (e.g. config-hardware) the app starts in that config bundle,
 * with a bonded token in range (AppHost.start(print, bundle, state)).
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        String bundle = System.getProperty("bundle", "");
        AppHost host = bundle.isEmpty() ? AppHost.start(true) : AppHost.start(true, bundle, TokenAsm.STATE_OK);
        // The finally block stops the host even when settling fails.
        try {
            host.settle();
        } finally {
            host.stop();
        }
    }
}
