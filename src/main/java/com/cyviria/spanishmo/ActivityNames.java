/*
 * Turns an index into activity_000_classes into a display title, preferring a string resource
 * named after the class entry and falling back to the entry itself.
 */
package com.cyviria.spanishmo;

import android.content.Context;

public class ActivityNames
{
    /**
     * Gets the title of the activity at the index in activity_000_classes.
     */
    public static String getTitle(Context context, int index)
    {
        String[] classNames = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index < 0 || index >= classNames.length)
        {
            // Out-of-range indexes, negative ones included, give an empty title.
            return "";
        }
        int id = context.getResources().getIdentifier(classNames[index] + "_activity_title", "string", context.getPackageName());
        return id != 0 ? context.getString(id) : classNames[index];
    }
}
