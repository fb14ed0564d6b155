/*
 * Runs as a started service that keeps one receiver registered for screen on/off and phone-state
 * broadcasts and asks LockManager to show the lock. Locking needs an idle call state. A screen-off
 * broadcast, or a start command with "start_lock", locks only when the lock setting is on, while
 * "start_preview" locks regardless of it. It returns START_STICKY and starts itself again from
 * onDestroy and onTaskRemoved.
 */
package com.dorvivia.developer.locker;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import com.dorvivia.developer.LockManager;
import com.dorvivia.developer.LockSettings;

public class LockService extends Service {
    private final static String TAG = LockService.class.getName();

    private LockManager lockManager;
    private LockSettings settings;

    private TelephonyManager telephony;

    private static PhoneStateReceiver phoneStateReceiver;
    private IntentFilter filter;

    @Override
    public IBinder onBind(Intent intent) {
        // Only started, never bound.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        settings = new LockSettings(LockService.this);

        System.out.println("== new receiver");
        phoneStateReceiver = new PhoneStateReceiver();

        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);

        registerReceiver(phoneStateReceiver, filter);

        telephony = (TelephonyManager)getSystemService(Service.TELEPHONY_SERVICE);

        // Built with the application context and disposed in onDestroy.
        lockManager = new LockManager(getApplicationContext());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        unregisterReceiver(phoneStateReceiver);

        lockManager.dispose();
        startService(new Intent(this, LockService.class));

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A sticky service restarted by the system after being killed gets a null intent, so that
        // start does not lock.
        if(intent != null) {
            // If "start_preview" is present the lock setting is ignored; "start_lock" alone needs
            // the setting enabled.
            if(intent.hasExtra("start_lock") || intent.hasExtra("start_preview")) lockIfIdle(intent.hasExtra("start_preview"));

        }
        return START_STICKY;

    }

    private void lockIfIdle(boolean force) {
        // No lock while a call is ringing or in progress.
        if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
            if (settings.isLockEnabled() || force) {
                lockManager.lock(LockService.this);
            }
        }
    }

  @Override public void onTaskRemoved(Intent rootIntent) {
    super.onTaskRemoved(rootIntent);
    unregisterReceiver(phoneStateReceiver);
    // Restarts itself when its task is removed. A service that is still running gets that start
    // without a new onCreate, so it takes its receiver back here.
    startService(new Intent(this, LockService.class));
    registerReceiver(phoneStateReceiver, filter);
  }

    final class PhoneStateReceiver extends BroadcastReceiver {

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_SCREEN_ON.equals(action)) {
                // nothing to do when the screen turns on
            } else if (TelephonyManager.ACTION_PHONE_STATE_CHANGED.equals(action)) {
                // Phone state changes are passed on to LockManager.
                lockManager.onPhoneStateChanged();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                TelephonyManager telephony = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
                boolean idle = telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE;

                // A screen-off during a call does nothing; otherwise lockIfIdle checks the call
                // state again and applies the lock setting.
                if (idle) {
                    lockIfIdle(false);
                }
            }
        }
    }
}
