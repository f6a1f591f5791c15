package ir.veldarel.demo;

import android.widget.LinearLayout;

/**
 * A Runnable that stores a MainActivity, two LinearLayouts, a MainActivity.MenuIcon and a String
 * given at construction. On run it passes the last four, in constructor order, to a method on that
 * activity.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda29 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public final /* synthetic */ LinearLayout f$1;

    public final /* synthetic */ LinearLayout f$2;

    public final /* synthetic */ MainActivity.MenuIcon f$3;

    public final /* synthetic */ String f$4;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda29(MainActivity mainActivity, LinearLayout linearLayout, LinearLayout linearLayout2, MainActivity.MenuIcon menuIcon, String str) {
        this.f$0 = mainActivity;
        this.f$1 = linearLayout;
        this.f$2 = linearLayout2;
        this.f$3 = menuIcon;
        this.f$4 = str;
    }

    @Override // java.lang.Runnable
    public final void run() {
        // The fields are assigned straight from the constructor arguments, so the call receives
        // the same references, with no checks.
        this.f$0._lambda$42$ir_veldarel_demo_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4);
    }
}
