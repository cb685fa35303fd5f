/*
 * Robolectric tests that drive the widget end to end. HomeScreen, as the AppWidgetManager shadow,
 * hosts the widget and plays the system, and MainWeatherApp can be installed and removed and
 * supplies a week of weather. Each test then checks the widget's views, broadcasts, started
 * services and scheduled alarms. Views are checked both live and rebuilt from what the home screen
 * keeps, which catches updates that would be lost on a restart. setUp clears the in-memory weather
 * so a model cached by an earlier test cannot leak in.
 */
package com.brinedor.weather.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.widget.receiver.PeriodicRefreshReceiver;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.service.WeatherClientService;
import com.brinedor.weather.widget.stubs.HomeScreen;
import com.brinedor.weather.widget.stubs.MainWeatherApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Native graphics mode lets bitmaps really be drawn, compressed and decoded, which the temperature
 * image and skin checks rely on.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WidgetJobsTest {
    /** 2026-01-01 12:00 UTC, a Thursday. */
    private static final long THURSDAY = 1767268800L;
    /**
     * The common prefix of the widget's click and install actions.
     */
    private static final String CLICK = "com.weather.widget.weatherwidgettransparent.";

    private Application app;
    private ShadowApplication system;
    private HomeScreen home;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        system = shadowOf(app);
        // The AppWidgetManager's shadow is a HomeScreen, so extracting it gives the test control
        // over creating, updating and rebuilding widgets.
        home = Shadow.extract(AppWidgetManager.getInstance(app));
        alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        // WeatherDataManager is a process singleton that outlives each test, so its model is reset
        // to null here.
        WeatherDataManager.getInstance(app).setWeatherSetModel(null);
    }

    /** The main app with a week of weather from Thursday: max 20..14 °C, min 10..4 °C. */
    private MainWeatherApp mainApp(int unit) {
        // Icon 11 maps to R.mipmap.rain in the icon table, and unit is the temperature unit the
        // main app reports in its config.
        MainWeatherApp mainApp = new MainWeatherApp("Oslo", "Light rain", 11, -3.6, unit);
        for (int day = 0; day < 7; day++) {
            // Day timestamps are 86400 s apart, and icon 15 maps to R.mipmap.snow.
            mainApp.day(THURSDAY + day * 86400L, 20 - day, 10 - day, 15);
        }
        return mainApp;
    }

    private View addWidget() {
        View widget = home.getViewFor(home.createWidget(WidgetProvider.class, R.layout.weather_widget));
        // Runs the system so the first update and any service it starts have finished before the
        // test looks.
        home.runSystem();
        return widget;
    }

    /** The widget as the home screen builds it anew, after a restart or a rotation, from the views it keeps. */
    private View rebuilt() {
        int id = AppWidgetManager.getInstance(app).getAppWidgetIds(new ComponentName(app, WidgetProvider.class))[0];
        // The rebuilt view shows only the RemoteViews the home screen kept, so assertions on it
        // see what the system stored rather than the live view tree.
        home.reconstructWidgetViewAsIfPhoneWasRotated(id);
        return home.getViewFor(id);
    }

    private void click(View widget, int id) {
        widget.findViewById(id).performClick();
        // The click's pending intent starts a service or sends a broadcast, which runSystem then
        // delivers.
        home.runSystem();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int visibility(View widget, int id) {
        return widget.findViewById(id).getVisibility();
    }

    private int drawableRes(View widget, int id) {
        // Compares images by the resource id Robolectric records for a drawable, rather than by
        // pixels.
        return shadowOf(((ImageView) widget.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private Intent lastBroadcast() {
        return system.getBroadcastIntents().get(system.getBroadcastIntents().size() - 1);
    }

    @Test
    public void addingTheWidgetShowsCachedWeatherRequestsDataAndSchedulesTheAlarm() {
        mainApp(0).install();
        home.runSystem();
        View widget = home.getViewFor(home.createWidget(WidgetProvider.class, R.layout.weather_widget));

        // createWidget is not followed by runSystem here, so the REQUEST_WEATHER_DAT start is
        // still queued and can be read.
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, system.getNextStartedService().getAction());
        assertEquals("Oslo", text(widget, R.id.city));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // The refresh alarm repeats every 30 minutes (30 * 60 * 1000 = 1,800,000 ms) on elapsed
        // time and wakes the device.
        assertEquals(30 * 60 * 1000L, alarm.interval);
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, alarm.type);
    }

    @Test
    public void weatherRequestAsksTheMainAppOverIpcOnlyWhenInstalled() {
        WeatherClientService.startWithAction(app, WeatherClientService.REQUEST_WEATHER_DAT);
        home.runSystem();
        // With no main app installed, the request must neither bind nor fill the cache.
        assertTrue(system.getBoundServiceConnections().isEmpty());
        assertNull(WeatherDataManager.getInstance(app).getWeatherSetModel());

        mainApp(1).install();
        // Once the main app is installed, the same start runs the whole round trip inside
        // runSystem: bind, request, then the reply on the main looper.
        WeatherClientService.startWithAction(app, WeatherClientService.REQUEST_WEATHER_DAT);
        home.runSystem();
        assertEquals("Oslo", WeatherDataManager.getInstance(app).getWeatherSetModel().getWeatherModel().getCity());
        assertEquals(1, App.getInstance().getWeatherConfig().getTemperatureUnit());
        Intent update = lastBroadcast();
        assertEquals(WeatherClientService.ACTION_UPDATE_WEATHER, update.getAction());
        assertNotNull(update.getParcelableExtra(WeatherClientService.INTENT_KEY_DATA));
    }

    @Test
    public void weatherIsShownInCelsiusWithAtMostFourDayRows() {
        View widget = addWidget();
        // An update broadcast with nothing cached leaves the error view showing.
        app.sendBroadcast(new Intent(WeatherClientService.ACTION_UPDATE_WEATHER));
        home.runSystem();
        assertEquals(View.VISIBLE, visibility(widget, R.id.loading_error));

        mainApp(0).install();
        home.runSystem();
        assertEquals(View.GONE, visibility(widget, R.id.loading_error));
        assertEquals(View.VISIBLE, visibility(widget, R.id.relativeLayout));
        assertEquals("Oslo", text(widget, R.id.city));
        assertEquals("Light rain", text(widget, R.id.weather_des));
        assertEquals(R.mipmap.rain, drawableRes(widget, R.id.icon_weather));
        assertNotNull(((ImageView) widget.findViewById(R.id.temp)).getDrawable());
        // The header shows day 0 with whole numbers and a degree sign.
        assertEquals("20°/10°", text(widget, R.id.max_min));
        ViewGroup days = widget.findViewById(R.id.linearLayout);
        // Seven days arrive but only four rows show. Today is the header, so the rows are day
        // offsets 1 to 4, Friday to Monday.
        assertEquals(4, days.getChildCount());
        assertEquals("Fri", text(days.getChildAt(0), R.id.item_week));
        assertEquals("19°/9°", text(days.getChildAt(0), R.id.item_temp));
        assertEquals(R.mipmap.snow, drawableRes(days.getChildAt(0), R.id.item_weather));
        assertEquals("Mon", text(days.getChildAt(3), R.id.item_week));
        // The settings icon is checked on the rebuilt widget, so it must survive a full rebuild
        // and not only appear in the live view.
        assertEquals(R.mipmap.icon_settings, drawableRes(rebuilt(), R.id.iv_setting));
    }

    @Test
    public void weatherIsShownInFahrenheitForAnyOtherUnit() {
        View widget = addWidget();
        mainApp(1).install();
        home.runSystem();
        // Fahrenheit for unit 1: 20 °C and 10 °C read as 68° and 50°, and Friday's 19 and 9 become
        // 66.2 and 48.2, shown as 66° and 48°.
        assertEquals("68°/50°", text(widget, R.id.max_min));
        assertEquals("66°/48°", text(((ViewGroup) widget.findViewById(R.id.linearLayout)).getChildAt(0), R.id.item_temp));
    }

    @Test
    public void refreshClickShowsTheSpinnerForFiveSecondsAndRequestsData() throws InterruptedException {
        mainApp(0).install();
        View widget = addWidget();
        alarms.getNextScheduledAlarm(); // takes away the alarm set so far
        click(widget, R.id.iv_refresh);
        assertEquals(View.INVISIBLE, visibility(widget, R.id.iv_refresh));
        assertEquals(View.VISIBLE, visibility(widget, R.id.progress));
        // A refresh click also schedules the periodic alarm again.
        assertNotNull(alarms.getNextScheduledAlarm());

        // Polls in real time, up to 80 × 100 ms = 8 s, for the spinner to go, which leaves room
        // for its five seconds.
        for (int i = 0; i < 80 && visibility(widget, R.id.progress) != View.GONE; i++) {
            Thread.sleep(100);
        }
        assertEquals(View.VISIBLE, visibility(widget, R.id.iv_refresh));
        assertEquals(View.GONE, visibility(widget, R.id.progress));
        // The city is still there after a rebuild, so the spinner's updates did not wipe the
        // stored weather.
        assertEquals("Oslo", text(rebuilt(), R.id.city));
    }

    @Test
    public void skinClickShowsTheSavedImageHalvedAndNothingWithoutOne() throws Exception {
        mainApp(0).install();
        View widget = addWidget();
        ImageView background = widget.findViewById(R.id.widget_background);
        click(widget, R.id.iv_skin);
        // With no saved skin path, the background stays empty.
        assertNull(background.getDrawable());

        File image = new File(app.getFilesDir(), "skin.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This is the key the widget reads the skin path from.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("KEY_LASTEST_WIDGET_BACKGROUND", image.getPath()).apply();
        click(widget, R.id.iv_skin);
        Bitmap shown = ((BitmapDrawable) background.getDrawable()).getBitmap();
        // The 40×20 PNG is shown at half size: 40 / 2 = 20 wide and 20 / 2 = 10 high.
        assertEquals(20, shown.getWidth());
        assertEquals(10, shown.getHeight());
        assertEquals("Oslo", text(rebuilt(), R.id.city));
    }

    @Test
    public void settingsAndWidgetClicksOpenTheMainApp() {
        mainApp(0).install();
        View widget = addWidget();
        // Clears the activities started while the widget was added, so the next one read comes
        // from the click.
        system.clearNextStartedActivities();
        click(widget, R.id.iv_setting);
        assertEquals(MainWeatherApp.LAUNCHER, system.getNextStartedActivity().getComponent());
        // A tap on the body of the widget also opens the main app.
        click(widget, R.id.relativeLayout);
        assertEquals(MainWeatherApp.LAUNCHER, system.getNextStartedActivity().getComponent());
    }

    @Test
    public void installingTheMainAppTheFirstTimeShowsSettingsLaunchesItAndSchedulesRefresh() {
        View widget = addWidget();
        alarms.getNextScheduledAlarm(); // takes away the alarm set so far
        MainWeatherApp mainApp = mainApp(0).install();
        home.runSystem();
        assertEquals(R.mipmap.icon_settings, drawableRes(widget, R.id.iv_setting));
        assertEquals(MainWeatherApp.LAUNCHER, system.getNextStartedActivity().getComponent());
        assertNotNull(alarms.getNextScheduledAlarm());
        // The INSTALLED_MAINAPP broadcast must leave the settings icon in place, even after a
        // rebuild.
        app.sendBroadcast(new Intent(CLICK + "INSTALLED_MAINAPP"));
        home.runSystem();
        assertEquals(R.mipmap.icon_settings, drawableRes(rebuilt(), R.id.iv_setting));

        mainApp.uninstall();
        alarms.getNextScheduledAlarm(); // takes away the alarm set so far
        // Installing again after a removal does not count as the first install, so no activity is
        // launched and no alarm is set.
        mainApp.install();
        home.runSystem();
        assertNull(system.getNextStartedActivity());
        assertNull(alarms.getNextScheduledAlarm());
    }

    @Test
    public void removingTheMainAppShowsTheLogoAndRebindsTheWidgetClick() {
        MainWeatherApp mainApp = mainApp(0).install();
        View widget = addWidget();
        // Without the main app, the settings slot shows the logo, and both taps go through the
        // service as CLICK_WIDGET instead of launching an activity.
        mainApp.uninstall();
        home.runSystem();
        widget = rebuilt();
        assertEquals(R.mipmap.weather_logo, drawableRes(widget, R.id.iv_setting));
        assertEquals("Oslo", text(widget, R.id.city));
        // performClick is not followed by runSystem, so the queued service start can be read
        // before it is handled.
        widget.findViewById(R.id.relativeLayout).performClick();
        assertEquals(CLICK + "CLICK_WIDGET", system.getNextStartedService().getAction());
        widget.findViewById(R.id.iv_setting).performClick();
        assertEquals(CLICK + "CLICK_WIDGET", system.getNextStartedService().getAction());
    }

    @Test
    public void periodicAlarmRequestsDataOnlyWhileTheScreenIsOn() throws Exception {
        addWidget();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        // Sending the alarm's PendingIntent and then idling the main looper delivers it as the
        // system would.
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, system.getNextStartedService().getAction());

        // With the screen off, the same alarm must start nothing.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        alarm.operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(system.getNextStartedService());
    }

    @Test
    public void screenOnRefreshesAtMostOnceInTenMinutes() {
        screenOn();
        // Before the main app exists, a screen-on sends a CLICK_REFRESH broadcast instead of
        // starting a request.
        assertEquals(CLICK + "CLICK_REFRESH", lastBroadcast().getAction());

        mainApp(0).install();
        home.runSystem();
        alarms.getNextScheduledAlarm(); // takes away the alarm set so far
        // This screen-on comes inside ten minutes of the last recorded one, so nothing is started.
        screenOn();
        assertNull(system.getNextStartedService());

        // Moving screen_on back exactly ten minutes makes the gap reach the limit, so the next
        // screen-on requests weather and schedules the alarm.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putLong("screen_on", System.currentTimeMillis() - 10 * 60 * 1000).apply();
        screenOn();
        assertEquals(WeatherClientService.REQUEST_WEATHER_DAT, system.getNextStartedService().getAction());
        assertNotNull(alarms.getNextScheduledAlarm());
    }

    private void screenOn() {
        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void removingTheLastWidgetStopsTheServiceAndCancelsTheAlarm() {
        mainApp(0).install();
        addWidget();
        // ACTION_APPWIDGET_DISABLED is delivered directly, as when the last widget is removed;
        // runSystem then sees the stopped service and destroys it.
        new WidgetProvider().onReceive(app, new Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED));
        home.runSystem();
        // One unbound connection shows that onDestroy released the binding made while the widget
        // was added.
        assertEquals(1, system.getUnboundServiceConnections().size());
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void weatherIconsMapIdsOneToNineteenAndFallBackToClear() {
        // The array index is the icon id; several ids share one image, and icons[20] is clear, the
        // same image the -1 check below expects as the fallback.
        int[] icons = {R.mipmap.clear, R.mipmap.nt_clear, R.mipmap.fewclouds, R.mipmap.nt_fewclouds,
                R.mipmap.scatteredclouds, R.mipmap.nt_scatteredclouds, R.mipmap.brokenclouds, R.mipmap.brokenclouds,
                R.mipmap.fog, R.mipmap.fog, R.mipmap.hazy, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain, R.mipmap.rain,
                R.mipmap.snow, R.mipmap.tstorms, R.mipmap.snow, R.mipmap.snow, R.mipmap.rain, R.mipmap.clear};
        for (int id = 0; id < icons.length; id++) {
            assertEquals("icon id " + id, icons[id], new WidgetProvider().getWeatherIconRes(id));
        }
        assertEquals(R.mipmap.clear, new WidgetProvider().getWeatherIconRes(-1));
    }
}
