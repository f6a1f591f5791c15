/*
 * Runs the periodic poll. It checks the mobile session off the main thread and, when the session
 * is allowed, reads the notifications page with WebView cookies, then passes the result to
 * NativeNotifications.update on the main thread. The generation captured at the start drops
 * results that arrive after a logout. The running field ties the posted callback to this run.
 */
package ir.veldarel.demo;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.os.Handler;
import android.webkit.CookieManager;

import java.io.IOException;

/** Background worker that reuses the app's WebKit authentication cookies. */
public final class NotificationPollJob extends JobService {
    private JobParameters running;
    @Override public boolean onStartJob(JobParameters params) {
        // Returning false ends the job at once while an internal payment is open or notifications
        // are blocked.
        if (MainActivity.isInternalPaymentOpen() || !NativeNotifications.allowed(this)) return false;
        running = params;
        // This cookie is read now, while the session cookie is read later inside the thread.
        String cookie = CookieManager.getInstance().getCookie(
            NativeNotifications.PAGE);
        int scheduledGeneration = NativeNotifications.generation();
        new Thread(() -> {
            NativeNotifications.Result result;
            try {
                if (MainActivity.isInternalPaymentOpen())
                    throw new IOException();
                MobileSession.State state = MobileSession.read(
                    CookieManager.getInstance().getCookie(
                        MobileSession.PAGE)).state;
                // Any state other than ALLOWED becomes GUEST, which makes update log out.
                // Failures, including a payment opening meanwhile, become UNKNOWN and change
                // nothing.
                result = state == MobileSession.State.ALLOWED
                    ? NativeNotifications.read(cookie)
                    : new NativeNotifications.Result(
                        NativeNotifications.Session.GUEST);
            }
            catch (IOException e) { result = new NativeNotifications.Result(
                NativeNotifications.Session.UNKNOWN); }
            NativeNotifications.Result finalResult = result;
            new Handler(getMainLooper()).post(() -> {
                // onStopJob clears running, so a stopped run neither finishes nor updates, and
                // params from an earlier run also fail this test.
                if (this.running != params) return;
                this.running = null;
                jobFinished(params, false);
                if (MainActivity.isInternalPaymentOpen()) return;
                NativeNotifications.update(this, finalResult,
                    scheduledGeneration);
            });
        }, "veldarel-notices").start();
        // Tells the scheduler that work continues on the thread until jobFinished is called.
        return true;
    }
    @Override public boolean onStopJob(JobParameters params) {
        if (running == params) running = null;
        // A stopped run is not rescheduled for retry.
        return false;
    }
}
