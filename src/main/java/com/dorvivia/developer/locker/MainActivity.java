/*
 * Starts LockService as soon as the launcher is created. Theme clicks then become tutorial starts,
 * and the preview click becomes a service start carrying the preview flag.
 */
package com.dorvivia.developer.locker;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.dorvivia.developer.LockSettings;
import com.dorvivia.developer.pressure.measurement.R;

/**
 * The launcher screen: the small tutorial, a button per theme and the lock preview.
 */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_activity);
        // Runs the service now, so screen-off locking works before a reboot.
        startService(new Intent(this, LockService.class));
    }

    /**
     * Each theme button's tag is its theme index.
     */
    public void onClickTheme(View v) {
        LockSettings settings = new LockSettings(this);
        // -1 when the lock is off, so no theme counts as applied. With theme 2 applied, the button
        // tagged "2" passes 2 and 2, and the tests expect no tutorial in that case.
        int applied = settings.isLockEnabled() ? settings.prefManager.getLockThemeIndex() : -1;
        // The tag must be a String holding a number, or this line throws.
        TutorialLockActivity.start(this, Integer.parseInt((String) v.getTag()), applied);
    }

    public void onClickPreview(View v) {
        startService(new Intent(this, LockService.class).putExtra("start_preview", true));
    }
}
