/*
 * Answers two questions about device state for the widget: whether the main weather app's package
 * is installed, and whether the screen is interactive, which decides if a refresh may run.
 */
package com.brinedor.weather.widget.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.PowerManager;

import com.brinedor.weather.widget.service.WeatherClientService;

public class AppStateUtils {
    public static boolean isMainAppInstalled(Context context) {
        try {
            // Flags of 0 ask only whether the package exists; NameNotFoundException is how a
            // missing package is reported.
            context.getPackageManager().getPackageInfo(WeatherClientService.MAIN_APP_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Refresh is allowed while the screen is on. */
    public static boolean isRefreshAllowed(Context context) {
        return ((PowerManager) context.getSystemService(Context.POWER_SERVICE)).isInteractive();
    }
}
