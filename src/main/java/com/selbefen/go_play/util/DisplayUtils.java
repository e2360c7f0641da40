/*
 * Converts density-independent pixels to pixels using the screen density.
 */
package com.selbefen.go_play.util;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.WindowManager;

public class DisplayUtils {

    /**
     * Read on the first dpToPx call and reused after that; 0 means it has not been read yet.
     */
    private static float density;

    public static int dpToPx(Context context, int dp) {
        if (density == 0.0f) {
            WindowManager windowManager = (WindowManager) context.getSystemService(
                    Context.WINDOW_SERVICE);
            DisplayMetrics dm = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(dm);
            density = dm.density;
        }
        // Truncates: 10 dp at density 1.5 gives 15, and 3 dp gives 4.
        return (int) (dp * density);
    }
    
    public static int dpToPxRounded(Context context, float dp) {
        // Reads density on every call and rounds half up: 3 dp at 1.5 gives 4.5 + 0.5, so 5.
        float density = context.getResources().getDisplayMetrics().density;
        return (int) ((dp * density) + 0.5f);
    }
}
