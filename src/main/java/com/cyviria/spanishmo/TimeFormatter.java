/*
 * Formats milliseconds as m:ss, or as h:mm:ss from one hour up, dropping leftover milliseconds:
 * 3725000 gives 1:02:05 and 65000 gives 1:05.
 */
package com.cyviria.spanishmo;

import java.util.Locale;

public class TimeFormatter
{
    public static String format(int milliseconds)
    {
        int seconds = milliseconds / 1000;
        if (seconds >= 3600)
        {
            return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
