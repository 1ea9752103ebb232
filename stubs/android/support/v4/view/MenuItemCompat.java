// Stand-in for the support library's MenuItemCompat: b() marks a menu item's work as under way, a() ends that.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat {

    public static void b(MenuItem item) {
        item.setEnabled(false);
    }

    public static void a(MenuItem item) {
        item.setEnabled(true);
    }
}
