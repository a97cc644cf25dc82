/*
 * Resolves theme attributes to resource ids or colours and returns 0 when an attribute cannot be
 * resolved. obtainThemeAttributes goes with the two colour getters: each getter recycles the
 * array, so only one getter can use a given array.
 */
package com.cyviria.spanishmo;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public class ThemeUtils
{
    public static int getAttributeResourceId(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static int getAttributeColor(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attr, value, true) ? value.data : 0;
    }

    /**
     * Gets the title text colour and the control colour of a theme, in that order.
     */
    public static TypedArray obtainThemeAttributes(Context context, int theme)
    {
        return context.obtainStyledAttributes(theme, new int[] {android.R.attr.textColorPrimary, android.R.attr.colorControlNormal});
    }

    public static int getTitleTextColor(TypedArray attributes)
    {
        // Index 0 is textColorPrimary, following the order in obtainThemeAttributes; when the
        // theme has no colour there, the result is -1, which is opaque white as ARGB.
        int color = attributes.getColor(0, -1);
        attributes.recycle();
        return color;
    }

    public static int getIndicatorColor(TypedArray attributes, int defaultColor)
    {
        int color = attributes.getColor(1, defaultColor);
        attributes.recycle();
        return color;
    }
}
