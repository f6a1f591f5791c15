package ir.veldarel.demo;

import android.widget.LinearLayout;

/**
 * A Runnable that stores a MainActivity, a Runnable array, two LinearLayouts, a
 * MainActivity.MenuIcon, a String and another Runnable. On run it passes every value except the
 * activity, in constructor order, to a method on that activity. The array is held by reference, so
 * writes to its slots after construction are seen when run executes.
 */
public final class MenuLogoutAction implements Runnable {
    public final MainActivity activity;

    public final Runnable[] self;

    public final LinearLayout bar;

    public final LinearLayout item;

    public final MainActivity.MenuIcon icon;

    public final String path;

    public final Runnable next;

    public MenuLogoutAction(MainActivity activity, Runnable[] self, LinearLayout bar, LinearLayout item, MainActivity.MenuIcon icon, String path, Runnable next) {
        this.activity = activity;
        this.self = self;
        this.bar = bar;
        this.item = item;
        this.icon = icon;
        this.path = path;
        this.next = next;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.activity.logoutFromMenu(this.self, this.bar, this.item, this.icon, this.path, this.next);
    }
}
