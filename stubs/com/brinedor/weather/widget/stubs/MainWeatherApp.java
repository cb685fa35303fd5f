/*
 * Stand-in for the main weather app com.brinedor.temperature.weather, which serves the widget its
 * weather. It installs into Robolectric's package manager with a launcher activity and a Messenger
 * service for the widget's bind intent, and answers each request with the weather it was given.
 */
package com.brinedor.weather.widget.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel.WeatherDailyInfo;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.service.WeatherClientService;

import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

public class MainWeatherApp extends Handler {
    public static final String PACKAGE = WeatherClientService.MAIN_APP_PACKAGE;
    public static final ComponentName LAUNCHER = new ComponentName(PACKAGE, PACKAGE + ".MainActivity");

    private final Application app = RuntimeEnvironment.getApplication();
    private final WeatherModel weather;
    private final List<WeatherDailyInfo> days = new ArrayList<>();
    private final int temperatureUnit;

    public MainWeatherApp(String city, String desc, int iconId, double tempCelsius, int temperatureUnit) {
        super(Looper.getMainLooper());
        weather = new WeatherModel(city, desc, iconId, tempCelsius, fahrenheit(tempCelsius));
        this.temperatureUnit = temperatureUnit;
    }

    private static double fahrenheit(double celsius) {
        return celsius * 9 / 5 + 32;
    }

    /** Adds the next day of the forecast, today first; dt in Unix seconds. */
    public MainWeatherApp day(long dt, double maxCelsius, double minCelsius, int iconId) {
        days.add(new WeatherDailyInfo(dt, maxCelsius, minCelsius, fahrenheit(maxCelsius), fahrenheit(minCelsius), iconId));
        return this;
    }

    public MainWeatherApp install() {
        PackageInfo info = new PackageInfo();
        info.packageName = PACKAGE;
        shadowOf(app.getPackageManager()).installPackage(info);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(LAUNCHER);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(LAUNCHER, launcher);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(WeatherClientService.ACTION_WEATHER_SERVICE).setPackage(PACKAGE),
                new ComponentName(PACKAGE, PACKAGE + ".WeatherService"), new Messenger(this).getBinder());
        sendPackageBroadcast(Intent.ACTION_PACKAGE_ADDED);
        return this;
    }

    public void uninstall() {
        shadowOf(app.getPackageManager()).removePackage(PACKAGE);
        sendPackageBroadcast(Intent.ACTION_PACKAGE_REMOVED);
    }

    /**
     * Robolectric registers manifest receivers by action alone, so a broadcast with a data URI
     * misses them: it goes to each receiver the package manager resolves, as on Android.
     */
    private void sendPackageBroadcast(String action) {
        Intent intent = new Intent(action, Uri.parse("package:" + PACKAGE));
        // Each resolved receiver is created and its onReceive run right here, on the calling
        // thread, before this method returns, whereas Android queues the broadcast and calls
        // onReceive later on the main thread; the intent also carries only the package URI,
        // without the EXTRA_UID extra that Android adds to package broadcasts.
        for (ResolveInfo receiver : app.getPackageManager().queryBroadcastReceivers(intent, 0)) {
            try {
                ((BroadcastReceiver) Class.forName(receiver.activityInfo.name).getConstructor().newInstance()).onReceive(app, intent);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    @Override
    public void handleMessage(Message request) {
        if (request.what != WeatherClientService.MSG_REQUEST_WEATHER) {
            return;
        }
        Bundle data = new Bundle();
        data.putParcelable(WeatherClientService.INTENT_KEY_DATA, new WeatherSetModel(weather, new WeatherDailyModel(days)));
        data.putSerializable(WeatherClientService.INTENT_KEY_CONFIG, new WeatherConfig(temperatureUnit));
        Message answer = Message.obtain(null, WeatherClientService.MSG_WEATHER);
        answer.setData(data);
        try {
            request.replyTo.send(answer);
        } catch (RemoteException e) {
            throw new IllegalStateException(e);
        }
    }
}
