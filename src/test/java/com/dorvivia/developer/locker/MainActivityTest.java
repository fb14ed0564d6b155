/*
 * Checks the launcher screen: the small tutorial's timed loop of hand, scan line and OK mark, and
 * what its buttons start. JUnit builds a new test instance for each test, so each test gets a
 * fresh launcher from the field, and the onCreate service start is the first one queued.
 */
package com.dorvivia.developer.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.dorvivia.developer.LockSettings;
import com.dorvivia.developer.pressure.measurement.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();

    private void assertShown(int hand, int scanline, int scanok) {
        assertEquals(hand, launcher.findViewById(R.id.hand).getVisibility());
        assertEquals(scanline, launcher.findViewById(R.id.scanline).getVisibility());
        assertEquals(scanok, launcher.findViewById(R.id.scanok).getVisibility());
    }

    private void idleFor(long millis) {
        // Runs the queued main-looper work due within the given time and moves the clock forward
        // by that much.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void smallTutorialLoopsHandScanLineAndOkMark() {
        // Frames left to run on their own move the clock on while the scan line animates.
        ShadowChoreographer.setPaused(true);
        shadowOf(Looper.getMainLooper()).idle();
        // Timeline from here: at 0 ms only the hand shows, the scan line appears at 800 ms, the OK
        // mark at 1500 ms, all three are hidden at 1800 ms, and the hand shows alone again at 2300
        // ms.
        assertShown(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
        idleFor(800);
        assertShown(View.VISIBLE, View.VISIBLE, View.INVISIBLE);
        idleFor(700);
        assertShown(View.VISIBLE, View.VISIBLE, View.VISIBLE);
        idleFor(300);
        assertShown(View.INVISIBLE, View.INVISIBLE, View.INVISIBLE);
        idleFor(500);
        assertShown(View.VISIBLE, View.INVISIBLE, View.INVISIBLE);
    }

    @Test
    public void themeButtonsOpenTheTutorialAndPreviewStartsTheService() {
        // Takes the start made in onCreate off the queue, so the later getNextStartedService call
        // sees only the Preview start.
        assertEquals(LockService.class.getName(), shadowOf(launcher).getNextStartedService().getComponent().getClassName());

        // Finds the button by its label and clicks it; its tag supplies the theme 2 that the
        // intent carries.
        Gestures.withText(launcher.getWindow().getDecorView(), "Theme 2").performClick();
        Intent tutorial = shadowOf(launcher).getNextStartedActivity();
        assertEquals(TutorialLockActivity.class.getName(), tutorial.getComponent().getClassName());
        assertEquals(2, tutorial.getIntExtra("whichTheme", -1));

        // The theme already applied opens no tutorial.
        LockSettings settings = new LockSettings(launcher);
        // With theme 2 applied and the lock on, applied is 2 and equals the chosen theme.
        settings.prefManager.store.put("KEY_LOCK_THEME_INDEX", 2);
        settings.setFingerLock(true);
        Gestures.withText(launcher.getWindow().getDecorView(), "Theme 2").performClick();
        assertNull(shadowOf(launcher).getNextStartedActivity());

        Gestures.withText(launcher.getWindow().getDecorView(), "Preview").performClick();
        Intent service = shadowOf(launcher).getNextStartedService();
        assertEquals(LockService.class.getName(), service.getComponent().getClassName());
        assertTrue(service.getBooleanExtra("start_preview", false));
    }
}
