package ir.veldarel.demo;

import android.widget.LinearLayout;

/**
 * A Runnable that stores a MainActivity, a Runnable array, two LinearLayouts, a
 * MainActivity.MenuIcon, a String and another Runnable. On run it passes every value except the
 * activity, in constructor order, to a method on that activity. The array is held by reference, so
 * writes to its slots after construction are seen when run executes.
 */
public final /* synthetic */ class MainActivity$$ExternalSyntheticLambda30 implements Runnable {
    public final /* synthetic */ MainActivity f$0;

    public final /* synthetic */ Runnable[] f$1;

    public final /* synthetic */ LinearLayout f$2;

    public final /* synthetic */ LinearLayout f$3;

    public final /* synthetic */ MainActivity.MenuIcon f$4;

    public final /* synthetic */ String f$5;

    public final /* synthetic */ Runnable f$6;

    public /* synthetic */ MainActivity$$ExternalSyntheticLambda30(MainActivity mainActivity, Runnable[] runnableArr, LinearLayout linearLayout, LinearLayout linearLayout2, MainActivity.MenuIcon menuIcon, String str, Runnable runnable) {
        this.f$0 = mainActivity;
        this.f$1 = runnableArr;
        this.f$2 = linearLayout;
        this.f$3 = linearLayout2;
        this.f$4 = menuIcon;
        this.f$5 = str;
        this.f$6 = runnable;
    }

    @Override // java.lang.Runnable
    public final void run() {
        this.f$0._lambda$43$ir_veldarel_demo_MainActivity(this.f$1, this.f$2, this.f$3, this.f$4, this.f$5, this.f$6);
    }
}
