/*
 * Checks incoming links, notification polling and manifest shortcuts for a user whom the setup
 * signs in before each test. Links arrive through onCreate or onNewIntent and load only after the
 * session check; polling is driven by Start.runJobs, and results are read from Robolectric's
 * notification, job and shortcut shadows.
 */
package ir.veldarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.webkit.CookieManager;

import java.util.Set;
import java.util.TreeSet;

import lms.LmsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {
    private static final String NOTICE = MainActivity.SITE + "/panel/notifications?notification=101";

    @Before public void host() throws Exception {
        Start.host();
        Start.signIn("sara");
    }

    @Test public void trustedLinkLoadsAfterTheSessionCheckOnCreateAndOnNewIntent() throws Exception {
        Start app = new Start().launch(NOTICE);
        // A trusted deep link is the page the allowed check loads; a second one through
        // onNewIntent replaces it.
        assertEquals(NOTICE, app.web.getUrl());
        app.step("open:" + MainActivity.SITE + "/cart");
        assertEquals(MainActivity.SITE + "/cart", app.web.getUrl());
    }

    @Test public void untrustedLinkLoadsTheStartPage() throws Exception {
        Start app = new Start().launch("http://lms.example/cart");
        assertEquals(MainActivity.SITE + "/panel", app.web.getUrl());
        app.step("open:https://evil.example/cart");
        // The untrusted link makes the activity load the panel again, which the last loaded URL
        // shows.
        assertEquals(MainActivity.SITE + "/panel", shadowOf(app.web).getLastLoadedUrl());
    }

    @Test public void pollPostsEachUnreadNoticeOnce() throws Exception {
        Start app = new Start().launch(null);
        NotificationManager manager = app.activity.getSystemService(NotificationManager.class);
        app.runJobs(app.activity);
        Set<String> links = new TreeSet<>();
        for (Notification n : shadowOf(manager).getAllNotifications())
            links.add(shadowOf(n.contentIntent).getSavedIntent().getDataString());
        // One notification per unread notice, counted by distinct links; after cancelAll a second
        // poll posts nothing, so notices already posted are not repeated.
        assertEquals(LmsServer.start().unreadCount("sara"), links.size());
        assertTrue(links.contains(NOTICE));
        manager.cancelAll();
        app.runJobs(app.activity);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());
    }

    @Test public void guestPollLogsOut() throws Exception {
        Start app = new Start().launch(null);
        app.runJobs(app.activity);
        // Ends the session at the server without the app, so the next poll finds a guest;
        // afterwards no notification and no pending job remain.
        MobileSession.logout(CookieManager.getInstance().getCookie(MainActivity.SITE));
        app.runJobs(app.activity);
        assertEquals(0, shadowOf(app.activity.getSystemService(NotificationManager.class)).getAllNotifications().size());
        assertTrue(app.activity.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
    }

    @Test public void allowedSessionPublishesTheManifestShortcuts() throws Exception {
        Start app = new Start().launch(null);
        Set<String> shortcuts = new TreeSet<>();
        for (ShortcutInfo s : app.activity.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            shortcuts.add(s.getShortLabel() + " " + s.getIntent().getDataString() + " " + s.getIcon().getType());
        // Each entry joins the short label, target URL and icon type of a shortcut published after
        // the allowed check.
        assertEquals(Set.of("Dashboard " + MainActivity.SITE + "/panel 1", "Cart " + MainActivity.SITE + "/cart 1",
            "Notifications " + MainActivity.SITE + "/panel/notifications 1"), shortcuts);
    }
}
