/*
 * Checks what a launch shows for each session outcome, how read failures are named and retried,
 * and which URLs count as the site's own. The first two tests run MainActivity through Start
 * against the local LMS server; the last two call MainActivity's static helpers directly, building
 * HttpFailure through the helper at the end.
 */
package ir.veldarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.ConnectException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import lms.LmsServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @Before public void host() throws Exception {
        Start.host();
    }

    @Test public void launchLoadsLoginForGuestPanelForAllowedAndDeniesTheDeniedRole() throws Exception {
        // A guest gets the login page, an allowed user the panel, and a denied user the message
        // with no page loaded, so the URL stays null.
        assertEquals(MainActivity.SITE + "/login", new Start().launch(null).web.getUrl());
        Start.signIn("sara");
        assertEquals(MainActivity.SITE + "/panel", new Start().launch(null).web.getUrl());
        Start.signIn("omid");
        Start denied = new Start().launch(null);
        assertTrue(denied.shows(R.string.auth_role_denied));
        assertEquals(null, denied.web.getUrl());
    }

    @Test public void unreachableSessionShowsItsMessageAndRetryChecksAgain() throws Exception {
        // With the server down the read fails as a network error; after restart the retry
        // re-checks the stored target and, as a guest, lands on the login page.
        LmsServer.stop();
        Start app = new Start().launch(null);
        assertTrue(app.shows(R.string.auth_network_unavailable));
        LmsServer.start();
        app.step("tap:" + app.activity.getString(R.string.auth_retry));
        assertEquals(MainActivity.SITE + "/login", app.web.getUrl());
        assertFalse(app.shows(R.string.auth_network_unavailable));
    }

    @Test public void failureNamesTheCauseOfAFailedSessionRead() {
        assertEquals(R.string.auth_maintenance, failure(503, null));
        assertEquals(R.string.auth_limited, failure(429, null));
        assertEquals(R.string.auth_restricted, failure(403, null));
        assertEquals(R.string.auth_page_unavailable, failure(410, null));
        // Each Location is resolved against MobileSession.PAGE: an http URL fails trusted, the
        // session page's own path is a loop, and the login path is neither.
        assertEquals(R.string.auth_insecure_redirect, failure(302, "http://lms.example/login"));
        assertEquals(R.string.auth_redirect_loop, failure(302, "/hyper-native/session"));
        assertEquals(R.string.auth_session_unavailable, failure(302, "/login"));
        assertEquals(R.string.auth_session_unavailable, failure(500, null));
        assertEquals(R.string.auth_certificate_error, MainActivity.failure(new SSLHandshakeException("untrusted")));
        assertEquals(R.string.auth_network_unavailable, MainActivity.failure(new UnknownHostException("lms.example")));
        // ConnectException is a SocketException, so a refused connection counts as network
        // unavailable; a plain IOException falls through.
        assertEquals(R.string.auth_network_unavailable, MainActivity.failure(new ConnectException("refused")));
        assertEquals(R.string.auth_session_unavailable, MainActivity.failure(new IOException("body too large")));
    }

    @Test public void trustedAcceptsOnlyHttpsOnTheSite() {
        assertTrue(MainActivity.trusted("https://lms.example/panel?x=1"));
        assertTrue(MainActivity.trusted("https://LMS.example/"));
        assertFalse(MainActivity.trusted("http://lms.example/panel"));
        // A host that only begins with the site name, or one naming the site only in its query, is
        // not the site.
        assertFalse(MainActivity.trusted("https://lms.example.evil/panel"));
        assertFalse(MainActivity.trusted("https://evil.example/?lms.example"));
        assertFalse(MainActivity.trusted("academyapp://payment-success"));
        assertFalse(MainActivity.trusted(null));
    }

    private static int failure(int status, String location) {
        return MainActivity.failure(new MobileSession.HttpFailure(status, location));
    }
}
