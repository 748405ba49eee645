package com.sonyericsson.widget.analogclock;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;

/**
 * The widget's provider. It only starts {@link AnalogClockService}, which draws every instance,
 * when the home screen updates the widget and when the service wakes it up as it is destroyed.
 */
public class AnalogClockWidget extends AppWidgetProvider
{
    private static final String ACTION_APPWIDGET_WAKE_UP =
             "com.sonyericsson.widget.analogclock.WAKE_UP";

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds)
    {
        context.startService(new Intent(context, AnalogClockService.class));
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // AppWidgetProvider dispatches only the standard widget actions, so the wake-up broadcast
        // is caught here; every other action must still reach super, or onUpdate would never run.
        if (ACTION_APPWIDGET_WAKE_UP.equals(intent.getAction())) {
            context.startService(new Intent(context, AnalogClockService.class));
        } else {
            super.onReceive(context, intent);
        }
    }
}
