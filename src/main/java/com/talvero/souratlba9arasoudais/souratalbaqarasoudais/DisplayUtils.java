package com.talvero.souratlba9arasoudais.souratalbaqarasoudais;

import android.content.Context;

/**
 * Screen measures that ColumnGridLayoutManager bases its column count on.
 */
public final class DisplayUtils {

    private DisplayUtils() {
    }

    /**
     * The screen's width in pixels.
     */
    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    /**
     * True on a large screen, one whose smallest width is 600dp or more.
     */
    public static boolean shouldAdjustColumns(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
    }
}
