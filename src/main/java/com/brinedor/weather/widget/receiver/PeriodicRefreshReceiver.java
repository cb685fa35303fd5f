/*
 * Refreshes weather in the background with a repeating alarm that broadcasts back to this
 * receiver, which then asks WeatherClientService for new data. schedulePeriodicRefresh requests
 * data at once and replaces the alarm, while cancelPeriodicRefresh removes it through an equal
 * PendingIntent. Scheduling does nothing while WidgetFeatureGate is off, and alarm handling also
 * needs AppStateUtils to allow refresh.
 */
package com.brinedor.weather.widget.receiver;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.WidgetFeatureGate;
import com.brinedor.weather.widget.service.WeatherClientService;

public class PeriodicRefreshReceiver extends BroadcastReceiver {
    public static final String PERIODIC_ALARM_ACTION = "com.weather.widget.weatherwidgettransparent.receiver.action.widget.PERIODIC_ALARM";

    public static final long ONE_MILLION_MS = 1000000L;

    public static final int ONE_SECOND_MS = 1000;

    public static final int ONE_MINUTE_MS = ONE_SECOND_MS * 60;

    public static final int ONE_HOUR_MS = ONE_MINUTE_MS * 60;

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm that fires while these checks fail stays scheduled, and that firing is just
        // ignored.
        if (!WidgetFeatureGate.isEnabled() || !AppStateUtils.isRefreshAllowed(context) || intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action == null) {
            return;
        }

        switch (action) {
            case PERIODIC_ALARM_ACTION:
                WeatherClientService.startWithAction(context, "com.weather.widget.weatherwidgettransparentservice.REQUEST_WEATHER_DAT");
                break;
        }
    }

    /**
     * Requests weather data now and schedules an alarm to refresh widget data.
     */
    public static void schedulePeriodicRefresh(Context context) {
        if (!WidgetFeatureGate.isEnabled()) {
            return;
        }

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        WeatherClientService.startWithAction(context, "com.weather.widget.weatherwidgettransparentservice.REQUEST_WEATHER_DAT");

        // 30 * 60,000 = 1,800,000 ms serves as both the first delay and the repeat interval, since
        // the request above already covers now.
        int repeatTime = ONE_MINUTE_MS * 30;
        long startTime = SystemClock.elapsedRealtime() + repeatTime;

        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PeriodicRefreshReceiver.class)
                        .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_UPDATE_CURRENT);
        // Cancelling the matching alarm first makes every call restart the cycle from now.
        alarmManager.cancel(alarmIntent);
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device, and the inexact
        // form lets the system batch firings.
        alarmManager.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, startTime, repeatTime, alarmIntent);
    }

    public static void cancelPeriodicRefresh(final Context context) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Matching uses request code 0 and Intent equality on component and action, so this finds
        // the alarm set by schedulePeriodicRefresh. Unlike scheduling, it runs even with the gate
        // off.
        PendingIntent alarmIntent = PendingIntent.getBroadcast(context, 0,
                new Intent(context, PeriodicRefreshReceiver.class)
                        .setAction(PERIODIC_ALARM_ACTION), PendingIntent.FLAG_CANCEL_CURRENT);
        alarmManager.cancel(alarmIntent);
    }
}
