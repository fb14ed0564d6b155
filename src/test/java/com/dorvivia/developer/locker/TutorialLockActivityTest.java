/*
 * Exercises TutorialLockActivity opened from a real launcher: the theme it shows, the clock and
 * date texts and how they follow system changes, the Tip demo, the gesture outcomes and the bar
 * sizes stored on focus. Each activity is built from the intent the launcher queued, so it
 * receives exactly the extras start put in. Results are read from views, from isFinishing, and
 * from the same default preferences the app writes.
 */
package com.dorvivia.developer.locker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvivia.developer.LockSettings;
import com.dorvivia.developer.pressure.measurement.R;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.function.Supplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDisplay;

@RunWith(RobolectricTestRunner.class)
public class TutorialLockActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same file PrefManager uses, read directly to check the keys the app stores.
     */
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
    private Activity launcher;

    @Before
    public void setUp() {
        Gestures.allowSounds();
        launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private TutorialLockActivity open(int theme) {
        // Applied theme -1 means none is applied, so every chosen theme opens.
        TutorialLockActivity.start(launcher, theme, -1);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        return Robolectric.buildActivity(TutorialLockActivity.class, intent).setup().get();
    }

    @Test
    public void startOpensTheChosenThemeOnlyWhenItDiffersFromTheApplied() {
        TutorialLockActivity tutorial = open(1);
        // The first child of the content frame is the root of the inflated layout.
        View root = ((ViewGroup) tutorial.findViewById(android.R.id.content)).getChildAt(0);
        // Theme 1 shows the theme3 colour, the same mapping LockManager uses.
        assertEquals(app.getColor(R.color.theme3), ((ColorDrawable) root.getBackground()).getColor());

        // The chosen theme equals the applied one, so start opens nothing.
        TutorialLockActivity.start(launcher, 2, 2);
        assertNull(shadowOf(launcher).getNextStartedActivity());
    }

    /**
     * The clock is read around the redraw, so a minute that turns meanwhile fails nothing.
     */
    private TextView assertShowsNow(String pattern, Supplier<TextView> redraw) {
        // SimpleDateFormat takes the default zone and locale when it is built, so the expected
        // text follows the setDefault calls in this test.
        String before = new SimpleDateFormat(pattern).format(new Date());
        TextView time = redraw.get();
        String shown = time.getText().toString();
        // Either reading passes, and the message shows the text that was actually displayed.
        assertTrue(shown, shown.equals(before) || shown.equals(new SimpleDateFormat(pattern).format(new Date())));
        return time;
    }

    private String datePattern() {
        // The skeleton is resolved for the current default locale, so after the switch to France
        // the expected date is in French.
        return DateFormat.getBestDateTimePattern(Locale.getDefault(), "EEE, d MMMM");
    }

    @Test
    public void clockShowsTimeAndDateAndRedrawsOnChanges() {
        TimeZone zone = TimeZone.getDefault();
        Locale locale = Locale.getDefault();
        try {
            // Pago Pago and Kiritimati are a day apart, so the date changes with the zone.
            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Pago_Pago"));
            // "24" selects the HH:mm form before the activity opens.
            Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
            TextView time = assertShowsNow("HH:mm", () -> open(0).findViewById(R.id.timeDisplay));
            // The date view is found in the time view's parent.
            TextView date = assertShowsNow(datePattern(), () -> ((View) time.getParent()).findViewById(R.id.time_date));

            assertShowsNow("hh:mm", () -> {
                // The switch to 12-hour needs only the main looper to run; no broadcast is sent.
                Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "12");
                shadowOf(Looper.getMainLooper()).idle();
                return time;
            });

            TimeZone.setDefault(TimeZone.getTimeZone("Pacific/Kiritimati"));
            assertShowsNow("hh:mm", () -> {
                app.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED));
                shadowOf(Looper.getMainLooper()).idle();
                return time;
            });
            // No new event here: the date view must already show the new zone's day.
            assertShowsNow(datePattern(), () -> date);

            Locale.setDefault(Locale.FRANCE);
            assertShowsNow(datePattern(), () -> {
                app.sendBroadcast(new Intent(Intent.ACTION_LOCALE_CHANGED));
                shadowOf(Looper.getMainLooper()).idle();
                return date;
            });
        } finally {
            // Default zone and locale are process-wide, so they are restored even when an assert
            // fails.
            TimeZone.setDefault(zone);
            Locale.setDefault(locale);
        }
    }

    @Test
    public void tipButtonRunsTheDemoWithoutUnlockingAndATouchStopsIt() {
        TutorialLockActivity tutorial = open(0);
        FingerDetectView pad = tutorial.findViewById(R.id.finger_detect_touch_view);
        Gestures.withText(tutorial.getWindow().getDecorView(), "Tip").performClick();
        // Idle runs the click's posted work without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pad.getTutorialMode());
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.click_hand).getVisibility());

        // One whole scripted gesture plays through the grant blink, yet applies nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(tutorial.isFinishing());
        assertFalse(new LockSettings(app).isLockEnabled());

        // A real touch down ends the demo at once and hides the hand.
        Gestures.touch(tutorial.findViewById(R.id.touch_area), MotionEvent.ACTION_DOWN);
        assertFalse(pad.getTutorialMode());
        assertEquals(View.INVISIBLE, tutorial.findViewById(R.id.click_hand).getVisibility());
    }

    @Test
    public void correctGestureAppliesTheLockInThisThemeAndCloses() {
        TutorialLockActivity tutorial = open(2);
        Gestures.unlock(tutorial.findViewById(R.id.touch_area));

        assertTrue(tutorial.isFinishing());
        // Theme 2 becomes the lock theme and the lock flag is on.
        assertEquals(2, prefs.getInt("KEY_LOCK_THEME_INDEX", -1));
        assertTrue(new LockSettings(app).isLockEnabled());
    }

    @Test
    public void firstPressHeldTooLongIsDeniedAndAppliesNothing() {
        TutorialLockActivity tutorial = open(2);
        // A 600 ms hold is past the first-press limit, while unlock's first press lasts 100 ms.
        Gestures.press(tutorial.findViewById(R.id.touch_area), 600);
        // Runs only the work already due, so the denied mark is checked before the blink ends.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.scanresult_denied).getVisibility());

        Gestures.playOut();
        assertEquals(View.VISIBLE, tutorial.findViewById(R.id.scanresult_normal).getVisibility());
        assertFalse(tutorial.isFinishing());
        assertFalse(new LockSettings(app).isLockEnabled());
        // The theme key is absent, not just unchanged, because nothing was written.
        assertFalse(prefs.contains("KEY_LOCK_THEME_INDEX"));
    }

    @Test
    public void focusStoresTheBarSizes() {
        // A real screen taller than the usable one: the bar is at the bottom.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRealHeight(app.getResources().getDisplayMetrics().heightPixels + 48);
        // Calls the focus hook directly, as the window would when it gains focus.
        open(0).onWindowFocusChanged(true);

        assertTrue(prefs.contains("statusbar_height"));
        // A bar at the bottom spans the full screen width.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels, prefs.getInt("nv_width", -1));
        assertEquals(48, prefs.getInt("nv_height", -1));
    }
}
