/*
 * Renders the home-screen weather widget and reacts to broadcasts that change it. Weather data
 * arrives as a WeatherSetModel, either in an ACTION_UPDATE_WEATHER broadcast or from
 * WeatherDataManager's cache during onUpdate. updateWidget then resets the layout, fills in
 * current conditions and up to four forecast rows, and merges it all into every instance through
 * partiallyUpdateAppWidget. The settings button and body click depend on whether the main app is
 * installed, and install or remove broadcasts switch them later. Enabling, updating and disabling
 * the widget start or stop the alarm in PeriodicRefreshReceiver.
 */
package com.brinedor.weather.widget.receiver;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.view.View;
import android.widget.RemoteViews;

import com.brinedor.weather.WeatherDataManager;
import com.brinedor.weather.ipc.data.WeatherConfig;
import com.brinedor.weather.ipc.data.WeatherSetModel;
import com.brinedor.weather.ipc.data.api.WeatherDailyModel;
import com.brinedor.weather.ipc.data.api.WeatherModel;
import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.util.EventLogger;
import com.brinedor.weather.widget.util.BitmapUtils;
import com.brinedor.weather.widget.util.AppStateUtils;
import com.brinedor.weather.widget.util.TextColorUtils;
import com.brinedor.weather.widget.util.PrefsUtils;
import com.brinedor.weather.widget.util.WeekFormatUtils;
import com.brinedor.weather.widget.service.WeatherClientService;

import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class WidgetProvider extends AppWidgetProvider {
    /**
     * Holds the background path that applySavedBackground last read from preferences; only that
     * method uses it.
     */
    private String backgroundPath;
    /**
     * updateWidget sets this once a model with a WeatherModel arrives. While it is false, onUpdate
     * draws the cached model itself.
     */
    private boolean updated = false;
    /**
     * 发送广播
     * @param context   上下文
     */
    public static void sendBroadcastAction(Context context, String actionBroadcast) {
        // Sends an implicit broadcast that carries only the action, with no extras or target
        // component. Any exception is printed and swallowed, so callers in other receivers carry
        // on.
        try {
            context.sendBroadcast(new Intent(actionBroadcast));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive passes the standard widget broadcasts to the onUpdate, onEnabled,
        // onDeleted and onDisabled callbacks. The switch below handles this app's own actions, and
        // any other action has no further effect.
        super.onReceive(context, intent);

        String action = intent.getAction();
        switch (action) {
            case "com.weather.widget.weatherwidgettransparent.ACTION_UPDATE_WEATHER":
                // updateWidget returns without change when this extra is missing or holds no
                // WeatherModel.
                WeatherSetModel model = intent.getParcelableExtra("INTENT_KEY_DATA");
                updateWidget(context, -1, model);
                break;

            case "com.weather.widget.weatherwidgettransparent.CLICK_SKIN":
                applySavedBackground(context);
                break;

            case "com.weather.widget.weatherwidgettransparent.CLICK_REFRESH":
                EventLogger.logEvent("点击刷新按钮");
                refreshWithProgress(context);
                break;

            case "com.weather.widget.weatherwidgettransparent.REMOVE_MAINAPP":
                EventLogger.logEvent("移除主天气app");
                // With the main app gone, the settings button shows the logo, and both the button
                // and the widget body send CLICK_WIDGET to WeatherClientService.
                showLogoSettingsButton(context);
                bindWidgetClick(context);
                break;
            case "com.weather.widget.weatherwidgettransparent.INSTALLED_MAINAPP":
                // Once the app is installed, the button shows the settings icon and sends
                // CLICK_SETTING, while the body keeps sending CLICK_WIDGET.
                showSettingsButton(context);
                bindSettingsClick(context);
        }
    }

    private void applySavedBackground(Context context) {
        // A null or empty saved path leaves the current background untouched.
        backgroundPath = PrefsUtils.getString(context, "KEY_LASTEST_WIDGET_BACKGROUND", null);
        if (backgroundPath != null && !backgroundPath.equals("")){
            RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
            remoteViews.setImageViewBitmap(R.id.widget_background, BitmapUtils.scaleBitmap(BitmapUtils.decodeBitmap(backgroundPath), 2));
            ComponentName componentName = new ComponentName(context, WidgetProvider.class);
            // A partial update merges the background into what every instance of this provider
            // shows, where updateAppWidget would replace it all.
            partiallyUpdateAppWidget(context, componentName, remoteViews);
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // After super, every update broadcast requests fresh data at once and restarts the
        // 30-minute alarm.
        super.onUpdate(context, appWidgetManager, appWidgetIds);
        /** 启动定时刷新任务*/
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        if (!updated) {
            // The cache is read only while nothing has rendered through this object, and it is
            // drawn with update type 0. A null cache leaves the widget as it is until data
            // arrives.
            WeatherSetModel model = WeatherDataManager.getInstance(context).getWeatherSetModel();
            if (model != null) {
                updateWidget(context, 0, model);
            }
        }
    }

    @Override
    public void onEnabled(Context context) {
        // This runs when the first instance is added. onUpdate schedules as well, so the alarm is
        // simply replaced.
        super.onEnabled(context);
        EventLogger.logEvent("添加桌面小部件");
        /** 添加小部件，启动定时任务*/
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onDisabled(Context context) {
        // This runs after the last instance is removed, and it stops the service as well as
        // cancelling the alarm.
        EventLogger.logEvent("移除桌面小部件");
        /** 移除桌面小部件，停止定时任务*/
        WeatherClientService.stop(context);
        PeriodicRefreshReceiver.cancelPeriodicRefresh(context);
        super.onDisabled(context);
    }

    /**
     * 手动刷新
     */
    private void refreshWithProgress(Context context) {
        // The spinner appears through the partial update at the end, and the Timer below swaps it
        // back later.
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        final ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        remoteViews.setViewVisibility(R.id.iv_refresh, View.INVISIBLE);
        remoteViews.setViewVisibility(R.id.progress, View.VISIBLE);
        /** 手动刷新时同时更新天气*/
        PeriodicRefreshReceiver.schedulePeriodicRefresh(context);
        // The Timer restores the refresh icon 5 * 1000 = 5,000 ms later on its own thread, whether
        // or not new data has arrived by then.
        Timer timer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
                ComponentName componentName = new ComponentName(context, WidgetProvider.class);
                remoteViews.setViewVisibility(R.id.iv_refresh, View.VISIBLE);
                remoteViews.setViewVisibility(R.id.progress, View.GONE);
                partiallyUpdateAppWidget(context, componentName, remoteViews);
                // Cancelling the Timer from its only task ends its background thread once run
                // returns.
                timer.cancel();
            }
        };
        timer.schedule(task, 5 * PeriodicRefreshReceiver.ONE_SECOND_MS);
        partiallyUpdateAppWidget(context, componentName, remoteViews);
    }

    /**
     * 更新桌面小部件
     *
     * @param context    context
     * @param updateType 更新类型
     */
    public void updateWidget(Context context, int updateType, WeatherSetModel weatherSetModel) {
        if (weatherSetModel == null) {
            return;
        }

        WeatherModel weatherModel = weatherSetModel.getWeatherModel();
        if (weatherModel == null) {
            return;
        }
        // This flag is set before the config check, so a null config still counts as updated and
        // keeps onUpdate from redrawing the cache.
        updated = true;
        WeatherConfig config = App.getInstance().getWeatherConfig();
        if (config == null) {
            return;
        }

        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // A full update of the bare layout drops what earlier updates merged in; the updates below,
        // this method's own last, merge into it.
        AppWidgetManager.getInstance(context).updateAppWidget(componentName, remoteViews);
        // These settings go onto the instance that was already sent in full above, and they reach
        // the widget only through the partial update at the end.
        remoteViews.setViewVisibility(R.id.icon_weather, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.relativeLayout, View.VISIBLE);
        remoteViews.setViewVisibility(R.id.loading_error, View.GONE);
        remoteViews.setTextViewText(R.id.city, weatherModel.getCity());
        remoteViews.setTextViewText(R.id.weather_des, weatherModel.getWeatherDesc());

        // applySavedBackground pushes its own partial update with the background right away,
        // separately from this remoteViews.
        applySavedBackground(context);

        Resources resources = context.getResources();
        // Resolves the text size, in pixels, for the temperature bitmap.
        int textSizePx = resources.getDimensionPixelSize(R.dimen.widget_sp);

        //设置图标
        remoteViews.setImageViewResource(R.id.icon_weather, getWeatherIconRes(weatherModel.getWeatherIconID()));

        //设置温度
        if (config.getTemperatureUnit() == 0) {
            // Unit 0 selects the getCurrentTemp value and any other unit the Fahrenheit value. The
            // text is drawn as a bitmap, and the (int) cast truncates toward zero, so 21.8 shows
            // as 21° and -3.6 as -3°.
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTemp()), TextColorUtils.getTextColor(), textSizePx, -1));
        } else {
            remoteViews.setImageViewBitmap(R.id.temp, BitmapUtils.createTextBitmap(context, String.format(Locale.ENGLISH, "%d°", (int) weatherModel.getCurrentTempFah()), TextColorUtils.getTextColor(), textSizePx, -1));
        }
        //设置事件处理
        bindClickActions(context, remoteViews);
        WeatherDailyModel weatherDailyModel = weatherSetModel.getDailyModel();
        // A missing daily model or list leaves max_min and the forecast rows as the freshly reset
        // layout defines them.
        if (weatherDailyModel != null && weatherDailyModel.getWeathers() != null) {
            //限制5天
            List<WeatherDailyModel.WeatherDailyInfo> weatherList;
            // At most five days are used. Seven entries give subList(0, 5), a view of days 0 to 4,
            // while three entries are used as they are.
            if (weatherDailyModel.getWeathers().size() > 5) {
                weatherList = weatherDailyModel.getWeathers().subList(0, 5);
            } else {
                weatherList = weatherDailyModel.getWeathers();
            }
            // Clearing first keeps only this call's rows in the container.
            remoteViews.removeAllViews(R.id.linearLayout);
            //添加各异item
            for (int i = 0; i < weatherList.size(); i++) {
                WeatherDailyModel.WeatherDailyInfo info = weatherList.get(i);
                // Day 0 fills max_min on the main layout, and days 1 to 4 each become an item row,
                // so five days give four rows. Highs and lows of 24.9 and 12.1 format as
                // "24°/12°".
                if (i == 0) {
                    if (config.getTemperatureUnit() == 0) {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        remoteViews.setTextViewText(R.id.max_min, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                } else {
                    RemoteViews itemLayout = new RemoteViews(context.getPackageName(), R.layout.item);
                    if (config.getTemperatureUnit() == 0) {
                        itemLayout.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMax(), (int) info.getTempMin()));
                    } else {
                        itemLayout.setTextViewText(R.id.item_temp, String.format(Locale.ENGLISH, "%d°/%d°", (int) info.getTempMaxFah(), (int) info.getTempMinFah()));
                    }
                    itemLayout.setTextViewText(R.id.item_week, WeekFormatUtils.formatWeek(info.getDt()));
                    itemLayout.setImageViewResource(R.id.item_weather, getWeatherIconRes(info.getWeatherIconID()));
                    remoteViews.addView(R.id.linearLayout, itemLayout);
                }
            }
        }

        // This one merged update applies the texts, icons, temperature bitmap, skin and refresh
        // clicks, and forecast rows to every instance.
        partiallyUpdateAppWidget(context, componentName, remoteViews);
    }

    public int getWeatherIconRes(int iconId) {
        // Ids of 0, below 0 or above 19 keep the clear icon. Several ids share one icon: 11 to 14
        // and 19 all give rain.
        int res = R.mipmap.clear;

        switch (iconId) {
            case 1:
                res = R.mipmap.nt_clear;
                break;
            case 2:
                res = R.mipmap.fewclouds;
                break;
            case 3:
                res = R.mipmap.nt_fewclouds;
                break;
            case 4:
                res = R.mipmap.scatteredclouds;
                break;
            case 5:
                res = R.mipmap.nt_scatteredclouds;
                break;
            case 6:
                res = R.mipmap.brokenclouds;
                break;
            case 7:
                res = R.mipmap.brokenclouds;
                break;
            case 8:
                res = R.mipmap.fog;
                break;
            case 9:
                res = R.mipmap.fog;
                break;
            case 10:
                res = R.mipmap.hazy;
                break;
            case 11:
                res = R.mipmap.rain;
                break;
            case 12:
                res = R.mipmap.rain;
                break;
            case 13:
                res = R.mipmap.rain;
                break;
            case 14:
                res = R.mipmap.rain;
                break;
            case 15:
                res = R.mipmap.snow;
                break;
            case 16:
                res = R.mipmap.tstorms;
                break;
            case 17:
                res = R.mipmap.snow;
                break;
            case 18:
                res = R.mipmap.snow;
                break;
            case 19:
                res = R.mipmap.rain;
                break;
        }
        return res;
    }

    /**
     * 启动主天气app
     *
     * @param context
     */
    public void openMainApp(Context context) {
        // FLAG_ACTIVITY_NEW_TASK is required because this context is not an Activity. A null
        // launch intent or a failed start ends in the catch.
        try {
            PackageManager manager = context.getPackageManager();
            Intent intent = manager.getLaunchIntentForPackage("com.brinedor.temperature.weather");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 显示logo设置按钮
     *
     * @param context
     */
    public void showLogoSettingsButton(Context context) {
        // Builds a fresh layout holding only the icon and click change, so the partial update
        // leaves the rest of the widget as it is.
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.weather_logo);
        try {
            // Other PendingIntents to WeatherClientService here also use request code 0, but their
            // differing actions keep them distinct. FLAG_UPDATE_CURRENT reuses an equal
            // PendingIntent and replaces its extras.
            remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.weatherwidgettransparent.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdateAppWidget(context, componentName, remoteViews);
    }

    /**
     * 显示设置按钮
     *
     * @param context
     */
    public void showSettingsButton(Context context) {
        //更新相关
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        remoteViews.setImageViewResource(R.id.iv_setting, R.mipmap.icon_settings);
        // CLICK_SETTING on the same view replaces the CLICK_WIDGET binding set by
        // showLogoSettingsButton.
        remoteViews.setOnClickPendingIntent(R.id.iv_setting, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.weatherwidgettransparent.CLICK_SETTING"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdateAppWidget(context, componentName, remoteViews);
    }

    /**
     * 绑定天气项点击事件，
     *
     * @param context
     */
    public void bindWidgetClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        try {
            // This binds the whole relativeLayout body, not the settings button, to CLICK_WIDGET.
            remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                    new Intent(context, WeatherClientService.class)
                            .setAction("com.weather.widget.weatherwidgettransparent.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        } catch (Exception e) {
            e.printStackTrace();
        }
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdateAppWidget(context, componentName, remoteViews);
    }

    /**
     * 绑定天气项点击事件
     *
     * @param context
     */
    public void bindSettingsClick(Context context) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.weather_widget);
        // It sends the same CLICK_WIDGET action as bindWidgetClick, so the body click target is
        // the same whether or not the main app is installed.
        remoteViews.setOnClickPendingIntent(R.id.relativeLayout, PendingIntent.getService(context, 0,
                new Intent(context, WeatherClientService.class)
                        .setAction("com.weather.widget.weatherwidgettransparent.CLICK_WIDGET"), PendingIntent.FLAG_UPDATE_CURRENT));
        ComponentName componentName = new ComponentName(context, WidgetProvider.class);
        partiallyUpdateAppWidget(context, componentName, remoteViews);
    }

    /**
     * Merges remoteViews into what every instance of this provider shows.
     */
    private static void partiallyUpdateAppWidget(Context context, ComponentName componentName, RemoteViews remoteViews) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // With no placed instances, the id array is empty and nothing is updated.
        appWidgetManager.partiallyUpdateAppWidget(appWidgetManager.getAppWidgetIds(componentName), remoteViews);
    }

    private void bindClickActions(Context context, RemoteViews remoteViews) {
        //显示logo设置按钮
        if (!AppStateUtils.isMainAppInstalled(context)) {
            showLogoSettingsButton(context);
        } else {
            showSettingsButton(context);
        }

        if (!AppStateUtils.isMainAppInstalled(context)) {
            bindWidgetClick(context);
        } else {
            bindSettingsClick(context);
        }
        //设置skin点击
        Intent skinIntent = new Intent(context, WeatherClientService.class);
        skinIntent.setAction("com.weather.widget.weatherwidgettransparent.CLICK_SKIN");
        // These clicks go to WeatherClientService, not to this provider. onReceive's CLICK_SKIN
        // and CLICK_REFRESH cases serve broadcasts with those actions, such as the one
        // ScreenListenerReceiver sends.
        PendingIntent skinPendingIntent = PendingIntent.getService(context, 0, skinIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_skin, skinPendingIntent);

        //设置更新点击
        Intent refreshIntent = new Intent(context, WeatherClientService.class);
        refreshIntent.setAction("com.weather.widget.weatherwidgettransparent.CLICK_REFRESH");
        PendingIntent refreshPendingIntent = PendingIntent.getService(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh, refreshPendingIntent);
    }
}
