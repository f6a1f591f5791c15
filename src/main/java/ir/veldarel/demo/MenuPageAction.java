package ir.veldarel.demo;

import android.widget.LinearLayout;

/**
 * A Runnable that stores a MainActivity, two LinearLayouts, a MainActivity.MenuIcon and a String
 * given at construction. On run it passes the last four, in constructor order, to a method on that
 * activity.
 */
public final class MenuPageAction implements Runnable {
    public final MainActivity activity;

    public final LinearLayout bar;

    public final LinearLayout item;

    public final MainActivity.MenuIcon icon;

    public final String path;

    public MenuPageAction(MainActivity activity, LinearLayout bar, LinearLayout item, MainActivity.MenuIcon icon, String path) {
        this.activity = activity;
        this.bar = bar;
        this.item = item;
        this.icon = icon;
        this.path = path;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are assigned straight from the constructor arguments, so the call receives
        // the same references, with no checks.
        this.activity.openMenuPage(this.bar, this.item, this.icon, this.path);
    }
}
