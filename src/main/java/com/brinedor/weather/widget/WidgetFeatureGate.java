package com.brinedor.weather.widget;

/**
 * Switches the widget's refresh work on or off through the bool resource widget_feature_enabled.
 */
public class WidgetFeatureGate {
    public static boolean isEnabled() {
        return App.getInstance().getResources().getBoolean(R.bool.widget_feature_enabled);
    }
}
