package com.ixlerel.dev28802.app918679;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

/**
 * Reads colours and themes from theme attributes, and the screen width columns are fitted to.
 */
public class ThemeUtils {

    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttrColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return (value.resourceId != 0) ? context.getResources().getColor(value.resourceId, context.getTheme()) : value.data;
    }

    public static Context createThemedContext(Context context, int theme) {
        return new ContextThemeWrapper(context, theme);
    }

    /**
     * The colour the theme gives controls (colorControlNormal).
     */
    public static int getControlColor(Context context) {
        return getAttrColor(context, R.attr.colorControlNormal);
    }

    /**
     * The colour with the alpha of the theme's secondary text colour.
     */
    public static int getSecondaryColor(Context context, int color) {
        int secondary = context.obtainStyledAttributes(new int[]{android.R.attr.textColorSecondary}).getColor(0, color);
        return (color & 0x00FFFFFF) | (Color.alpha(secondary) << 24);
    }

    /**
     * Columns are fitted when the screen reports its smallest width.
     */
    public static boolean shouldAdaptColumns(Context context) {
        return context.getResources().getConfiguration().smallestScreenWidthDp != Configuration.SMALLEST_SCREEN_WIDTH_DP_UNDEFINED;
    }

    /**
     * The smallest screen width in pixels: the width the default span count is meant for.
     */
    public static int getReferenceWidth(Context context) {
        return Math.round(context.getResources().getConfiguration().smallestScreenWidthDp
                * context.getResources().getDisplayMetrics().density);
    }
}
