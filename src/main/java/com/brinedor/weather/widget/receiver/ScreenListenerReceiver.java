/*
 * Turns screen-on broadcasts into weather refreshes at most once per ten minutes, keeping the last
 * refresh time in preferences.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class ScreenListenerReceiver extends BroadcastReceiver {
    private static final String TAG = "ScreenListenerReceiver";

    private static final long TEN_MINUTES_MS = 10L * PeriodicRefreshReceiver.ONE_MINUTE_MS;

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }

        String action = intent.getAction();
        switch (action) {
            case Intent.ACTION_SCREEN_ON:
                refreshThrottled(context);
                break;

            case Intent.ACTION_SCREEN_OFF:
                break;
        }
    }

    private void refreshThrottled(Context context) {
        long lastTime = PrefsUtils.getLong(context, "screen_on", 0L);
        long timeNow = System.currentTimeMillis();
        // The stored time defaults to 0, so the first screen-on passes. For example, a screen-on
        // 360,000 ms after the last refresh is skipped because it is below 600,000, while one at
        // 600,000 ms runs and stores the new time.
        if (timeNow - lastTime >= TEN_MINUTES_MS) {
            PrefsUtils.putLong(context, "screen_on", timeNow);
            // With the main app present, rescheduling also requests data now. Otherwise the widget
            // is asked to run its own refresh.
            if (AppStateUtils.isMainAppInstalled(context)) {
                PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
            } else {
                WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherwidgettransparent.CLICK_REFRESH");
            }
        }
    }
}
