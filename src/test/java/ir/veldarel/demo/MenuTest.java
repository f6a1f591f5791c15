/*
 * Checks the native menu under Robolectric: selecting an entry, the unread badge on the notices
 * entry, and a logout that succeeds or fails while the server is down. Entries are found by their
 * visible text through Start.tap, so renaming a word in MENU changes what these tests look up.
 */
package ir.veldarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import lms.LmsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MenuTest {
    @Before public void host() throws Exception {
        Start.host();
    }

    @Test public void menuItemOpensItsPageAndIsSelected() throws Exception {
        Start.signIn("sara");
        Start app = new Start().launch(null);
        app.step("tap:Cart");
        assertEquals(MainActivity.SITE + "/cart", app.web.getUrl());
        assertTrue(icon(app, "Cart").isSelected());
        assertFalse(icon(app, "Panel").isSelected());
    }

    @Test public void notificationsItemShowsTheUnreadCount() throws Exception {
        Start.signIn("reza");
        // A user with unread notices gets the count in brackets; a user with none gets the bare
        // word.
        assertEquals("Notices (" + LmsServer.start().unreadCount("reza") + ")", icon(new Start().launch(null), "Notices").getText());
        Start.signIn("acme");
        assertEquals("Notices", icon(new Start().launch(null), "Notices").getText());
    }

    @Test public void logoutEndsTheSessionAndShowsTheLoginPage() throws Exception {
        Start.signIn("sara");
        Start app = new Start().launch(null);
        String cookie = CookieManager.getInstance().getCookie(MainActivity.SITE);
        app.step("tap:Logout");
        // The old cookie now reads as a guest, and the menu is gone, so no Logout entry is found.
        assertEquals(MobileSession.State.GUEST, MobileSession.read(cookie).state);
        assertEquals(MainActivity.SITE + "/login", app.web.getUrl());
        assertNull(icon(app, "Logout"));
    }

    @Test public void unconfirmedLogoutStaysSignedInAndCanBeTriedAgain() throws Exception {
        Start.signIn("sara");
        Start app = new Start().launch(null);
        LmsServer.stop();
        // With the server stopped the logout fails: the message shows, the cookie stays and the
        // entry takes taps again.
        app.step("tap:Logout");
        assertTrue(app.shows(R.string.auth_logout_unconfirmed));
        assertNotNull(CookieManager.getInstance().getCookie(MainActivity.SITE));
        LmsServer.start();
        app.step("tap:Logout");
        assertEquals(MainActivity.SITE + "/login", app.web.getUrl());
    }

    private static MainActivity.MenuIcon icon(Start app, String word) {
        return (MainActivity.MenuIcon) Start.tap(app.activity.getWindow().getDecorView(), word);
    }
}
