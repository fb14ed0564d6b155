/*
 * Shows the current time and date in two TextViews of an inflated layout, using one font loaded
 * from assets and shared by all instances. While attached, it listens for time tick, time set,
 * timezone and locale broadcasts and for any system settings change, and each of these ends in
 * updateTime. updateTime rebuilds the Calendar, picks a 12- or 24-hour pattern and redraws both
 * lines. onFinishInflate must run before the view is attached, because updateTime uses the views,
 * the AM/PM holder and the date format prepared there.
 */
package com.dorvivia.developer.locker;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.graphics.Typeface;
import android.os.Handler;
import android.provider.Settings;
import android.text.format.DateFormat;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dorvivia.developer.DeviceCompat;
import com.dorvivia.developer.pressure.measurement.R;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateTime extends LinearLayout {
    /**
     * Static, so the font is loaded from assets once per process and every later instance reuses
     * it.
     */
    private static Typeface typeface;
    private static final String TAG = DateTime.class.getName();
    private ContentObserver settingsObserver;
    /**
     * Last date string written to dateText; it starts null, so the first updateDate always sets
     * the text.
     */
    private Object lastDateText;

    private AmPmHolder amPm;

    private Context context;
    private TextView dateText;
    private TextView timeText;
    private String timeFormat;

    private SimpleDateFormat dateFormat;
    private Calendar calendar;

    private boolean attached = false;

    private final Date now = new Date();

    private final Handler handler = new Handler();

    /**
     * Registered only while attached. A timezone change needs a new Calendar because the old one
     * keeps its zone; a timezone or locale change needs a new date format for the same reason.
     * Every handled broadcast then redraws through the main-thread handler.
     */
    private final BroadcastReceiver timeReceiver = new BroadcastReceiver() {
        @Override public final void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_TIMEZONE_CHANGED)) {
                calendar = Calendar.getInstance();
                dateFormat = null;
            } else if (intent.getAction().equals(Intent.ACTION_LOCALE_CHANGED)) {
                // A locale change also reloads the AM/PM strings, which come from the default
                // locale's symbols.
                amPm.refresh();
                dateFormat = null;
            }

            handler.post(new Runnable() {
                @Override public final void run() {
                    updateTime();
                }
            });
        }
    };

    public DateTime(Context context) {
        this(context, null);
        this.context = context;
    }

    public DateTime(Context context, AttributeSet attrs) {
        super(context, attrs);

        this.context = context;
    }

    /**
     * dateFormat is built on the first call and again after a timezone or locale change drops it,
     * so it keeps the zone, pattern and locale in effect then. The text is set only when it
     * differs from the last one shown.
     */
    private void updateDate() {
        if (dateFormat == null) {
            // The best-pattern call rearranges the weekday, day and month fields of the skeleton
            // into the locale's usual order and punctuation. Without it the skeleton itself is the
            // pattern, giving for example "Tue, 5 March" in an English locale.
            if(DeviceCompat.supportsBestDateTimePattern()) {
                Locale locale = Locale.getDefault();
                String dateTimeFormat = DateFormat.getBestDateTimePattern(locale,
                        "EEE, d MMMM"); //$NON-NLS-1$
                dateFormat = new SimpleDateFormat(dateTimeFormat, locale);
            } else {
                dateFormat = new SimpleDateFormat("EEE, d MMMM");
            }
        }

        now.setTime(System.currentTimeMillis());
        String text = dateFormat.format(now);
        if (!text.equals(lastDateText)) {
          dateText.setText(text);
          lastDateText = text;
        }
    }

    private void updateTimeFormat() {
        // Follows the user's 12/24-hour setting. The 12-hour pattern has no AM/PM field, so 13:05
        // shows as "01:05", while the 24-hour one shows "13:05".
        timeFormat = !DateFormat.is24HourFormat(this.getContext()) ? "hh:mm" : "HH:mm";
    }

    @Override protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        IntentFilter filter = new IntentFilter();

        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction(Intent.ACTION_LOCALE_CHANGED);

        // Registered here and removed in onDetachedFromWindow, so broadcasts only redraw the view
        // while it is attached.
        context.registerReceiver(timeReceiver, filter);

        settingsObserver = new SettingsObserver();
        // Watches the whole system settings tree with descendants included, so a change of the
        // 24-hour setting, or of any other system setting, triggers a redraw.
        context.getContentResolver().registerContentObserver(Settings.System.CONTENT_URI, true, settingsObserver);

        updateTime();
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        context.unregisterReceiver(timeReceiver);
        context.getContentResolver().unregisterContentObserver(settingsObserver);
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();

        timeText = findViewById(R.id.timeDisplay);
        dateText = findViewById(R.id.time_date);

        if(typeface == null) typeface = Typeface.createFromAsset(context.getAssets(),"dateTime.otf");
        timeText.setTypeface(typeface);
        dateText.setTypeface(typeface);

        amPm = new AmPmHolder();
        // The date line is drawn here already; the time line is first set when updateTime runs on
        // attach.
        calendar = Calendar.getInstance();
        updateTimeFormat();
        updateDate();
    }

    public final void updateTime() {
        calendar = Calendar.getInstance();
        updateTimeFormat();
        
        amPm.refresh();

        // A new formatter on each call picks up the default locale and timezone in effect at that
        // moment.
        final String text = new SimpleDateFormat(timeFormat).format(calendar.getTime());

        timeText.setText(text);

        updateDate();
    }

    final class SettingsObserver extends ContentObserver {
        public SettingsObserver() {
            // The Handler is created on the thread that runs onAttachedToWindow, so onChange is
            // delivered on that thread too.
            super(new Handler());
        }

        @Override public final void onChange(boolean selfChange) {
            updateTimeFormat();
            updateTime();
        }
    }

    static final class AmPmHolder {
        private String amText;
        private String pmText;
        /**
         * Indexes the locale's AM/PM strings with Calendar.AM (0) and Calendar.PM (1).
         */
        AmPmHolder() { refresh(); }
        final void refresh() {
            final DateFormatSymbols dfs = new DateFormatSymbols();
            final String[] amPm = dfs.getAmPmStrings();
            amText = amPm[Calendar.AM];
            pmText = amPm[Calendar.PM];
        }
    }
}
