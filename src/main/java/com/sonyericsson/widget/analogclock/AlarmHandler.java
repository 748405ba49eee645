package com.sonyericsson.widget.analogclock;

import android.content.Context;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import java.util.Calendar;
import java.util.Date;

/**
 * Reads enabled alarms from the desk clock provider and works out which one fires next, and relays
 * changes to that provider to the clock service.
 */
public class AlarmHandler {

    private static final int HOURS_OF_DAY = 24;
    private static final int DAYS_OF_WEEK = 7;
    private static final String ALARM_SELECTION = "enabled=1";
    private static final Uri FROYO_URI = Uri.parse("content://com.android.deskclock/alarm");
    private static final Uri ALARM_URI = FROYO_URI;
    private static final String[] ALARM_PROJECTION = new String[] {
            "hour",
            "minutes",
            "daysofweek"
    };

    /**
     * Only one observer is held at a time, so a second subscribe replaces this reference, and a
     * later unsubscribe removes only the newest observer.
     */
    private static ContentObserver sObserver;

    /**
     * Return the date for the next alarm scheduled from one of the alarm clock provider apps.
     * <p>
     * This method is synchronous.
     *
     * @return the date and time of the next alarm to be triggered from an alarm clock application
     *         that conforms to the same API as the Android OS, or <code>null</code> if there is
     *         no enabled alarm or the next one is not due within the next 24 hours.
     */
    public static Date getTimeOfNextActiveAlarm(final Context context) {
        Calendar earliestAlarmTime = null;
        Date nextAlarmDate = null;

        Cursor c = context.getContentResolver().query(ALARM_URI, ALARM_PROJECTION,
                ALARM_SELECTION,
                null, null);
        // A null cursor and an empty result both leave earliestAlarmTime null, which makes the
        // 24-hour check below return null.
        if (c == null) {
            earliestAlarmTime = null;
        } else if (!c.moveToFirst()) { // empty query results
            earliestAlarmTime = null;
        } else {
            // One timestamp is taken for all rows so that every alarm is projected from the same
            // instant and the comparisons between them stay consistent.
            long nowInMilliseconds = System.currentTimeMillis();
            do {
                int hour = c.getInt(0);
                int min = c.getInt(1);
                int daysofweek = c.getInt(2);
                Calendar nextAlarm = calculateNextAlarm(hour, min, daysofweek, nowInMilliseconds);
                // A strict after() keeps the first row read when two alarms resolve to the same
                // instant.
                if (earliestAlarmTime == null
                        || earliestAlarmTime.after(nextAlarm)) {
                    earliestAlarmTime = nextAlarm;
                }
            } while (c.moveToNext());
        }
        // The cursor is closed on both the empty path and the populated path, but a null cursor is
        // skipped.
        if (c != null) {
            c.close();
        }

        // Only report the alarm if it will be triggered within the next 24 hours.
        Calendar soon = Calendar.getInstance();
        soon.setLenient(true);
        soon.add(Calendar.HOUR_OF_DAY, HOURS_OF_DAY);
        // Calendar.after() returns false for a non-Calendar argument, including null, so with no
        // alarm this branch is skipped and null is returned.
        if (soon.after(earliestAlarmTime)) {
            nextAlarmDate = earliestAlarmTime.getTime();
        }
        return nextAlarmDate;
    }

    /**
     * Subscribe to be notified of updates to the Alarms database. If you do this, you should be
     * sure to eventually {@link #unsubscribeFromAlarmChanges(Context)}, or your object will never
     * be GC'd because it remains registered on the singleton ContentResolver.
     *
     * @see #unsubscribeFromAlarmChanges(Context)
     */
    public static void subscribeToAlarmChanges(final Context context) {
        // The observer posts to a Handler bound to the calling thread's looper, so this must be
        // called from a thread that has one, such as the service's main thread.
        sObserver = new ContentObserver(new Handler()) {
            @Override
            public void onChange(boolean selfChange) {
                // Any change under the alarm URI restarts the service, which rebuilds every widget
                // with the new next alarm.
                context.startService(new Intent(context, AnalogClockService.class));
            }
        };
        // Passing true also reports changes to descendant URIs, such as individual alarm rows.
        context.getContentResolver().registerContentObserver(ALARM_URI,
                true, sObserver);
    }

    /**
     * Unsubscribe to get alarm updates. Don't unsubscribe if you didn't subscribe.
     *
     * @see #subscribeToAlarmChanges(Context)
     */
    public static void unsubscribeFromAlarmChanges(final Context context) {
        context.getContentResolver().unregisterContentObserver(sObserver);
    }

    /**
     * Returns the first time at or after the current moment, taken from the day of inMinimumTime,
     * when an alarm set for inHour:inMinute on the inDaysOfWeek days will fire. A zero mask means
     * a one-shot alarm within the next day.
     */
    private static Calendar calculateNextAlarm(final int inHour, final int inMinute, final int inDaysOfWeek, long inMinimumTime) {
        Calendar alarmCalendar = Calendar.getInstance();
        alarmCalendar.setTimeInMillis(inMinimumTime);
        // Seconds and milliseconds are cleared so the alarm lands exactly on its minute.
        alarmCalendar.set(Calendar.MILLISECOND, 0);
        alarmCalendar.set(Calendar.SECOND, 0);
        alarmCalendar.set(Calendar.MINUTE, inMinute);
        alarmCalendar.set(Calendar.HOUR_OF_DAY, inHour);

        Calendar nowCalendar = Calendar.getInstance();
        nowCalendar.setTimeInMillis(System.currentTimeMillis());

        // We have to normalize the day of the week because in Java, the week
        // starts on Sunday (first day is 1); in the alarm's days-of-week bitmask
        // it starts on Monday (first day is 0)
        if (inDaysOfWeek > 0) {
            // If the alarm can recur, then calculate the next occurrence
            // First obtain the number of days between now and the next enabled alarm day
            int fromDay = (alarmCalendar.get(Calendar.DAY_OF_WEEK) + 5) % DAYS_OF_WEEK;
            int dayCount = getNextAlarmInDays(fromDay, inDaysOfWeek);
            // A count of zero means today is an alarm day. If the time has already passed today,
            // the search restarts from tomorrow.
            if (dayCount == 0 && alarmCalendar.before(nowCalendar)) {
                // Finally, if this alarm is set for TODAY but it is already before
                // now in time, then we need to set it for the NEXT weekday starting
                // from tomorrow, not today!
                int tomorrow = alarmCalendar.get(Calendar.DAY_OF_WEEK) + 1;
                int tomorrowDayOfWeek = (tomorrow + 5) % DAYS_OF_WEEK;
                // The count is measured from tomorrow, so 1 is added to make it relative to today.
                // For example, a Monday-only mask checked on a Monday after the alarm time gives 6
                // + 1 = 7 days.
                dayCount = getNextAlarmInDays(tomorrowDayOfWeek, inDaysOfWeek) + 1;
            }
            // add() rolls across month and year boundaries, so adding days past the end of a month
            // is valid.
            alarmCalendar.add(Calendar.DAY_OF_WEEK, dayCount);
        } else { // Not repeating on a calendar week
            // A one-shot alarm whose time has already passed today is moved to the same time
            // tomorrow.
            if (alarmCalendar.before(nowCalendar)) {
                alarmCalendar.add(Calendar.DAY_OF_WEEK, 1);
            }
        }
        return alarmCalendar;
    }

    // Returns number of days after fromDay where the next alarm should be set, 0 to 6
    // Assumes first item of week is Monday; so, Monday=0, Tuesday=1, etc.
    private static int getNextAlarmInDays(final int fromDay, final int alarmDaysOfWeek) {
        int dayCount = 0;
        // A zero mask yields 0, meaning today.
        if (alarmDaysOfWeek == 0) {
            return dayCount;
        }
        for (; dayCount < DAYS_OF_WEEK; ++dayCount) {
            int day = (fromDay + dayCount) % DAYS_OF_WEEK;
            // Bit n of the mask stands for weekday n with Monday as 0. For example, a mask of 0x05
            // marks Monday and Wednesday.
            if ((1 << day & alarmDaysOfWeek) > 0) {
                //days from fromDay rotating around the week until next enabled alarm day
                return dayCount;
            }
        }
        // This point is reached only when no bit from 0 to 6 is set, in which case 7 is returned.
        return dayCount;
    }
}
