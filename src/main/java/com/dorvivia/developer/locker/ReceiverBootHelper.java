/*
 * Starts LockService with the "start_lock" extra for every broadcast it receives, whatever the
 * action, so the service locks at once if locking is enabled and no call is active.
 */
package com.dorvivia.developer.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class ReceiverBootHelper extends BroadcastReceiver {
    private static final String TAG = ReceiverBootHelper.class.getName();

    @Override
    public void onReceive(Context context, Intent intent) {

        Intent startLockServiceIntent = new Intent(context, LockService.class);
        startLockServiceIntent.putExtra("start_lock", true);
        startLockServiceIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startService(startLockServiceIntent);
    }
}
