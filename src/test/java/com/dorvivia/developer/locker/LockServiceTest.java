/*
 * Drives LockService through the broadcasts and start intents the app uses, then counts the views
 * the shadow window manager holds: zero means no lock and one means a lock on screen. Settings are
 * written straight into the default preferences, and call states are set on the shadow
 * TelephonyManager before the phone-state broadcast. The helpers idle the main looper after each
 * step, so receivers and posted work have run before any assert.
 */
package com.dorvivia.developer.locker;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.WindowManager;

import com.dorvivia.developer.LockSettings;
import com.dorvivia.developer.pressure.measurement.R;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowWindowManagerImpl;

@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        Gestures.allowSounds();
    }

    private List<View> windows() {
        WindowManager windowManager = (WindowManager) app.getSystemService(Context.WINDOW_SERVICE);
        // The views added through this window manager and not yet removed.
        return ((ShadowWindowManagerImpl) Shadow.extract(windowManager)).getViews();
    }

    private void broadcast(String action) {
        app.sendBroadcast(new Intent(action));
        // Receivers run on the main looper, so idling delivers the broadcast before the next
        // assert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void callState(int state) {
        // Sets the value getCallState returns, which is what LockManager.onPhoneStateChanged
        // reads.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    /**
     * Runs the service on the intent that the app last asked to start it with.
     */
    private ServiceController<LockService> runStartedService() {
        // Takes the next queued start request, so an earlier step must have made one, such as the
        // boot broadcast or a startService call.
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<LockService> service = Robolectric.buildService(LockService.class, intent).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private ServiceController<LockService> preview() {
        app.startService(new Intent(app, LockService.class).putExtra("start_preview", true));
        return runStartedService();
    }

    /**
     * The count must go 1, 0, 1: ringing hides the lock and idle re-adds it. The caller must put a
     * lock on screen first.
     */
    private void callTakesTheLockAwayAndIdleBringsItBack() {
        callState(TelephonyManager.CALL_STATE_RINGING);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(0, windows().size());
        callState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        assertEquals(1, windows().size());
    }

    @Test
    public void bootLocksOnlyOnceTheFingerLockIsAppliedInItsTheme() {
        // With the lock flag unset, a start after boot shows nothing.
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        runStartedService();
        assertEquals(0, windows().size());

        LockSettings settings = new LockSettings(app);
        // Theme index 1 maps to the theme3 layout, which the background colour check below
        // confirms.
        settings.prefManager.store.put("KEY_LOCK_THEME_INDEX", 1);
        settings.setFingerLock(true);
        broadcast(Intent.ACTION_BOOT_COMPLETED);
        runStartedService();
        assertEquals(1, windows().size());
        assertEquals(app.getColor(R.color.theme3), ((ColorDrawable) windows().get(0).getBackground()).getColor());
    }

    @Test
    public void screenOffLocksWhenEnabledAndIdleButNotDuringACall() {
        // A plain start without the preview flag, so only the settings decide whether screen-off
        // locks.
        app.startService(new Intent(app, LockService.class));
        runStartedService();
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, windows().size());

        new LockSettings(app).setFingerLock(true);
        // Off-hook counts as in a call, so screen-off adds nothing even with the lock on.
        callState(TelephonyManager.CALL_STATE_OFFHOOK);
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(0, windows().size());

        callState(TelephonyManager.CALL_STATE_IDLE);
        broadcast(Intent.ACTION_SCREEN_OFF);
        // A second screen-off while locked must not add a second window.
        broadcast(Intent.ACTION_SCREEN_OFF);
        assertEquals(1, windows().size());
    }

    @Test
    public void previewLocksWhenTheLockIsNotEnabled() {
        // The preview flag locks even though this test never sets the lock flag.
        preview();
        assertEquals(1, windows().size());
    }

    @Test
    public void correctGestureTakesTheLockAway() {
        preview();
        // A 100 ms tap, a 100 ms gap and a 900 ms hold, then the blink; success removes the
        // window.
        Gestures.unlock(windows().get(0).findViewById(R.id.touch_area));
        assertEquals(0, windows().size());
    }

    @Test
    public void wrongGesturesKeepTheLock() {
        preview();
        View touchArea = windows().get(0).findViewById(R.id.touch_area);
        // The second touch comes too late, and is then taken as a first tap held too long.
        Gestures.press(touchArea, 100);
        // A 600 ms gap is too long, while unlock uses 100 ms.
        Gestures.pause(600);
        Gestures.press(touchArea, 900);
        Gestures.playOut();
        // The second touch is let go before the step 2 limit.
        Gestures.press(touchArea, 100);
        Gestures.pause(100);
        // A 500 ms hold falls short of the step 2 limit, which unlock passes at 900 ms.
        Gestures.press(touchArea, 500);
        Gestures.playOut();
        assertEquals(1, windows().size());
    }

    @Test
    public void aCallTakesTheLockAwayAndIdleBringsItBack() {
        preview();
        callTakesTheLockAwayAndIdleBringsItBack();
    }

    @Test
    public void stickyServiceRestartsWhenItsTaskIsRemovedOrItIsDestroyedAndTakesTheLockAway() {
        ServiceController<LockService> service = preview();
        // A null intent, as on a system restart of a sticky service, still gets START_STICKY.
        assertEquals(Service.START_STICKY, service.get().onStartCommand(null, 0, 2));
        service.get().onTaskRemoved(new Intent());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        // The running service still hears the phone after its task is gone.
        callTakesTheLockAwayAndIdleBringsItBack();

        // Destroying the service takes the lock down and again queues a start of the service.
        service.destroy();
        assertEquals(0, windows().size());
        assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}
