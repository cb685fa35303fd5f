/*
 * The start: a home screen with one weather widget, served by the main weather app's stand-in.
 * Prints what the widget shows and draws it to target/widget.png. Run with
 * mvn -q test -Dtest=HomeScreenRun (surefire's default run leaves it out).
 */
package com.brinedor.weather.widget.stubs;

import android.appwidget.AppWidgetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.brinedor.weather.widget.R;
import com.brinedor.weather.widget.receiver.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;

import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HomeScreenRun {
    @Test
    public void run() throws Exception {
        long today = System.currentTimeMillis() / 1000;
        MainWeatherApp mainApp = new MainWeatherApp("Lisbon", "Few clouds", 2, 21.7, 0);
        for (int day = 0; day < 5; day++) {
            mainApp.day(today + day * 86400L, 23 - day, 14 - day, 2 + day * 3);
        }
        mainApp.install();
        HomeScreen home = Shadow.extract(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()));
        View widget = home.getViewFor(home.createWidget(WidgetProvider.class, R.layout.weather_widget));
        home.runSystem();

        System.out.println(text(widget, R.id.city) + ": " + text(widget, R.id.weather_des) + ", " + text(widget, R.id.max_min));
        ViewGroup days = widget.findViewById(R.id.linearLayout);
        for (int i = 0; i < days.getChildCount(); i++) {
            System.out.println("  " + text(days.getChildAt(i), R.id.item_week) + " " + text(days.getChildAt(i), R.id.item_temp));
        }

        Bitmap bitmap = Bitmap.createBitmap(360, 300, Bitmap.Config.ARGB_8888);
        widget.measure(View.MeasureSpec.makeMeasureSpec(360, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        widget.layout(0, 0, 360, 300);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(0xFF3A6EA5);
        widget.draw(canvas);
        try (FileOutputStream out = new FileOutputStream("target/widget.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("widget drawn to target/widget.png");
    }

    private static CharSequence text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText();
    }
}
