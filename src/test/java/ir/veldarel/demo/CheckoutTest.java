/*
 * Runs the checkout and social sign-in paths end to end under Robolectric, with Start launching
 * MainActivity, clicking page links, leaving and returning, and reading the screen. Each test
 * first starts the local LMS server and grants notifications through Start.host; the application
 * shadow records each activity the app starts, which is how an opened browser is seen.
 */
package ir.veldarel.demo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {
    /**
     * getNextStartedActivity removes the intent it returns, so each launch is seen once.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());

    @Before public void host() throws Exception {
        Start.host();
    }

    /** Signs sara in and goes from the cart to the payment page of her order. */
    private static Start payment() throws Exception {
        Start.signIn("sara");
        Start shell = new Start().launch(MainActivity.SITE + "/cart");
        shell.step("click:Checkout");
        shell.step("click:Pay");
        return shell;
    }

    @Test public void gatewayOpensInTheBrowserAndTheReturnLinkLoadsTheVerifyPage() throws Exception {
        Start shell = payment();
        String order = Uri.parse(shell.web.getUrl()).getQueryParameter("order_id");
        shell.step("click:Go to the gateway");
        Intent browser = app.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("gateway.example", browser.getData().getHost());
        assertTrue(MainActivity.isInternalPaymentOpen());
        // Stops the activity as the browser takes over; the return link then arrives through
        // onNewIntent and Start restarts the activity.
        shell.step("leave");
        shell.step("open:academyapp://payment-success");
        assertEquals(MainActivity.SITE + "/payments/verify/" + order, shell.web.getUrl());
    }

    @Test public void gatewayWithoutABrowserShowsItsMessage() throws Exception {
        Start shell = payment();
        // With activity checking on, Robolectric throws ActivityNotFoundException for an intent
        // nothing resolves, so browse returns false.
        app.checkActivities(true);
        shell.step("click:Go to the gateway");
        assertTrue(shell.shows(R.string.payment_browser_unavailable));
        assertNull(app.getNextStartedActivity());
    }

    @Test public void gatewayThatAllowsGatewayRefusesStaysClosed() throws Exception {
        Start shell = payment();
        String page = shell.web.getUrl();
        // A gateway link on another port is refused by allowsGateway and dropped, so no browser
        // starts and the page stays.
        shell.step("click:https://gateway.example:8443/pay");
        assertNull(app.getNextStartedActivity());
        assertEquals(page, shell.web.getUrl());
    }

    @Test public void returnWithABadOrderIdShowsStatusUnavailable() throws Exception {
        Start.signIn("sara");
        // The stored id 0123 is not accepted by ReturnLink.orderId, so the return shows the
        // message and loads nothing.
        Start shell = new Start().launch(MainActivity.SITE + "/payments/payment-request?order_id=0123");
        shell.step("open:academyapp://payment-success");
        assertTrue(shell.shows(R.string.payment_status_unavailable));
        assertEquals(MainActivity.SITE + "/payments/payment-request?order_id=0123", shell.web.getUrl());
    }

    @Test public void backSkipsThePaymentPages() throws Exception {
        Start shell = payment();
        shell.step("back");
        assertTrue(shell.activity.isFinishing());
        Start.signIn("sara");
        Start cart = new Start().launch(MainActivity.SITE + "/cart");
        cart.step("click:Checkout");
        cart.step("back");
        assertEquals(MainActivity.SITE + "/cart", cart.web.getUrl());
        assertFalse(cart.activity.isFinishing());
    }

    @Test public void comingBackWithoutTheReturnLinkOffersToContinue() throws Exception {
        Start shell = payment();
        shell.step("click:Go to the gateway");
        shell.step("leave");
        // Coming back without the return link triggers onRestart's continue prompt; tapping it
        // hides the prompt and reopens the payment phase.
        shell.step("return");
        assertTrue(shell.shows(R.string.payment_continue));
        shell.step("tap:" + shell.activity.getString(R.string.payment_continue));
        assertFalse(shell.shows(R.string.payment_continue));
        assertTrue(MainActivity.isInternalPaymentOpen());
    }

    @Test public void socialSignInOpensTheBrowserAndAReturnWithoutSessionSaysSo() throws Exception {
        Start shell = new Start().launch(null);
        // A guest is on the login page, so the sign-in link opens the dialog whose button starts
        // the browser; the auth return then finds no session and shows its message over the login
        // page.
        shell.step("click:Sign in with Accounts");
        shell.step("tap:" + shell.activity.getString(R.string.auth_social_browser));
        assertEquals("accounts.example", app.getNextStartedActivity().getData().getHost());
        shell.step("open:academyapp://auth-success");
        assertTrue(shell.shows(R.string.auth_social_session_missing));
        assertEquals(MainActivity.SITE + "/login", shell.web.getUrl());
    }
}
