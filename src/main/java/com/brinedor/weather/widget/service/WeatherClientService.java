/*
 * Runs the widget's side of a Messenger exchange with the main weather app and routes widget click
 * intents. A REQUEST_WEATHER_DAT start binds to the main app's service once and sends
 * MSG_REQUEST_WEATHER as soon as the connection is up; later starts reuse the open Messenger. The
 * MSG_WEATHER reply arrives on the main looper, where its config goes to App and its weather to
 * WeatherDataManager before ACTION_UPDATE_WEATHER is broadcast. Unbinding happens in onDestroy, so
 * stop() also ends the link.
 */
package com.brinedor.weather.widget.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.receiver.WidgetProvider;
import com.brinedor.weather.widget.util.AppStateUtils;

/**
 * Asks the main weather app for weather over a Messenger and hands the widget's clicks on.
 */
public class WeatherClientService extends Service {
    public static final String REQUEST_WEATHER_DAT = "com.weather.widget.weatherwidgettransparentservice.REQUEST_WEATHER_DAT";
    public static final String ACTION_UPDATE_WEATHER = "com.weather.widget.weatherwidgettransparent.ACTION_UPDATE_WEATHER";
    public static final String ACTION_WEATHER_SERVICE = "com.brinedor.weather.ipc.WEATHER_SERVICE";
    public static final String MAIN_APP_PACKAGE = "com.brinedor.temperature.weather";
    public static final String INTENT_KEY_DATA = "INTENT_KEY_DATA";
    public static final String INTENT_KEY_CONFIG = "INTENT_KEY_CONFIG";
    public static final int MSG_REQUEST_WEATHER = 1;
    public static final int MSG_WEATHER = 2;

    /**
     * This is set as replyTo on every request so the main app has somewhere to answer; its handler
     * runs on the main thread, so onReply updates App and WeatherDataManager from one thread.
     */
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper(), this::onReply));
    private Messenger mainApp;
    /**
     * Holds the result of bindService, so it stays true while a bind is still pending and repeat
     * requests do not bind a second time.
     */
    private boolean bound;

    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mainApp = new Messenger(service);
            // Sends the request that caused the bind, because onStartCommand had no Messenger to
            // send it with.
            requestWeather();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // After this, bound stays true, so later requests neither send nor rebind until
            // onServiceConnected runs again.
            mainApp = null;
        }
    };

    public static void startWithAction(Context context, String action) {
        context.startService(new Intent(context, WeatherClientService.class).setAction(action));
    }

    public static void stop(Context context) {
        context.stopService(new Intent(context, WeatherClientService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        switch (action) {
            case REQUEST_WEATHER_DAT:
                // With the main app absent there is nothing to bind to, so the request is dropped
                // and the cache is left as it was.
                if (!AppStateUtils.isMainAppInstalled(this)) {
                    break;
                }
                if (mainApp != null) {
                    requestWeather();
                } else if (!bound) {
                    // If bindService fails, bound stays false, so the next request tries the bind
                    // again.
                    bound = bindService(new Intent(ACTION_WEATHER_SERVICE).setPackage(MAIN_APP_PACKAGE), connection, BIND_AUTO_CREATE);
                }
                break;

            case "com.weather.widget.weatherwidgettransparent.CLICK_REFRESH":
            case "com.weather.widget.weatherwidgettransparent.CLICK_SKIN":
                WidgetProvider.sendBroadcastAction(this, action);
                break;

            case "com.weather.widget.weatherwidgettransparent.CLICK_SETTING":
            case "com.weather.widget.weatherwidgettransparent.CLICK_WIDGET":
                new WidgetProvider().openMainApp(this);
                break;
        }
        return START_NOT_STICKY;
    }

    private void requestWeather() {
        Message message = Message.obtain(null, MSG_REQUEST_WEATHER);
        message.replyTo = replyMessenger;
        try {
            // Runs only once mainApp is set. A RemoteException, for example when the main app's
            // process has died, is printed, and the request is lost until the next start.
            mainApp.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /** The main app's answer: the weather is cached and broadcast to the widget. */
    private boolean onReply(Message message) {
        if (message.what != MSG_WEATHER) {
            return false;
        }
        Bundle data = message.getData();
        // The bundle was built in another process, so it needs this app's class loader before the
        // WeatherSetModel can be unparcelled.
        data.setClassLoader(getClassLoader());
        WeatherSetModel model = data.getParcelable(INTENT_KEY_DATA);
        App.getInstance().setWeatherConfig((WeatherConfig) data.getSerializable(INTENT_KEY_CONFIG));
        WeatherDataManager.getInstance(this).setWeatherSetModel(model);
        sendBroadcast(new Intent(ACTION_UPDATE_WEATHER).putExtra(INTENT_KEY_DATA, model));
        return true;
    }

    @Override
    public void onDestroy() {
        if (bound) {
            unbindService(connection);
            bound = false;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
