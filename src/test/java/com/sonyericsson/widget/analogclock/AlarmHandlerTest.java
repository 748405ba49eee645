/*
 * Checks AlarmHandler.getTimeOfNextActiveAlarm against alarms inserted through the desk clock
 * provider, which is registered for each test. setUp moves the default time zone so that local
 * time is noon. That puts the 6:00 alarms behind now and the 13:00 to 20:00 alarms ahead on the
 * same day. tearDown puts the old zone back. Expected times come from at(), as a day offset and an
 * hour in that zone.
 */
package com.sonyericsson.widget.analogclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentResolver;
import android.content.Context;
import com.android.deskclock.AlarmProvider;
import java.util.Calendar;
import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Which alarm fires next, read from the desk clock's provider. */
@RunWith(RobolectricTestRunner.class)
public class AlarmHandlerTest {

    private static final int HOUR = 60 * 60 * 1000;

    private Context context;
    private ContentResolver resolver;
    private TimeZone defaultZone;

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        resolver = context.getContentResolver();
        Robolectric.setupContentProvider(AlarmProvider.class, "com.android.deskclock");
        // A zone where it is now noon keeps every alarm of these tests clear of midnight.
        defaultZone = TimeZone.getDefault();
        // Milliseconds since UTC midnight; the offset of 12 h minus this value makes local time
        // noon. For example, at 15:30 UTC the offset is -3.5 h, and it always lies in the range
        // (-12 h, 12 h].
        int timeOfDay = (int) (System.currentTimeMillis() % (24L * HOUR));
        TimeZone.setDefault(new SimpleTimeZone(12 * HOUR - timeOfDay, "Noon"));
    }

    @After
    public void tearDown() {
        TimeZone.setDefault(defaultZone);
    }

    @Test
    public void nextAlarmIsTheEarliestOfSeveral() {
        AlarmProvider.addAlarm(resolver, 17, 0, 0, true);
        // This alarm repeats only today and is inserted second, yet it is still the earliest, so
        // both repeating and one-shot alarms take part.
        AlarmProvider.addAlarm(resolver, 14, 0, 1 << todaysBit(), true);
        AlarmProvider.addAlarm(resolver, 20, 0, 0, true);
        assertEquals(at(0, 14), AlarmHandler.getTimeOfNextActiveAlarm(context));
    }

    @Test
    public void repeatingAlarmPassedTodayMovesToTheNextEnabledDay() {
        // The % 7 wraps Sunday's bit 6 round to Monday's bit 0; % binds before <<, which binds
        // before |.
        AlarmProvider.addAlarm(resolver, 6, 0, 1 << todaysBit() | 1 << (todaysBit() + 1) % 7, true);
        assertEquals(at(1, 6), AlarmHandler.getTimeOfNextActiveAlarm(context));
    }

    @Test
    public void oneShotAlarmPassedTodayMovesToTomorrow() {
        AlarmProvider.addAlarm(resolver, 6, 0, 0, true);
        assertEquals(at(1, 6), AlarmHandler.getTimeOfNextActiveAlarm(context));
    }

    @Test
    public void disabledAlarmsAreIgnored() {
        AlarmProvider.addAlarm(resolver, 13, 0, 0, false);
        AlarmProvider.addAlarm(resolver, 15, 0, 0, true);
        assertEquals(at(0, 15), AlarmHandler.getTimeOfNextActiveAlarm(context));
    }

    @Test
    public void nullWithNoAlarmOrNoneWithinADay() {
        assertNull(AlarmHandler.getTimeOfNextActiveAlarm(context));
        // Today's only alarm day has passed, so the next one is a week away.
        AlarmProvider.addAlarm(resolver, 6, 0, 1 << todaysBit(), true);
        assertNull(AlarmHandler.getTimeOfNextActiveAlarm(context));
    }

    /** The desk clock's bit for today, with Monday as bit 0. */
    private static int todaysBit() {
        // DAY_OF_WEEK runs from Sunday as 1 to Saturday as 7, so Sunday gives (1 + 5) % 7 = 6 and
        // Monday gives 0.
        return (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7;
    }

    private static Date at(int daysFromToday, int hour) {
        Calendar time = Calendar.getInstance();
        time.add(Calendar.DAY_OF_MONTH, daysFromToday);
        time.set(Calendar.HOUR_OF_DAY, hour);
        time.set(Calendar.MINUTE, 0);
        // Zeroed down to the millisecond, because Date equality compares exact milliseconds with
        // the alarm time.
        time.set(Calendar.SECOND, 0);
        time.set(Calendar.MILLISECOND, 0);
        return time.getTime();
    }
}
