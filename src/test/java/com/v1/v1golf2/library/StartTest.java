/*
 * Checks that starting the app lands on the Dashboard with its main-activity flag set, and that
 * each of the seven entry labels, read from string resources, appears among the screen's visible
 * texts.
 */
package com.v1.v1golf2.library;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;

import java.util.List;

@RunWith(AppTestRunner.class)
public class StartTest {

    @Test
    public void startReachesDashboardWithItsEntries() {
        Activity screen = AppHost.start();

        assertEquals(Dashboard.class, screen.getClass());
        assertTrue(Dashboard.mainActivityIsOpen());
        List<String> texts = AppHost.texts(screen);
        for (int entry : new int[] { R.string.locker, R.string.stored, R.string.library, R.string.capture,
                R.string.help, R.string.store, R.string.settings }) {
            assertTrue(texts.contains(screen.getString(entry)));
        }
    }
}
