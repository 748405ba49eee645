/*
 * Renders an analog clock into a fixed 219x273 bitmap and pushes it, with the date and an optional
 * next-alarm strip, to every instance of the clock widget. The first onStartCommand loads the
 * bitmaps, paints and resource-derived positions once. It then registers a receiver for minute
 * ticks and screen-on and subscribes to alarm database changes. Each of those events calls
 * startService again, which re-runs onStartCommand and redraws. buildUpdate paints the day/night
 * disc, shadowed hands and shine into the shared back buffer, then picks one of two layouts
 * depending on whether AlarmHandler reports an enabled alarm due within 24 hours. onDestroy
 * broadcasts a wake-up action and undoes both registrations.
 */
package com.sonyericsson.widget.analogclock;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.IBinder;
import android.provider.Settings;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Date;

public class AnalogClockService extends Service
{
    /**
     * Broadcast from onDestroy; the receiver registered in this class listens only for time-tick
     * and screen-on, not for this action.
     */
    private static final String ACTION_APPWIDGET_WAKE_UP =
             "com.sonyericsson.widget.analogclock.WAKE_UP";
    /**
     * Dial center in back-buffer pixels: the day/night image is centered here and both hands
     * rotate about this point.
     */
    private static final int DIAL_X_CENTER = 109;
    private static final int DIAL_Y_CENTER = 104;
    private static final float MINUTES_OF_HOUR = 60;
    private static final float DEGREES_OF_CIRCLE = 360;
    private static final float TWELVE_HOUR = 12;
    /**
     * Hours in the range 6 to 17 use the day image and all others the night image, so 5:59 shows
     * night, 6:00 day and 18:00 night again.
     */
    private static final int DAY_START = 6;
    private static final int DAY_END = 18;
    private static final String ALARM_FORMAT_12 = "h:mm";
    private static final String ALARM_FORMAT_24 = "HH:mm";
    /**
     * Text baseline before the alarm_y_offset dimension is added during setup.
     */
    private static final int ALARM_TEXT_REL_POS_Y = 16;
    /**
     * Pixel gap between the alarm time and the AM/PM label, used only in the 12-hour layout.
     */
    private static final int DISTANCE_ALARM_CLOCK_AND_AMPM_TEXT = 3;
    private static final int IMAGE_WIDTH = 219;
    private static final int IMAGE_HEIGHT = 273;

    /**
     * Guards one-time setup; onStartCommand is synchronized, so two starts cannot both see false
     * and load resources twice.
     */
    private boolean                             mIntialised = false;

    private Receiver mReceiver;
    private Paint mAmpmTextPaint;
    private Paint mAlarmTextPaint;
    private Canvas handsCanvas;
    private Drawable hourHand;
    private Drawable hourHandShadow;
    private Drawable minuteHand;
    private Drawable minuteHandShadow;
    private Drawable shine;

    private Bitmap backBuffer;
    private Bitmap day;
    private Bitmap night;

    private int dayNightImageX;
    private int dayNightImageY;

    private int halfHourHandWidth;
    private int halfHourHandHeight;
    private int halfMinuteHandWidth;
    private int halfMinuteHandHeight;
    /**
     * Despite constant-style names, these are computed from dimension resources during setup;
     * DISTANCE_ALARM_ICON_AND_ALARM_CLOCK is also reloaded on every drawAlarmTime call.
     */
    private float ALARM_TEXT_POS_Y;
    private float ALARM_CLOCK_POS_Y;
    private float AMPM_POS_Y;
    private float ALARM_Y_OFFSET;
    private float DISTANCE_ALARM_ICON_AND_ALARM_CLOCK;

    /**
     * Started-only service: returning null refuses binding, so clients drive it through
     * startService.
     */
    @Override
    public IBinder onBind(Intent i)
    {
        return null;
    }

    /**
     * Shares the instance lock with buildUpdate, so setup and rendering into the single canvas
     * never overlap.
     */
    @Override
    public synchronized int onStartCommand(Intent intent, int flags, int startId)
    {
        if(!mIntialised)
        {
            mIntialised = true;

            // create back buffer bitmap (219x273 pixels)
            backBuffer = Bitmap.createBitmap(IMAGE_WIDTH, IMAGE_HEIGHT, Bitmap.Config.ARGB_8888);
            backBuffer.setDensity(DisplayMetrics.DENSITY_HIGH);
            handsCanvas = new Canvas(backBuffer);

            day = decodeResource(this.getResources(), R.drawable.day);
            night = decodeResource(this.getResources(), R.drawable.night);
            // Top-left corner that centers the image on the dial; for example, a 100x100 image
            // lands at (59, 54).
            dayNightImageX = DIAL_X_CENTER - day.getWidth() / 2;
            dayNightImageY = DIAL_Y_CENTER - day.getHeight() / 2;

            Bitmap hourHandBitmp = decodeResource(this.getResources(), R.drawable.hour);
            hourHandBitmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            hourHand = new BitmapDrawable(hourHandBitmp);
            // Bounds stay at the origin because buildUpdate positions each hand by translating the
            // canvas; the half sizes saved below are the rotation pivot.
            hourHand.setBounds(0, 0, hourHand.getIntrinsicWidth(), hourHand.getIntrinsicHeight());
            halfHourHandWidth = hourHand.getIntrinsicWidth() / 2 ;
            halfHourHandHeight = hourHand.getIntrinsicHeight() / 2 ;

            Bitmap hourHandShadowBitmp = decodeResource(this.getResources(), R.drawable.hour_shadow);
            hourHandShadowBitmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            hourHandShadow = new BitmapDrawable(hourHandShadowBitmp);
            hourHandShadow.setBounds(0, 0, hourHandShadow.getIntrinsicWidth(), hourHandShadow.getIntrinsicHeight());

            Bitmap minuteHandBitmp = decodeResource(this.getResources(), R.drawable.minute);
            minuteHandBitmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            minuteHand = new BitmapDrawable(minuteHandBitmp);
            minuteHand.setBounds(0, 0, minuteHand.getIntrinsicWidth(), minuteHand.getIntrinsicHeight());
            halfMinuteHandWidth = minuteHand.getIntrinsicWidth() / 2 ;
            halfMinuteHandHeight = minuteHand.getIntrinsicHeight() / 2 ;

            Bitmap minuteHandShadowBitmp = decodeResource(this.getResources(), R.drawable.minute_shadow);
            minuteHandShadowBitmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            minuteHandShadow = new BitmapDrawable(minuteHandShadowBitmp);
            minuteHandShadow.setBounds(0, 0, minuteHandShadow.getIntrinsicWidth(), minuteHandShadow.getIntrinsicHeight());

            Bitmap shineBitmp = decodeResource(this.getResources(), R.drawable.shine);
            shineBitmp.setDensity(DisplayMetrics.DENSITY_DEFAULT);
            shine = new BitmapDrawable(shineBitmp);
            shine.setBounds(0, 0, shine.getIntrinsicWidth(), shine.getIntrinsicHeight());

            mAlarmTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG |Paint.SUBPIXEL_TEXT_FLAG);
            mAlarmTextPaint.setTextAlign(Paint.Align.LEFT);
            mAlarmTextPaint.setTextSize(getResources().getDimension(R.dimen.alarm_text_size));
            mAlarmTextPaint.setColor(0xFFFFFFFF);
            mAlarmTextPaint.setShadowLayer(1, 1, 1, 0xFF000000);

            mAmpmTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG |Paint.SUBPIXEL_TEXT_FLAG);
            mAmpmTextPaint.setTextAlign(Paint.Align.LEFT);
            mAmpmTextPaint.setTextSize(getResources().getDimension(R.dimen.ampm_text_size));
            mAmpmTextPaint.setColor(0xFFFFFFFF);
            mAmpmTextPaint.setShadowLayer(1, 1, 1, 0xFF000000);

            // Every vertical position is shifted by the same offset; with an offset of 10, the
            // alarm text baseline becomes 16 + 10 = 26.
            ALARM_Y_OFFSET = getResources().getDimension(R.dimen.alarm_y_offset);
            ALARM_CLOCK_POS_Y = getResources().getDimension(R.dimen.alarm_clock_pos_y) + ALARM_Y_OFFSET;
            ALARM_TEXT_POS_Y = ALARM_TEXT_REL_POS_Y + ALARM_Y_OFFSET;
            AMPM_POS_Y = ALARM_Y_OFFSET + getResources().getDimension(R.dimen.alarm_ampm_pos_y);
            DISTANCE_ALARM_ICON_AND_ALARM_CLOCK = getResources().getDimension(R.dimen.distance_alarm_icon_and_alarm_clock);

            // The minute tick keeps the hands current, and screen-on forces a redraw after the
            // screen was off; Receiver turns either into a service start.
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            mReceiver = new Receiver();
            registerReceiver(mReceiver, filter);

            // Alarm edits restart the service through the observer, so the alarm strip follows
            // changes without waiting for the next tick.
            AlarmHandler.subscribeToAlarmChanges(this);
        }

        // Update all widgets
        gc();
        // One RemoteViews is built and sent to every widget id; with no placed widgets the frame
        // is still rendered but pushed nowhere.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(this, AnalogClockWidget.class));
        RemoteViews views = buildUpdate(this);

        for (int appWidgetId : appWidgetIds)
        {
            // Update the widget
            appWidgetManager.updateAppWidget(appWidgetId, views);
            gc();
        }

        // If the process is killed, the system recreates the service; the new instance starts with
        // mIntialised false and repeats setup and registration.
        return START_STICKY;
    }

    /**
     * Render the clock face and build the widget update with the date,
     * the next alarm and a click handler that opens the alarm clock.
     */
    public synchronized RemoteViews buildUpdate(Context context)
    {
        Date now = new Date();
        // CLEAR mode wipes the previous frame to transparent; without it, the old hands would stay
        // visible under the new ones.
        handsCanvas.drawColor(0xFF000000, PorterDuff.Mode.CLEAR);

        int h = now.getHours();
        if(h < DAY_START || h >= DAY_END)
        {
            handsCanvas.drawBitmap(night, dayNightImageX, dayNightImageY, null);
        }
        else {
            handsCanvas.drawBitmap(day, dayNightImageX, dayNightImageY, null);
        }

        float fMinute = now.getMinutes();
        // Hour angle is fHour / 12 * 360: at 3:30 fHour is 3.5, giving 105 degrees, and 15:30
        // gives 465, which is the same position. The minute hand moves only in whole-minute steps,
        // for example 30 minutes gives 180 degrees.
        float fHour = now.getHours() + (fMinute / MINUTES_OF_HOUR);
        handsCanvas.save();
        // The shadow goes first, offset one pixel right and down, so the hand drawn over it covers
        // all but that edge; the translate puts the hand's center on the dial center before
        // rotating about that center.
        handsCanvas.translate(DIAL_X_CENTER - halfHourHandWidth + 1, DIAL_Y_CENTER - halfHourHandHeight + 1);
        handsCanvas.rotate((fHour / TWELVE_HOUR) * DEGREES_OF_CIRCLE, halfHourHandWidth, halfHourHandHeight);
        hourHandShadow.draw(handsCanvas);
        handsCanvas.restore();
        handsCanvas.save();
        handsCanvas.translate(DIAL_X_CENTER - halfHourHandWidth, DIAL_Y_CENTER - halfHourHandHeight);
        handsCanvas.rotate((fHour / TWELVE_HOUR) * DEGREES_OF_CIRCLE, halfHourHandWidth, halfHourHandHeight);
        hourHand.draw(handsCanvas);
        handsCanvas.restore();

        handsCanvas.save();
        handsCanvas.translate(DIAL_X_CENTER - halfMinuteHandWidth + 1, DIAL_Y_CENTER - halfMinuteHandHeight + 1);
        handsCanvas.rotate((fMinute / MINUTES_OF_HOUR)* DEGREES_OF_CIRCLE, halfMinuteHandWidth, halfMinuteHandHeight);
        minuteHandShadow.draw(handsCanvas);
        handsCanvas.restore();
        handsCanvas.save();
        handsCanvas.translate(DIAL_X_CENTER - halfMinuteHandWidth, DIAL_Y_CENTER - halfMinuteHandHeight);
        handsCanvas.rotate((fMinute / MINUTES_OF_HOUR)* DEGREES_OF_CIRCLE, halfMinuteHandWidth, halfMinuteHandHeight);
        minuteHand.draw(handsCanvas);
        handsCanvas.restore();

        // Drawn last, at the origin, so the highlight overlays both hands.
        shine.draw(handsCanvas);

        RemoteViews views;
        // The next alarm is queried here and again in drawAlarmTime; if the second query returns
        // null, drawAlarmTime still returns its empty transparent bitmap.
        if(IsAlarmExist(context)){
           views = new RemoteViews(getPackageName(), R.layout.widget);
           views.setImageViewBitmap(R.id.widget_alarm, drawAlarmTime(context));
        } else {
           views = new RemoteViews(getPackageName(), R.layout.widgetna);
        }
        // The same back buffer object is handed over on every update and overwritten by the next
        // render.
        views.setImageViewBitmap(R.id.container, backBuffer);

        //--------------- Set date -------------------------------------------------------
        long today = System.currentTimeMillis();
        // Produces an abbreviated weekday plus the date, formatted for the current locale.
        int flags = DateUtils.FORMAT_SHOW_DATE
                    | DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY;
        String dateString = DateUtils.formatDateTime(this, today, flags);
        views.setTextViewText(R.id.widget_date, dateString);
        //--------------- Start clock application when clicked---------------------------------
        Intent intent = new Intent();
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The target activity comes from string resources; FLAG_CANCEL_CURRENT drops any earlier
        // pending intent with request code 0 before creating this one.
        ComponentName comp = new ComponentName(getString(R.string.alarm_clock_package),
                getString(R.string.alarm_clock_activity));
        intent.setComponent(comp);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

        views.setOnClickPendingIntent(R.id.background, pendingIntent);

        return views;
    }

    private boolean IsAlarmExist(Context context){
        Date alarmTimeDate = AlarmHandler.getTimeOfNextActiveAlarm(context);
        return alarmTimeDate != null;
    }

    /**
     * Returns a transparent bitmap of the alarm_bitmap size with the alarm icon, the time and, in
     * 12-hour mode, an AM/PM label, centered as one row; if no alarm is found the bitmap stays
     * empty.
     */
    private Bitmap drawAlarmTime(Context context)
    {
        boolean twentyfour;
        // The system 12/24 setting wins; only when it was never set does the locale-based default
        // from is24HourFormat decide.
        try {
            twentyfour = android.provider.Settings.System.getInt(context.getContentResolver(),
                    android.provider.Settings.System.TIME_12_24) == 24;
        } catch (Settings.SettingNotFoundException e) {
            twentyfour = android.text.format.DateFormat.is24HourFormat(getApplicationContext());
        }

        Date alarmTimeDate = AlarmHandler.getTimeOfNextActiveAlarm(context);
        SimpleDateFormat df;
        if(twentyfour){
           df = new SimpleDateFormat(ALARM_FORMAT_24);
        } else{
           df = new SimpleDateFormat(ALARM_FORMAT_12);
        }

        int viewWidth = getResources().getDimensionPixelSize(R.dimen.alarm_bitmap_width);
        int viewHeight = getResources().getDimensionPixelSize(R.dimen.alarm_bitmap_height);

        Bitmap image = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(image);

        if(alarmTimeDate != null)
        {
            String alarmTime = df.format(alarmTimeDate);

            Bitmap widgetIcon = decodeResource(context.getResources(), R.drawable.alarm_icon);
            widgetIcon.setDensity(DisplayMetrics.DENSITY_HIGH);

            int alarmIconWidth = widgetIcon.getWidth();
            float alarmTimeWidth = mAlarmTextPaint.measureText(alarmTime);
            DISTANCE_ALARM_ICON_AND_ALARM_CLOCK = getResources().getDimension(R.dimen.distance_alarm_icon_and_alarm_clock);

            int startPoint = 0;
            int drawX = 0;
            if(twentyfour)
            {
                // Centers the whole row: with a width of 200, an icon of 30, a gap of 5 and text
                // 45 wide, start is (200 - 80) / 2 = 60, so the icon is drawn at 60 and the text
                // at 95.
                startPoint = (int)((viewWidth - (alarmIconWidth + DISTANCE_ALARM_ICON_AND_ALARM_CLOCK + alarmTimeWidth)) / 2);
                drawX = startPoint;
                canvas.drawBitmap(widgetIcon, drawX, ALARM_CLOCK_POS_Y, null);
                drawX += (alarmIconWidth + DISTANCE_ALARM_ICON_AND_ALARM_CLOCK);
                canvas.drawText(alarmTime, drawX, ALARM_TEXT_POS_Y, mAlarmTextPaint);
            }
            else
            {
                String ampm;
                // Hours 0 to 11 get the AM string; with the "h" pattern, 0:15 is printed as 12:15
                // with AM.
                if(alarmTimeDate.getHours() < TWELVE_HOUR)
                    ampm = getResources().getString(R.string.string_am);
                else
                    ampm = getResources().getString(R.string.string_pm);

                float ampmWidth = mAmpmTextPaint.measureText(ampm);
                // The cast applies before the division, so the halving is integer division and an
                // odd remainder is dropped; a row wider than the view gives a negative start and
                // is clipped on both sides.
                startPoint = (int)(viewWidth - (alarmIconWidth +
                                               DISTANCE_ALARM_ICON_AND_ALARM_CLOCK +
                                               alarmTimeWidth +
                                               DISTANCE_ALARM_CLOCK_AND_AMPM_TEXT +
                                               ampmWidth)) / 2;
                drawX = startPoint;
                canvas.drawBitmap(widgetIcon, startPoint, ALARM_CLOCK_POS_Y, null);
                drawX += (alarmIconWidth + DISTANCE_ALARM_ICON_AND_ALARM_CLOCK);
                canvas.drawText(alarmTime, drawX, ALARM_TEXT_POS_Y, mAlarmTextPaint);
                drawX += (alarmTimeWidth + DISTANCE_ALARM_CLOCK_AND_AMPM_TEXT);
                canvas.drawText(ampm, drawX, AMPM_POS_Y, mAmpmTextPaint);
            }
        }
        return image;
    }

    @Override
    public void onDestroy()
    {
        // Sent before the receiver and the observer are removed.
        Intent wakeupIntent = new Intent();
        wakeupIntent.setAction(ACTION_APPWIDGET_WAKE_UP);
        getApplicationContext().sendBroadcast(wakeupIntent);
        unregisterReceiver(mReceiver);
        AlarmHandler.unsubscribeFromAlarmChanges(this);
        super.onDestroy();
    }

    /**
     * Static so it holds no reference to the service; each event only calls startService, which
     * reaches onStartCommand on the running instance.
     */
    private static class Receiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            context.startService(new Intent(context, AnalogClockService.class));
        }
    }

    /**
     * Called before the widget loop and after each widget update; System.gc only requests a
     * collection.
     */
    private void gc()
    {
        System.gc();
    }

    /**
     * Setting the target density to the density of the resource's own bucket makes the decoder
     * skip density scaling, so the bitmap keeps the pixel size stored in the resource.
     */
    private Bitmap decodeResource(Resources resources, int resId) {
        TypedValue value = new TypedValue();
        resources.getValue(resId, value, true);
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inTargetDensity = value.density;
        return BitmapFactory.decodeResource(resources, resId, opts);
    }

}
