/*
 * Keeps one process-wide WeatherSetModel in memory: WeatherClientService stores each reply here,
 * and readers get null until a reply arrives.
 */
package com.brinedor.weather;

import android.content.Context;

import com.brinedor.weather.ipc.data.WeatherSetModel;

/**
 * Keeps the last weather received from the main weather app in memory.
 */
public class WeatherDataManager {
    private static WeatherDataManager instance;

    private WeatherSetModel weatherSetModel;

    /**
     * Synchronized so that two threads making the first call at once cannot create two instances.
     */
    public static synchronized WeatherDataManager getInstance(Context context) {
        if (instance == null) {
            instance = new WeatherDataManager();
        }
        return instance;
    }

    public WeatherSetModel getWeatherSetModel() {
        return weatherSetModel;
    }

    public void setWeatherSetModel(WeatherSetModel weatherSetModel) {
        this.weatherSetModel = weatherSetModel;
    }
}
