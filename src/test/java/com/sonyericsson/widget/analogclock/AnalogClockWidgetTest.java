/*
 * Runs the widget and its service under Robolectric the way a home screen would. Creating widgets
 * through the shadow AppWidgetManager makes the provider request a service start. requestedService
 * takes that request from the shadow application and startRequestedService runs it; each widget's
 * rendered view is then read back from the shadow manager. Later redraws are forced with
 * startCommand and rising start ids, while broadcasts and alarm changes are judged by whether they
 * queue another service start.
 */
package com.sonyericsson.widget.analogclock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import com.android.deskclock.AlarmProvider;
import java.io.FileOutputStream;
import java.util.Calendar;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The widget's jobs, run as the home screen runs them: it places the widget and starts the service. */
@RunWith(RobolectricTestRunner.class)
public class AnalogClockWidgetTest {

    private Application app;
    private ContentResolver resolver;
    private AppWidgetManager appWidgetManager;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
        // The desk clock is installed on the device, so its alarm provider is there.
        Robolectric.setupContentProvider(AlarmProvider.class, "com.android.deskclock");
        appWidgetManager = AppWidgetManager.getInstance(app);
    }

    /** The start: places two widgets with an alarm set, and saves what they show. */
    @Test
    public void placeWidget() throws Exception {
        Calendar alarm = Calendar.getInstance();
        // A one-shot alarm three hours ahead falls due within a day even when the hour wraps past
        // midnight.
        alarm.add(Calendar.HOUR_OF_DAY, 3);
        AlarmProvider.addAlarm(resolver, alarm.get(Calendar.HOUR_OF_DAY), alarm.get(Calendar.MINUTE), 0, true);
        int[] ids = shadowOf(appWidgetManager).createWidgets(AnalogClockWidget.class, R.layout.widgetna, 2);
        // Read before the service draws; if a minute turns over in between, the hand points at
        // minute + 1, which the check below also accepts.
        Calendar now = Calendar.getInstance();
        startRequestedService();

        int minute = now.get(Calendar.MINUTE);
        int hour = now.get(Calendar.HOUR_OF_DAY);
        for (int id : ids) {
            View widget = widget(id);
            assertFalse(((TextView) widget.findViewById(R.id.widget_date)).getText().toString().isEmpty());
            Bitmap face = bitmapOf(widget, R.id.container);
            // The minute hand reaches beyond the hour hand; opposite it the day or night image shows.
            assertTrue(isMinuteHand(dialPixel(face, minute)) || isMinuteHand(dialPixel(face, minute + 1)));
            // Half an hour along the dial is the opposite direction, and sin and cos repeat every
            // 360 degrees, so values past minute 59 still work. The image there should be redder
            // than blue only from 6:00 to 17:59.
            int opposite = dialPixel(face, minute + 30);
            assertEquals(hour >= 6 && hour < 18, Color.red(opposite) > Color.blue(opposite));
            assertNotNull(widget.findViewById(R.id.widget_alarm));
        }

        Resources res = app.getResources();
        int width = res.getDimensionPixelSize(R.dimen.widget_width);
        int height = res.getDimensionPixelSize(R.dimen.widget_height);
        View widget = widget(ids[0]);
        // Measured and laid out at the widget's own size with exact specs, then drawn to an ARGB
        // bitmap and written as a PNG under target, relative to the working directory.
        widget.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, width, height);
        Bitmap shot = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        widget.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    @Test
    public void tapOpensTheAlarmClock() {
        int id = shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        startRequestedService();
        widget(id).findViewById(R.id.background).performClick();
        assertEquals(new ComponentName("com.android.deskclock", "com.android.deskclock.DeskClock"),
                shadowOf(app).getNextStartedActivity().getComponent());
    }

    @Test
    public void minuteTickAndScreenOnRedraw() {
        int id = shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        ServiceController<AnalogClockService> service = startRequestedService();
        for (String action : new String[] {Intent.ACTION_TIME_TICK, Intent.ACTION_SCREEN_ON}) {
            TextView date = widget(id).findViewById(R.id.widget_date);
            // Clearing the date first lets the assertion tell a fresh draw from the earlier one.
            date.setText("");
            app.sendBroadcast(new Intent(action));
            // Idling the main looper delivers the broadcast; the receiver must then have queued a
            // service start, which requestedService checks and startCommand runs.
            shadowOf(Looper.getMainLooper()).idle();
            service.withIntent(requestedService()).startCommand(0, 2);
            assertFalse(date.getText().toString().isEmpty());
        }
    }

    /** The destroyed service is woken up again, and leaves no receiver or observer behind. */
    @Test
    public void destroyedServiceIsStartedAgain() {
        shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        startRequestedService().destroy();
        // After destroy, the main looper must run before the wake-up request appears.
        // requestedService consumes that request, so the final check sees only starts queued
        // later.
        shadowOf(Looper.getMainLooper()).idle();
        requestedService();

        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        AlarmProvider.addAlarm(resolver, 7, 0, 0, true);
        shadowOf(Looper.getMainLooper()).idle();
        // Neither the tick nor the provider's change notification may queue a start once the
        // service is gone.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void nextAlarmShownWhenOneIsDue() {
        int id = shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        ServiceController<AnalogClockService> service = startRequestedService();
        assertNull(widget(id).findViewById(R.id.widget_alarm));

        AlarmProvider.addAlarm(resolver, 7, 0, 0, true);
        // A direct start command redraws without waiting for the provider's notification; any
        // non-transparent column shows the alarm was drawn.
        service.startCommand(0, 2);
        assertTrue(firstDrawnColumn(bitmapOf(widget(id), R.id.widget_alarm)) >= 0);
    }

    @Test
    public void alarmTimeFollowsTheTwelveOrTwentyFourHourSetting() {
        AlarmProvider.addAlarm(resolver, 21, 5, 0, true);
        int id = shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        ServiceController<AnalogClockService> service = startRequestedService();

        Settings.System.putInt(resolver, Settings.System.TIME_12_24, 24);
        service.startCommand(0, 2);
        // With a null label, the expected start covers only the icon, the gap and the time; the
        // delta of one pixel absorbs rounding.
        assertEquals(groupStart("21:05", null), firstDrawnColumn(bitmapOf(widget(id), R.id.widget_alarm)), 1);

        Settings.System.putInt(resolver, Settings.System.TIME_12_24, 12);
        // Start id 3 keeps this command distinct from the earlier ones; in 12-hour form, 21:05
        // reads 9:05 with a PM label.
        service.startCommand(0, 3);
        assertEquals(groupStart("9:05", "PM"), firstDrawnColumn(bitmapOf(widget(id), R.id.widget_alarm)), 1);
    }

    /** The 12-hour label follows the alarm's own hour, not the current time. */
    @Test
    public void twelveHourLabelFollowsTheAlarmsHour() {
        Settings.System.putInt(resolver, Settings.System.TIME_12_24, 12);
        AlarmProvider.addAlarm(resolver, 9, 5, 0, true);
        int id = shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        ServiceController<AnalogClockService> service = startRequestedService();
        Bitmap morning = bitmapOf(widget(id), R.id.widget_alarm);

        resolver.delete(AlarmProvider.CONTENT_URI, null, null);
        AlarmProvider.addAlarm(resolver, 21, 5, 0, true);
        service.startCommand(0, 2);
        // Both alarms read 9:05 in 12-hour form, so the two images can differ only through the
        // label.
        assertFalse(morning.sameAs(bitmapOf(widget(id), R.id.widget_alarm)));
    }

    @Test
    public void alarmChangesRestartTheServiceUntilUnsubscribed() {
        int id = shadowOf(appWidgetManager).createWidget(AnalogClockWidget.class, R.layout.widgetna);
        ServiceController<AnalogClockService> service = startRequestedService();

        AlarmProvider.addAlarm(resolver, 7, 0, 0, true);
        // Idling delivers the provider's change notification, which should queue a service start;
        // requestedService asserts that it did.
        shadowOf(Looper.getMainLooper()).idle();
        service.withIntent(requestedService()).startCommand(0, 2);
        assertNotNull(widget(id).findViewById(R.id.widget_alarm));

        AlarmHandler.unsubscribeFromAlarmChanges(service.get());
        resolver.delete(AlarmProvider.CONTENT_URI, null, null);
        // The delete still notifies observers, but after unsubscribing nothing may queue a start.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(app).getNextStartedService());
    }

    /** Takes the service start that the widget asked for, as the system does. */
    private Intent requestedService() {
        // Pops the oldest queued start, so each call consumes one request.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(app, AnalogClockService.class), intent.getComponent());
        return intent;
    }

    private ServiceController<AnalogClockService> startRequestedService() {
        // Creates the service, then runs its first command with flags 0 and start id 1; tests that
        // redraw later use ids 2 and up.
        return Robolectric.buildService(AnalogClockService.class, requestedService()).create().startCommand(0, 1);
    }

    private View widget(int id) {
        return shadowOf(appWidgetManager).getViewFor(id);
    }

    private static Bitmap bitmapOf(View widget, int imageId) {
        // Assumes the image view holds a BitmapDrawable and returns its bitmap.
        return ((BitmapDrawable) ((ImageView) widget.findViewById(imageId)).getDrawable()).getBitmap();
    }

    /** The face's pixel 60 px from the dial centre in the direction of the given minute. */
    private static int dialPixel(Bitmap face, int minute) {
        // Each minute is 6 degrees clockwise from 12. y subtracts the cosine because bitmap rows
        // grow downward, so minute 15 gives 90 degrees and the pixel (169, 104).
        double angle = Math.toRadians(minute * 6);
        return face.getPixel((int) Math.round(109 + 60 * Math.sin(angle)),
                (int) Math.round(104 - 60 * Math.cos(angle)));
    }

    private static boolean isMinuteHand(int pixel) {
        // A minute-hand pixel is green by more than 60 over both red and blue.
        return Color.green(pixel) - Color.red(pixel) > 60 && Color.green(pixel) - Color.blue(pixel) > 60;
    }

    private static int firstDrawnColumn(Bitmap image) {
        // Scans column by column from the left and returns the first column with any
        // non-transparent pixel, or -1 if the image is fully transparent.
        for (int x = 0; x < image.getWidth(); x++) {
            for (int y = 0; y < image.getHeight(); y++) {
                if (Color.alpha(image.getPixel(x, y)) != 0) {
                    return x;
                }
            }
        }
        return -1;
    }

    /** Where the icon, the time and the label, centred as one group, begin. */
    private float groupStart(String time, String label) {
        Resources res = app.getResources();
        BitmapFactory.Options unscaled = new BitmapFactory.Options();
        // Unscaled decoding gives the icon's own pixel width rather than one scaled to the screen
        // density.
        unscaled.inScaled = false;
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);
        paint.setTextSize(res.getDimension(R.dimen.alarm_text_size));
        float width = BitmapFactory.decodeResource(res, R.drawable.alarm_icon, unscaled).getWidth()
                + res.getDimension(R.dimen.distance_alarm_icon_and_alarm_clock) + paint.measureText(time);
        if (label != null) {
            paint.setTextSize(res.getDimension(R.dimen.ampm_text_size));
            // The label is measured at its own text size, with 3 pixels between the time and the
            // label.
            width += 3 + paint.measureText(label);
        }
        // Centring puts the group's start at half the spare width; for example, a 200 px bitmap
        // and a 120 px group start at 40.
        return (res.getDimensionPixelSize(R.dimen.alarm_bitmap_width) - width) / 2;
    }
}
