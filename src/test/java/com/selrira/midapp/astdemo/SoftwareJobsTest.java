/*
 * Checks the first start of a new user: it must end on the software activation screen, with the
 * development-library toast shown.
 */
package com.selrira.midapp.astdemo;

import static org.junit.Assert.assertTrue;

import com.selrira.midapp.astdemo.gui.activation.SoftwareActivationActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

/** The software-device jobs, each from the app's start. */
@RunWith(AppHost.Runner.class)
public class SoftwareJobsTest {

    private AppHost host;

    @After
    public void stop() {
        host.stop();
    }

    /** The start command's path; the development library is flagged; a new user gets the software activation screen. */
    @Test
    public void startShowsActivationForNewUser() {
        host = AppHost.start(false);
        // A new user with no activation goes straight to this screen.
        host.waitFor(SoftwareActivationActivity.class);
        // The activation button must be on screen, not only in the layout.
        assertTrue(host.describe(), host.top().findViewById(R.id.btn_activation).isShown());
        // The toast text must match exactly, line break included.
        assertTrue(ShadowToast.showedToast("Development native libraries\nDo not release!"));
    }
}
