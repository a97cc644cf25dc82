// Stand-in for the Android support library's menu item helper (MenuItemCompat), under the shrunk name the app calls
// it by; hands on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class g {

    /** Stops the item's progress: collapses its action view. */
    public static boolean a(MenuItem item) {
        return item.collapseActionView();
    }

    /** Starts the item's progress: expands its action view. */
    public static boolean b(MenuItem item) {
        return item.expandActionView();
    }
}
