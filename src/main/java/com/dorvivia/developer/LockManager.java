/*
 * Puts one lock layout on the screen as a full-screen overlay window and takes it down again: for
 * good on unlock or dispose, or only while a phone call is active. The stored theme index picks
 * the layout, and the FingerDetectView inside it calls onUnlock here when the gesture succeeds.
 * lockView and hiddenForCall together give the window state: the view is attached exactly when
 * lockView is set and hiddenForCall is false.
 */
package com.dorvivia.developer;

import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.dorvivia.developer.locker.FingerDetectView;
import com.dorvivia.developer.pressure.measurement.R;

/**
 * Shows the lock as a full-screen window over other apps, in the theme the tutorial applied.
 */
public class LockManager implements FingerDetectView.OnUnlockListener {
    /**
     * Indexed by KEY_LOCK_THEME_INDEX, mapped as TutorialLockActivity maps its layouts.
     */
    private static final int[] LOCK_LAYOUTS = {R.layout.theme1_lock, R.layout.theme3_lock, R.layout.theme2_lock};

    private final Context context;
    private final WindowManager windowManager;
    /**
     * Null while no lock is up; set in lock and cleared in dispose.
     */
    private View lockView;
    /**
     * True while a call has removed lockView from the window. The view is kept so that idle can
     * re-add the same one.
     */
    private boolean hiddenForCall = false;

    public LockManager(Context context) {
        this.context = context;
        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
    }

    public void lock(Context context) {
        // A second lock while one is up, even one hidden for a call, does nothing, so repeated
        // triggers never stack windows.
        if (lockView != null) {
            return;
        }
        int theme = new PrefManager(context).getLockThemeIndex();
        // Inflated without a parent, because the window manager becomes its parent in show.
        lockView = LayoutInflater.from(context).inflate(LOCK_LAYOUTS[theme], null);
        ((FingerDetectView) lockView.findViewById(R.id.finger_detect_touch_view)).setOnUnlockListener(this);
        show();
    }

    private void show() {
        // From Android O, overlays over other apps must use TYPE_APPLICATION_OVERLAY; older
        // releases get the system error layer.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT, type,
                WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN,
                PixelFormat.TRANSLUCENT);
        windowManager.addView(lockView, params);
    }

    /**
     * A ringing or answered call takes the lock off the screen; an idle phone puts it back.
     */
    public void onPhoneStateChanged() {
        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (hiddenForCall) {
                hiddenForCall = false;
                show();
            }
        } else if (lockView != null && !hiddenForCall) {
            // Only a lock that is actually on screen is removed. The flag keeps a second ringing
            // broadcast from removing the view twice.
            hiddenForCall = true;
            windowManager.removeView(lockView);
        }
    }

    public void dispose() {
        // When the lock is hidden for a call, the view is already out of the window manager, so it
        // is not removed again. The flag is cleared either way, so the next lock starts fresh.
        if (lockView != null && !hiddenForCall) {
            windowManager.removeView(lockView);
        }
        lockView = null;
        hiddenForCall = false;
    }

    @Override
    public void onUnlock() {
        dispose();
    }

    @Override
    public void onTouchDown() {
    }
}
