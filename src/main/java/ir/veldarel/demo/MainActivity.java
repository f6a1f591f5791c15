/*
 * The app's one screen, built in code: a message line and its button, a WebView for
 * https://lms.example and the native menu below it. Each launch, return link and retry reads the
 * mobile session off the main thread before a page is loaded. The WebViewClient keeps the
 * in-app checkout's phase, hands gateway and social sign-in links to the browser and blocks other
 * sites.
 */
package ir.veldarel.demo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLException;

/** WebView shell with native session checks, menu, notifications and checkout. */
public class MainActivity extends Activity {
    /**
     * The page URLs here are all built from SITE, but trusted compares the host against its own
     * literal, so both must name the same host for menu pages, checks and the verify page to count
     * as the site's own.
     */
    static final String SITE = "https://lms.example";
    /**
     * Handed to PwaShortcuts in onCreate; the shortcuts are refreshed only after a session check
     * ends allowed.
     */
    static final String MANIFEST = SITE + "/manifest.webmanifest";
    /** The native menu's words and pages; the last one logs out. */
    private static final String[][] MENU = {
        {"Panel", "/panel"}, {"Notices", "/panel/notifications"}, {"Cart", "/cart"}, {"Logout", "/logout"}};
    /** The activity on screen, for isInternalPaymentOpen. */
    private static volatile MainActivity current;

    /**
     * Checkout phase shared by the lifecycle callbacks, the WebViewClient, check and the static
     * isInternalPaymentOpen; while it suppresses session checks, check only records its target.
     */
    private final InternalPayment payment = new InternalPayment();
    private WebView web;
    private TextView message;
    private Button action;
    private LinearLayout bar;
    /**
     * Built in onCreate before open, so it exists when an allowed session result calls refresh on
     * it.
     */
    private PwaShortcuts shortcuts;
    /** The page that an allowed session check loads. */
    private String target = SITE + "/panel";
    /**
     * Login page path from the last session result, or MobileSession.DEFAULT_LOGIN before the
     * first; a guest is sent there, and the WebViewClient offers the social sign-in dialog only
     * for links followed while the page's path equals it.
     */
    private String loginPath = MobileSession.DEFAULT_LOGIN;
    /** The order_id of the last payment page, checked by ReturnLink.orderId on return. */
    private String orderId;
    /** Set by academyapp://auth-success until the next session check ends. */
    private boolean social;

    /**
     * Needs the https scheme and the site host, compared without case: an http URL on the site, or
     * a host that merely begins with the site's name, gives false, and an unparsable or null URL
     * raises MalformedURLException here and also gives false.
     */
    static boolean trusted(String url) {
        try {
            URL u = new URL(url);
            return "https".equals(u.getProtocol()) && "lms.example".equalsIgnoreCase(u.getHost());
        } catch (MalformedURLException e) {
            return false;
        }
    }

    /**
     * Reads the volatile field once into a local, so an onDestroy that clears it between the null
     * test and the call cannot cause a NullPointerException; with no activity registered the
     * answer is false.
     */
    static boolean isInternalPaymentOpen() {
        MainActivity activity = current;
        return activity != null && activity.payment.shouldSuppressSessionCheck();
    }

    @Override protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Registered first so isInternalPaymentOpen sees this activity's payment state from
        // creation on.
        current = this;
        message = new TextView(this);
        action = new Button(this);
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.getSettings().setDomStorageEnabled(true);
        web.setWebViewClient(new Client());
        bar = new LinearLayout(this);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(message);
        root.addView(action);
        // Height 0 with weight 1 lets the WebView take all the height that the message, button and
        // menu bar leave.
        root.addView(web, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(bar);
        // Hides the empty message and button until a result calls for them.
        show(0, 0, null);
        setContentView(root);
        shortcuts = new PwaShortcuts(this, MANIFEST);
        // Needs the views and shortcuts above; the session result it starts comes back later
        // through runOnUiThread.
        open(getIntent());
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Stored so later getIntent calls see the link that reopened the activity, which is then
        // handled as a launch intent is.
        setIntent(intent);
        open(intent);
    }

    @Override protected void onPause() {
        super.onPause();
        // Each pause is reported to the payment state, which onRestart then asks whether the
        // checkout can be resumed.
        payment.pauseAfterNavigation();
    }

    @Override protected void onRestart() {
        super.onRestart();
        // Back from the gateway without its return link: offer to go on with the payment.
        if (payment.canResume()) show(0, R.string.payment_continue, v -> {
            // Clears the prompt, re-enters the payment phase and reloads the page that was
            // showing, so the checkout page runs again.
            show(0, 0, null);
            payment.start();
            web.loadUrl(web.getUrl());
        });
    }

    @Override protected void onDestroy() {
        // Cleared only if it still points here, so an older instance destroyed after a newer one
        // was created leaves the newer registration in place.
        if (current == this) current = null;
        super.onDestroy();
    }

    @Override public void onBackPressed() {
        WebBackForwardList history = web.copyBackForwardList();
        int previous = history.getCurrentIndex() - 1;
        // Web history is walked back only when the previous page's path is one InternalPayment
        // accepts as a back target; on the first entry, or from any other page, back goes to the
        // activity instead. CheckoutTest checks both: from checkout back returns to the cart, from
        // the payment page the activity finishes.
        if (previous >= 0 && InternalPayment.isBackTarget(
                Uri.parse(history.getItemAtIndex(previous).getUrl()).getPath())) web.goBack();
        else super.onBackPressed();
    }

    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        // Schedules whatever the request code or result, as checked also does right after asking.
        NativeNotifications.schedule(this);
    }

    private void open(Intent intent) {
        String data = intent.getDataString();
        ReturnLink.Type type = ReturnLink.parse(data);
        if (type == ReturnLink.Type.PAYMENT) {
            // The id comes from the one the WebViewClient stored, not from the link; it is cleared
            // and the phase ended before any load, so a later return cannot reuse it. A payment
            // return never starts a session check.
            String id = ReturnLink.orderId(orderId);
            orderId = null;
            payment.end();
            if (id == null) show(R.string.payment_status_unavailable, 0, null);
            else web.loadUrl(SITE + "/payments/verify/" + id);
            return;
        }
        // The flag lasts until checked reads it; the auth return link itself is never loaded, only
        // the panel is checked.
        social = type == ReturnLink.Type.AUTH;
        // Only a VIEW intent whose data is a trusted site URL keeps its own page; the launcher
        // intent, an auth return or any other link falls back to the panel, so an http link to the
        // cart checks the panel.
        check(!social && Intent.ACTION_VIEW.equals(intent.getAction()) && trusted(data) ? data : SITE + "/panel");
    }

    private void check(String page) {
        // Stored even when the check is skipped, so the retry button re-checks the page last asked
        // for.
        target = page;
        if (payment.shouldSuppressSessionCheck()) return;
        // The cookie is read on the main thread before the worker starts; the worker only does the
        // network read.
        String cookie = CookieManager.getInstance().getCookie(MobileSession.PAGE);
        new Thread(() -> {
            // Holds either the MobileSession or the IOException, so one callback on the main
            // thread handles both outcomes.
            Object result;
            try {
                result = MobileSession.read(cookie);
            } catch (IOException e) {
                result = e;
            }
            // A final copy, since result is assigned twice and a lambda may capture only an
            // effectively final local.
            Object done = result;
            runOnUiThread(() -> checked(done));
        }, "veldarel-session").start();
    }

    private void checked(Object result) {
        // Clears any earlier message or retry button before the new outcome is shown.
        show(0, 0, null);
        if (result instanceof IOException) {
            show(failure((IOException) result), R.string.auth_retry, v -> check(target));
            return;
        }
        MobileSession session = (MobileSession) result;
        loginPath = session.login;
        // Read and cleared at once, so only the first result after an auth return can report a
        // missing social session.
        boolean afterSocial = social;
        social = false;
        // Any state but ALLOWED clears the menu; the last branch below builds it again.
        if (session.state != MobileSession.State.ALLOWED) bar.removeAllViews();
        if (session.state == MobileSession.State.DENIED) {
            // No page is loaded, so on a fresh launch the WebView's URL stays null, as LaunchTest
            // checks.
            show(R.string.auth_role_denied, 0, null);
        } else if (session.state == MobileSession.State.GUEST) {
            web.loadUrl(SITE + session.login);
            if (afterSocial) show(R.string.auth_social_session_missing, 0, null);
        } else {
            // Every state other than DENIED and GUEST ends here: the requested page loads, the
            // menu is built, notification permission is asked on API 33 and up when not yet
            // granted, polling is scheduled without waiting for the answer, and shortcuts are
            // refreshed.
            web.loadUrl(target);
            menu();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !NativeNotifications.allowed(this))
                requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
            NativeNotifications.schedule(this);
            shortcuts.refresh();
        }
    }

    /** The auth_* message for a failed session read. */
    static int failure(IOException e) {
        // HTTP failures are sorted by status first: 503 gives maintenance, 429 limited, 401 or 403
        // restricted, 404 or 410 page unavailable, and any status not matched below ends at
        // session unavailable.
        if (e instanceof MobileSession.HttpFailure) {
            MobileSession.HttpFailure f = (MobileSession.HttpFailure) e;
            if (f.status == 503) return R.string.auth_maintenance;
            if (f.status == 429) return R.string.auth_limited;
            if (f.status == 401 || f.status == 403) return R.string.auth_restricted;
            if (f.status == 404 || f.status == 410) return R.string.auth_page_unavailable;
            // A Location is resolved against PAGE: an absolute http URL on the site fails trusted
            // and gives insecure redirect, a relative one with PAGE's own path gives redirect
            // loop, and the login path gives session unavailable, as does a 3xx without Location
            // or one that cannot be parsed.
            if (f.status >= 300 && f.status < 400 && f.location != null) {
                try {
                    URL to = new URL(new URL(MobileSession.PAGE), f.location);
                    if (!trusted(to.toString())) return R.string.auth_insecure_redirect;
                    if (to.getPath().equals(new URL(MobileSession.PAGE).getPath())) return R.string.auth_redirect_loop;
                } catch (MalformedURLException ignored) {
                }
            }
            return R.string.auth_session_unavailable;
        }
        // SSLException covers handshake failures, and ConnectException is a SocketException, so a
        // refused connection counts as network unavailable; SocketTimeoutException is listed apart
        // because it is not a SocketException.
        if (e instanceof SSLException) return R.string.auth_certificate_error;
        if (e instanceof UnknownHostException || e instanceof SocketException || e instanceof SocketTimeoutException)
            return R.string.auth_network_unavailable;
        return R.string.auth_session_unavailable;
    }

    /** Shows a message (0: none) and a button (0: none) above the page. */
    private void show(int text, int button, View.OnClickListener click) {
        // A zero text hides the line without clearing its old text.
        message.setVisibility(text == 0 ? View.GONE : View.VISIBLE);
        if (text != 0) message.setText(text);
        action.setVisibility(button == 0 ? View.GONE : View.VISIBLE);
        if (button != 0) action.setText(button);
        // Set even when the button is hidden, so passing null leaves the hidden button with no
        // earlier action.
        action.setOnClickListener(click);
    }

    private boolean browse(Uri uri) {
        try {
            // Returns false when no app handles the link; the gateway path turns that into a
            // message, the sign-in dialog ignores it.
            startActivity(new Intent(Intent.ACTION_VIEW, uri).addCategory(Intent.CATEGORY_BROWSABLE));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    private void menu() {
        // Old items are removed first, so repeated allowed checks do not stack a second row.
        bar.removeAllViews();
        // One slot shared with the logout action, so a failed logout can reattach its own click
        // handler; the assignment below fills it before any click can happen.
        Runnable[] logout = new Runnable[1];
        for (String[] entry : MENU) {
            LinearLayout item = new LinearLayout(this);
            MenuIcon icon = new MenuIcon(this, entry[0]);
            item.addView(icon);
            // Width 0 with weight 1 splits the bar equally among the entries.
            bar.addView(item, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            Runnable run = !entry[1].equals("/logout")
                ? new MenuPageAction(this, bar, item, icon, entry[1])
                : (logout[0] = new MenuLogoutAction(
                    this, logout, bar, item, icon, entry[1], () -> check(SITE + "/panel")));
            item.setOnClickListener(v -> run.run());
            if (entry[1].equals("/panel/notifications")) badge(icon);
        }
    }

    /** Reads the unread count off the main thread and shows it on the icon. */
    private void badge(MenuIcon icon) {
        // On an IOException the count stays null and the icon keeps its bare word.
        String cookie = CookieManager.getInstance().getCookie(NativeNotifications.PAGE);
        new Thread(() -> {
            String count = null;
            try {
                count = NativeNotifications.read(cookie).unreadCount;
            } catch (IOException ignored) {
            }
            String unread = count;
            runOnUiThread(() -> icon.badge(unread));
        }, "veldarel-badge").start();
    }

    /** Opens a menu item's page and marks it as the selected item of the bar. */
    void openMenuPage(LinearLayout bar, LinearLayout item, MenuIcon icon, String path) {
        // Deselects every other entry by casting each bar child's first child to MenuIcon, which
        // holds only for rows built by menu(); tapping the selected entry keeps it selected.
        for (int i = 0; i < bar.getChildCount(); i++)
            if (bar.getChildAt(i) != item) ((MenuIcon) ((LinearLayout) bar.getChildAt(i)).getChildAt(0)).select(false);
        icon.select(true);
        web.loadUrl(SITE + path);
    }

    /**
     * Logs out off the main thread. While it runs the item takes no clicks; on success the cookies
     * are stored, the menu goes and next checks the session, on failure the item gets its runnable
     * back from its slot.
     */
    void logoutFromMenu(Runnable[] self, LinearLayout bar, LinearLayout item,
            MenuIcon icon, String path, Runnable next) {
        // Dropping the listener stops a second tap from starting a parallel logout.
        item.setOnClickListener(null);
        icon.select(true);
        String cookie = CookieManager.getInstance().getCookie(SITE + path);
        new Thread(() -> {
            List<String> cookies;
            try {
                cookies = MobileSession.logout(cookie);
            } catch (IOException e) {
                // null marks failure, so an empty list still counts as a confirmed logout.
                cookies = null;
            }
            List<String> done = cookies;
            runOnUiThread(() -> {
                if (done == null) {
                    icon.select(false);
                    // self[0] is this same logout action, so the entry can be tapped again to
                    // retry.
                    item.setOnClickListener(v -> self[0].run());
                    show(R.string.auth_logout_unconfirmed, 0, null);
                    return;
                }
                // The returned cookie strings are stored for SITE before next runs, so the session
                // check after logout sends them.
                for (String value : done) CookieManager.getInstance().setCookie(SITE, value);
                NativeNotifications.logout(this);
                bar.removeAllViews();
                next.run();
            });
        }, "veldarel-logout").start();
    }

    /** A menu entry: a solid circle above its word, blue when selected, with the unread count. */
    static final class MenuIcon extends TextView {
        /**
         * The bare label, kept so badge can rebuild the text without an old count.
         */
        final String word;

        MenuIcon(Context context, String word) {
            super(context);
            this.word = word;
            setText(word);
            setGravity(Gravity.CENTER);
            select(false);
        }

        void select(boolean selected) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setSize(48, 48);
            shape.setColor(selected ? 0xFF1E6FD9 : 0xFF9AA0A6);
            setCompoundDrawablesWithIntrinsicBounds(null, shape, null, null);
            setTextColor(selected ? 0xFF1E6FD9 : 0xFF3C4043);
            // Keeps isSelected in step with the colours; openMenuPage and the tests read it.
            setSelected(selected);
        }

        void badge(String count) {
            // null or "0" gives the bare word; a count of 3 on Notices gives "Notices (3)".
            setText(count == null || count.equals("0") ? word : word + " (" + count + ")");
        }
    }

    private final class Client extends WebViewClient {
        @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            Uri uri = request.getUrl();
            // Returning false lets the WebView load a trusted link itself; for every other link
            // true stops the load.
            if (trusted(uri.toString())) return false;
            if (payment.allowsGateway(uri.getScheme(), uri.getHost(), uri.getUserInfo(), uri.getPort())) {
                // The phase is told the checkout left only when a browser really started;
                // otherwise a message shows and the checkout stays in the app.
                if (browse(uri)) payment.leave();
                else show(R.string.payment_browser_unavailable, 0, null);
            } else if (view.getUrl() != null && loginPath.equals(Uri.parse(view.getUrl()).getPath())) {
                // Links followed from the login page, such as social sign-in, reach the browser
                // only after the user confirms in the dialog.
                new AlertDialog.Builder(MainActivity.this)
                    .setTitle(R.string.auth_social_title)
                    .setMessage(R.string.auth_social_description)
                    .setPositiveButton(R.string.auth_social_browser, (dialog, which) -> browse(uri))
                    .show();
            }
            // Other sites never open inside the app.
            return true;
        }

        @Override public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // Pages off the site do not change the payment phase.
            if (!trusted(url)) return;
            Uri uri = Uri.parse(url);
            if (InternalPayment.isPaymentPath(uri.getPath())) {
                payment.start();
                // A payment page without order_id keeps the id stored before; any other site page
                // ends the phase but leaves the id for the return link.
                if (uri.getQueryParameter("order_id") != null) orderId = uri.getQueryParameter("order_id");
            } else {
                payment.end();
            }
        }
    }
}
