/*
 * Stand-in for the part of the home screen and of the system that Robolectric lacks. As a shadow
 * of AppWidgetManager it applies updateAppWidget(ComponentName, views) to every widget of that
 * provider and keeps each widget's views as the system does: a full update replaces them, a
 * partial one merges into them, and a rebuilt widget shows what is kept. runSystem() plays the
 * system, handing each started service intent to the one WeatherClientService and destroying it
 * when it is stopped.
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

import java.util.HashMap;
import java.util.Map;

@Implements(AppWidgetManager.class)
public class HomeScreen extends ShadowAppWidgetManager {
    private ServiceController<WeatherClientService> service;
    private final Map<Integer, RemoteViews> kept = new HashMap<>();

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        updateAppWidget(getAppWidgetIds(provider), views);
    }

    @Implementation
    protected void updateAppWidget(int appWidgetId, RemoteViews views) {
        kept.put(appWidgetId, views.clone());
        super.updateAppWidget(appWidgetId, kept.get(appWidgetId));
    }

    @Implementation
    protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
        for (int appWidgetId : appWidgetIds) {
            if (kept.containsKey(appWidgetId)) {
                kept.get(appWidgetId).mergeRemoteViews(views);
                super.updateAppWidget(appWidgetId, kept.get(appWidgetId));
            } else {
                updateAppWidget(appWidgetId, views);
            }
        }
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
