package com.ralvevia.gearpack.utils;

import android.app.Activity;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class gpDeviceUtils {

    /**
     * The full size of the display in pixels, including the parts the system bars cover.
     */
    public static Point getRealSize(Activity activity)
    {
        Point size = new Point();
        // Unlike getSize, getRealSize includes the areas the system bars take.
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        return size;
    }

    /**
     * The logical density of the display (1.0 at 160 dpi).
     */
    public static float getScreenDensity(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // For example, a 480 dpi display gives 3.0.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.density;
    }
}
