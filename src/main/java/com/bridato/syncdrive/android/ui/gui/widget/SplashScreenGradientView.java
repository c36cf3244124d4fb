/*
 * Paints its background with a radial gradient from the dark to the light splash colour, sized
 * once from the display height at construction.
 */
package com.bridato.syncdrive.android.ui.gui.widget;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import com.bridato.syncdrive.android.ui.R;

public class SplashScreenGradientView extends View {

    public SplashScreenGradientView(Context context, AttributeSet attrs) {
        super(context, attrs);

        int[] colors = {getResources().getColor(R.color.splash_screen_color_dark),
                getResources().getColor(R.color.splash_screen_color_light)};
        GradientDrawable gradient = new GradientDrawable(
                GradientDrawable.Orientation.TL_BR, colors);
        gradient.setGradientType(GradientDrawable.RADIAL_GRADIENT);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);

        // The radius is 68 percent of the display height, so 1920 pixels gives about 1306. It is
        // not recomputed on rotation or resize.
        gradient.setGradientRadius(metrics.heightPixels * 0.68f);

        setBackgroundDrawable(gradient);
    }

}
