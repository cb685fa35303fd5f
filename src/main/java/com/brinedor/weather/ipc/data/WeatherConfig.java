package com.brinedor.weather.ipc.data;

import java.io.Serializable;

/**
 * The main weather app's settings that the widget follows.
 */
public class WeatherConfig implements Serializable {
    /** 0 = Celsius, anything else = Fahrenheit. */
    private final int temperatureUnit;

    public WeatherConfig(int temperatureUnit) {
        this.temperatureUnit = temperatureUnit;
    }

    public int getTemperatureUnit() {
        return temperatureUnit;
    }
}
