/*
 * Stand-in for the part of the home screen and of the system that Robolectric lacks. As a shadow
 * of AppWidgetManager it applies updateAppWidget(ComponentName, views) to every widget of that
 * provider; runSystem() plays the system, handing each started service intent to the one
 * WeatherClientService and destroying it when it is stopped.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.RemoteViews;

import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;

@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {
    private ServiceController<WeatherClientService> service;

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    /** Runs started and stopped services and the main looper until nothing is left to do. */
    public void runSystem() {
        ShadowApplication system = shadowOf(RuntimeEnvironment.getApplication());
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = system.getNextStartedService()) != null) {
            if (service == null) {
                service = Robolectric.buildService(WeatherClientService.class).create();
            }
            service.withIntent(started).startCommand(0, 0);
            shadowOf(Looper.getMainLooper()).idle();
        }
        if (system.getNextStoppedService() != null && service != null) {
            service.destroy();
            service = null;
        }
    }
}
