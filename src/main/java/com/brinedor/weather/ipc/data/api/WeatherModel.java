/*
 * A Serializable snapshot of the current weather: place, description, icon id and the temperature
 * on both scales, all fixed at construction.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;

/**
 * Current weather as the main weather app hands it over.
 */
public class WeatherModel implements Serializable {
    private final String city;
    private final String weatherDesc;
    private final int weatherIconID;
    /**
     * This is the Celsius reading and currentTempFah is the Fahrenheit one; both are sent so
     * either unit can be shown.
     */
    private final double currentTemp;
    private final double currentTempFah;

    public WeatherModel(String city, String weatherDesc, int weatherIconID, double currentTemp, double currentTempFah) {
        this.city = city;
        this.weatherDesc = weatherDesc;
        this.weatherIconID = weatherIconID;
        this.currentTemp = currentTemp;
        this.currentTempFah = currentTempFah;
    }

    public String getCity() {
        return city;
    }

    public String getWeatherDesc() {
        return weatherDesc;
    }

    public int getWeatherIconID() {
        return weatherIconID;
    }

    public double getCurrentTemp() {
        return currentTemp;
    }

    public double getCurrentTempFah() {
        return currentTempFah;
    }
}
