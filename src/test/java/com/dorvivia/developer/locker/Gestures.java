/*
 * Test helpers that drive the lock's touch pad under Robolectric: single touches, presses of a
 * given length, the full unlock gesture, and a way to let the delayed result animation finish. The
 * clock is moved by hand between touches, so each event's time carries the hold and gap lengths
 * the pad measures.
 */
package com.dorvivia.developer.locker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Touches on the finger pad, with the clock moved on between them, and a finder for views by text.
 */
final class Gestures {
    private Gestures() {
    }

    /**
     * Robolectric plays no file until it has media info: this is its part of playing the sounds.
     */
    static void allowSounds() {
        // Every source reports a 200 ms duration and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
    }

    static void touch(View touchArea, int action) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current time. The point is fixed at (10, 10)
        // inside the area.
        MotionEvent event = MotionEvent.obtain(now, now, action, 10f, 10f, 0);
        touchArea.dispatchTouchEvent(event);
        event.recycle();
    }

    static void press(View touchArea, long heldMillis) {
        touch(touchArea, MotionEvent.ACTION_DOWN);
        pause(heldMillis);
        touch(touchArea, MotionEvent.ACTION_UP);
    }

    static void pause(long millis) {
        // Moves the system uptime forward, so the next touch carries a later time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(millis));
    }

    /**
     * The unlock gesture: a short tap, a second touch soon after, held past the step 2 limit. Then
     * the result blink plays out.
     */
    static void unlock(View touchArea) {
        // Example timing: down at t, up at t+100, down at t+200, up at t+1100.
        press(touchArea, 100);
        pause(100);
        press(touchArea, 900);
        playOut();
    }

    static void playOut() {
        // Runs the main-looper work due within the next two seconds, which is enough for the blink
        // that follows a gesture.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    static View withText(View view, String text) {
        // contentEquals compares characters, so styled text matches too. The first match in
        // depth-first child order wins, and null means no view has the text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
