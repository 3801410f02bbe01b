/*
 * Reads grid layout settings from resources, so each value follows the device configuration that
 * the resource system picks.
 */
package com.lanvodex;

import android.content.Context;

/**
 * Screen settings for grids, from the app's resources.
 */
public class ScreenUtils {

    /**
     * Whether grids pick their column count from their width.
     */
    public static boolean useAdaptiveColumns(Context context){
        return context.getResources().getBoolean(R.bool.adaptive_columns);
    }

    /**
     * The width in pixels for which a grid's given column count is right.
     */
    public static int getReferenceWidth(Context context){
        // The dimension is already converted to whole pixels for this screen's density.
        return context.getResources().getDimensionPixelSize(R.dimen.grid_reference_width);
    }
}
