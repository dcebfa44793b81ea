package com.selrira.midapp.astdemo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command of the README (not one of the tests: its name keeps it out of the test run):
 * the backend stand-in and the app from its launcher intent, printing each screen the app shows
 * until it settles.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() {
        AppHost host = AppHost.start(true);
        try {
            host.settle();
        } finally {
            host.stop();
        }
    }
}
