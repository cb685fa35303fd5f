/*
 * Watches package add and remove broadcasts for one fixed main-app package and relays each change
 * to the widget as a broadcast that swaps its settings button and click target. On the first add
 * it sees, it also sets a preference flag, tries to launch that app, and starts the periodic
 * refresh through PeriodicRefreshReceiver.
 */
package com.brinedor.weather.widget.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.PrefsUtils;

public class InstallationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Package broadcasts carry the package name in the data URI, read below as its
        // scheme-specific part, so without data there is nothing to match.
        if (intent == null || intent.getData() == null) {
            return;
        }

        String action = intent.getAction();
        String name = intent.getData().getSchemeSpecificPart();

        switch (action){
            case Intent.ACTION_PACKAGE_REMOVED:
                if ("com.brinedor.temperature.weather".equals(name)) {
                    EventLogger.logEvent("移除主天气app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherwidgettransparent.REMOVE_MAINAPP");
                }
                break;

            case Intent.ACTION_PACKAGE_ADDED:
                // The flag is stored before any other step, so this branch runs once per
                // preference store, even if the app is later removed and added again.
                if ("com.brinedor.temperature.weather".equals(name) && !PrefsUtils.getBoolean(context, "first_installed", false)) {
                    PrefsUtils.putBoolean(context, "first_installed", true);

                    EventLogger.logEvent("激活天气主app");
                    WidgetProvider.sendBroadcastAction(context, "com.weather.widget.weatherwidgettransparent.INSTALLED_MAINAPP");

                    if (AppStateUtils.isMainAppInstalled(context)) {
                        PackageManager manager = context.getPackageManager();
                        // A missing launch activity or a failed start ends in the empty catch, so
                        // the scheduling after it still runs.
                        try {
                            Intent intentMain = manager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
                            intentMain.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            context.startActivity(intentMain);
                        } catch (Exception e) {
                        }
                        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
                    }
                }
                break;
        }
    }
}
