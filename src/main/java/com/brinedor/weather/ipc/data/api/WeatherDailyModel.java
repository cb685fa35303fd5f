/*
 * A Serializable daily forecast: an ordered list of per-day entries, each with a timestamp, a high
 * and a low on both temperature scales, and an icon id. The receiver shows whichever scale it
 * needs.
 */
package com.brinedor.weather.ipc.data.api;

import java.io.Serializable;
import java.util.List;

/**
 * Daily forecast, today first.
 */
public class WeatherDailyModel implements Serializable {
    /**
     * The list is stored as passed, not copied, so the list object itself must be Serializable (an
     * ArrayList, for example) for this model to serialize.
     */
    private final List<WeatherDailyInfo> weathers;

    public WeatherDailyModel(List<WeatherDailyInfo> weathers) {
        this.weathers = weathers;
    }

    public List<WeatherDailyInfo> getWeathers() {
        return weathers;
    }

    public static class WeatherDailyInfo implements Serializable {
        /** Unix seconds. */
        private final long dt;
        /**
         * These are the Celsius high and low; the two Fah fields below hold the same day in
         * Fahrenheit, and a reader picks one pair.
         */
        private final double tempMax;
        private final double tempMin;
        private final double tempMaxFah;
        private final double tempMinFah;
        private final int weatherIconID;

        public WeatherDailyInfo(long dt, double tempMax, double tempMin, double tempMaxFah, double tempMinFah, int weatherIconID) {
            this.dt = dt;
            this.tempMax = tempMax;
            this.tempMin = tempMin;
            this.tempMaxFah = tempMaxFah;
            this.tempMinFah = tempMinFah;
            this.weatherIconID = weatherIconID;
        }

        public long getDt() {
            return dt;
        }

        public double getTempMax() {
            return tempMax;
        }

        public double getTempMin() {
            return tempMin;
        }

        public double getTempMaxFah() {
            return tempMaxFah;
        }

        public double getTempMinFah() {
            return tempMinFah;
        }

        public int getWeatherIconID() {
            return weatherIconID;
        }
    }
}
