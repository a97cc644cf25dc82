// Stand-in for the ad service: the app's ad calls land here and show no ad.
package com.cyviria.spanishmo;

import android.app.Activity;
import android.widget.LinearLayout;

public class AdManager
{
    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
    }

    public static void onActivityRestart()
    {
    }
}
