package com.lanterex.live_test;

import android.app.Activity;
import android.util.DisplayMetrics;
import android.view.Display;

public class NavigationBarUtil {

    /**
     * Stores the gap between the real and the usable display height in
     * IdentityConfig.navBarHeight; true when there is one.
     */
    public static boolean hasNavigationBar(Activity activity) {
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics real = new DisplayMetrics();
        display.getRealMetrics(real);
        DisplayMetrics usable = new DisplayMetrics();
        display.getMetrics(usable);
        IdentityConfig.navBarHeight = real.heightPixels - usable.heightPixels;
        return IdentityConfig.navBarHeight > 0;
    }
}
