package com.brinedor.weather.widget.util;

import com.brinedor.weather.widget.App;
import com.brinedor.weather.widget.R;

public class TextColorUtils {
    /** The colour of the widget's texts. */
    public static int getTextColor() {
        return App.getInstance().getResources().getColor(R.color.widget_text);
    }
}
