/*
 * Reads the current resource configuration and display metrics to say whether the screen counts as
 * a tablet and how wide it is.
 */
package com.lanvelin.ebietgademp3offlinefullalbum;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Screen facts that ColumnGridLayoutManager needs to fit its columns.
 */
public class ScreenUtils {

    /**
     * A tablet is a device whose screen size class is large or extra large.
     */
    public static boolean isTablet(Context context) {
        // The mask keeps only the size-class bits of screenLayout, so the comparison ignores the
        // other layout flags packed into the same int.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    /**
     * Width of the screen in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
