package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertTrue;

import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J1, and the start command of the README: the backend stand-in and the app from its launcher
 * intent, printing each screen the app shows until it settles. A new user gets the software
 * activation screen once the SDK has started.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void startShowsActivationForNewUser() {
        host = AppHost.start(true);
        host.waitFor(SoftwareActivationActivity.class);
        assertTrue(host.describe(), host.top().findViewById(R.id.btn_activation).isShown());
    }
}
