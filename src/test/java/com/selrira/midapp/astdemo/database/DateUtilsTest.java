/*
 * Checks the round trip of DateUtils.formatNow and parseDate, and how formatElapsed shows a stored
 * date as seconds, minutes or hours, or as the date itself. formatElapsed needs an activity on
 * AppState.INSTANCE.activityStack, so setUp pushes one and tearDown clears the stack so it does
 * not carry over into later tests.
 */
package com.selrira.midapp.astdemo.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.selrira.midapp.astdemo.state.AppState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;

/** Message dates: written by formatNow, read back by parseDate, shown as elapsed time. */
@RunWith(RobolectricTestRunner.class)
public class DateUtilsTest {

    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppState.INSTANCE.activityStack.add(activity);
    }

    @After
    public void tearDown() {
        AppState.INSTANCE.activityStack.clear();
    }

    /**
     * Builds a stored-style timestamp that lies the given number of seconds in the past.
     */
    private String ago(long seconds) {
        // the pattern DateUtils uses while the device sets no date format
        return new SimpleDateFormat("dd-MM-yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - seconds * 1000));
    }

    @Test
    public void storedDateReadsBackAndShowsAsElapsedTime() {
        // The stored format has no milliseconds, so the parsed time can trail the current time by
        // up to a second, plus run time. The assertion allows 2000 ms.
        long diff = System.currentTimeMillis() - DateUtils.parseDate(DateUtils.formatNow()).getTime();
        assertTrue(diff >= 0 && diff < 2000);

        // A second may tick between ago and formatElapsed, so either 30 or 31 is accepted.
        assertTrue(DateUtils.formatElapsed(ago(30), activity).matches("(30|31) sec"));
        // The extra second keeps the age clear of the boundary, so 301 s floors to 5 minutes and
        // 10801 s to 3 hours.
        assertEquals("5 min", DateUtils.formatElapsed(ago(5 * 60 + 1), activity));
        assertEquals("3 hr", DateUtils.formatElapsed(ago(3 * 3600 + 1), activity));
        String old = ago(2 * 86400);
        // Two days is past the hours range, so the stored string comes back unchanged.
        assertEquals(old, DateUtils.formatElapsed(old, activity));

        // Text that does not parse gives null from parseDate, and formatElapsed shows that text as
        // it is.
        assertNull(DateUtils.parseDate("yesterday"));
        assertEquals("yesterday", DateUtils.formatElapsed("yesterday", activity));
    }
}
