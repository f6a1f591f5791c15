/*
 * Stand-in for the LMS server at https://lms.example, for tests and the start command only: the
 * real site is not part of this project. It serves the pages and endpoints that the app reads, over
 * HTTPS on port 443 of this machine (stubs/hosts points lms.example here; the key is made by the
 * build), from its own small data of users, notices and orders.
 */
package lms;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Serves a small HTTPS site on the loopback address, port 443, from in-memory accounts, notices
 * and orders, once start has run and until stop. Each request passes from handle to route, which
 * looks up the signed-in account by the sid cookie and turns any RuntimeException into a 500 page.
 * Sign-in, sign-out, the session JSON, the manifest and the icon answer without a session, and
 * every other path redirects to /login when there is none. Checkout keeps one open order per
 * account until that account visits its verify path, and opening a notice marks it read in the
 * shared unread map.
 */
public final class LmsServer {
    /** Name, password and role of each account; the role "denied" may sign in but not use the app. */
    static final String[][] USERS = {
        {"sara", "sara-pass", "user"}, {"reza", "reza-pass", "teacher"},
        {"acme", "acme-pass", "organization"}, {"omid", "omid-pass", "denied"}};
    /** Each account's notices: id to title, and the ids still unread. */
    private final Map<String, Map<String, String>> notices = new HashMap<>();
    private final Map<String, Map<String, Boolean>> unread = new HashMap<>();
    private final Map<String, String> sessions = new ConcurrentHashMap<>();
    private final Map<String, String> orders = new ConcurrentHashMap<>();
    /** Each account's unpaid order, which its checkout shows until it is verified. */
    private final Map<String, String> open = new ConcurrentHashMap<>();
    private final AtomicLong nextOrder = new AtomicLong(7001);
    private final SecureRandom random = new SecureRandom();
    private static LmsServer running;
    private HttpsServer server;

    private LmsServer() {
        notice("sara", "101", "Exam &amp; grades published", true);
        notice("sara", "102", "New lesson: Algebra 2", true);
        notice("sara", "103", "Welcome to the course", false);
        notice("reza", "201", "A student sent a question", true);
    }

    private void notice(String user, String id, String title, boolean isUnread) {
        notices.computeIfAbsent(user, u -> new LinkedHashMap<>()).put(id, title);
        unread.computeIfAbsent(user, u -> new HashMap<>()).put(id, isUnread);
    }

    /** Starts the stand-in once per process, with the key at target/lms.p12. */
    public static synchronized LmsServer start() throws Exception {
        if (running != null) return running;
        KeyStore key = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream("target/lms.p12")) { key.load(in, "changeit".toCharArray()); }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(key, "changeit".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keys.getKeyManagers(), null, null);
        LmsServer lms = new LmsServer();
        lms.server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 443), 16);
        lms.server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        lms.server.createContext("/", lms::handle);
        lms.server.start();
        return running = lms;
    }

    /** Stops the stand-in, so that the site is unreachable. */
    public static synchronized void stop() {
        if (running != null) running.server.stop(0);
        running = null;
    }

    /** The number of unread notices of an account, as its panel shows it. */
    public synchronized int unreadCount(String user) {
        return (int) unread.getOrDefault(user, Map.of()).values().stream().filter(b -> b).count();
    }

    private void handle(HttpExchange x) throws IOException {
        try {
            route(x);
        } catch (RuntimeException e) {
            send(x, 500, "text/html", page("Error", e.toString()));
        }
    }

    private void route(HttpExchange x) throws IOException {
        String path = x.getRequestURI().getPath();
        Map<String, String> query = form(x.getRequestURI().getRawQuery());
        String user = sessions.get(cookie(x));
        String role = user == null ? null : role(user);
        if (path.equals("/login") && x.getRequestMethod().equals("POST")) {
            Map<String, String> f = form(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            String name = f.get("user");
            if (name == null || role(name) == null || !password(name).equals(f.get("password"))) {
                send(x, 401, "text/html", page("Sign in", "<p>Wrong name or password.</p>"));
                return;
            }
            byte[] id = new byte[16];
            random.nextBytes(id);
            String sid = new java.math.BigInteger(1, id).toString(16);
            sessions.put(sid, name);
            x.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; Secure; HttpOnly");
            redirect(x, "/panel");
        } else if (path.equals("/login")) {
            send(x, 200, "text/html", page("Sign in", "<form method=\"post\" action=\"/login\">"
                + "<input name=\"user\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>"
                + "<a href=\"https://accounts.example/signin?next=academyapp://auth-success\">Sign in with Accounts</a>"));
        } else if (path.equals("/hyper-native/session")) {
            String state = user == null ? "guest" : role.equals("denied") ? "denied" : "allowed";
            String shown = state.equals("allowed") ? "\"" + role + "\"" : "null";
            send(x, 200, "application/json; charset=utf-8",
                "{\"state\":\"" + state + "\",\"role\":" + shown + ",\"login_path\":\"/login\"}");
        } else if (path.equals("/logout")) {
            sessions.remove(cookie(x));
            x.getResponseHeaders().add("Set-Cookie", "sid=; Path=/; Max-Age=0; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Secure; HttpOnly");
            redirect(x, "/login");
        } else if (path.equals("/manifest.webmanifest")) {
            send(x, 200, "application/manifest+json", "{\"name\":\"LMS\",\"start_url\":\"/panel\","
                + "\"icons\":[{\"src\":\"/icon.png\",\"sizes\":\"96x96\",\"type\":\"image/png\"}],\"shortcuts\":["
                + "{\"name\":\"Dashboard\",\"url\":\"/dashboard\"},{\"name\":\"Notifications\",\"url\":\"/panel/notifications\"},"
                + "{\"name\":\"Cart\",\"url\":\"/cart\"}]}");
        } else if (path.equals("/icon.png")) {
            send(x, 200, "image/png", Files.readAllBytes(Path.of("stubs/icon.png")));
        } else if (user == null) {
            redirect(x, "/login");
        } else if (path.equals("/panel/notifications")) {
            send(x, 200, "text/html", notifications(user, query.get("notification")));
        } else if (path.equals("/panel") || path.equals("/dashboard")) {
            send(x, 200, "text/html", page("Dashboard of " + user, "<a href=\"/panel/notifications\">Notifications</a> <a href=\"/cart\">Cart</a>"));
        } else if (path.equals("/cart")) {
            send(x, 200, "text/html", page("Cart", "<p>1 course</p><a href=\"/cart/checkout\">Checkout</a>"));
        } else if (path.equals("/cart/checkout")) {
            String order = open.computeIfAbsent(user, u -> String.valueOf(nextOrder.getAndIncrement()));
            orders.put(order, user);
            send(x, 200, "text/html", page("Checkout", "<a href=\"/payments/payment-request?order_id=" + order + "\">Pay order " + order + "</a>"));
        } else if (path.equals("/payments/payment-request") && user.equals(orders.get(query.get("order_id")))) {
            send(x, 200, "text/html", page("Payment", "<a href=\"https://gateway.example/pay?order_id=" + query.get("order_id")
                + "&amp;callback=academyapp://payment-success\">Go to the gateway</a>"));
        } else if (path.startsWith("/payments/verify/") && user.equals(orders.get(path.substring(17)))) {
            open.remove(user, path.substring(17));
            send(x, 200, "text/html", page("Payment verified", "<p>Order " + path.substring(17) + " is paid.</p><a href=\"/panel\">Dashboard</a>"));
        } else {
            send(x, 404, "text/html", page("Not found", "<p>" + path + "</p>"));
        }
    }

    /** The panel page with its notifications dropdown; opening one notice marks it read. */
    private synchronized String notifications(String user, String opened) {
        Map<String, Boolean> flags = unread.getOrDefault(user, new HashMap<>());
        if (opened != null && flags.containsKey(opened)) flags.put(opened, false);
        StringBuilder body = new StringBuilder("<div id=\"panelSidebar\"></div><div class=\"panel-header\">"
            + "<div class=\"language-dropdown__notifications\">");
        int count = unreadCount(user);
        if (count > 0) body.append("<span class=\"panel-header__badge-counter badge-counter\">").append(count).append("</span>");
        notices.getOrDefault(user, Map.of()).forEach((id, title) -> {
            if (flags.get(id)) body.append("<a class=\"language-dropdown__item\" href=\"/panel/notifications?notification=")
                .append(id).append("\"><h5>").append(title).append("</h5></a>");
        });
        if (opened != null) body.append("<p>").append(notices.getOrDefault(user, Map.of()).getOrDefault(opened, "No such notice")).append("</p>");
        return page("Notifications", body.append("</div></div>").toString());
    }

    private static String role(String user) {
        for (String[] u : USERS) if (u[0].equals(user)) return u[2];
        return null;
    }

    private static String password(String user) {
        for (String[] u : USERS) if (u[0].equals(user)) return u[1];
        return null;
    }

    private static String cookie(HttpExchange x) {
        String header = x.getRequestHeaders().getFirst("Cookie");
        if (header != null) for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv[0].equals("sid") && kv.length == 2 && !kv[1].isEmpty()) return kv[1];
        }
        return "";
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> values = new HashMap<>();
        if (raw != null) for (String pair : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return values;
    }

    private static String page(String title, String body) {
        return "<!doctype html><html><head><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
    }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().add("Location", location);
        send(x, 302, "text/html", "");
    }

    private static void send(HttpExchange x, int status, String type, String body) throws IOException {
        send(x, status, type + (type.startsWith("text/") ? "; charset=utf-8" : ""), body.getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange x, int status, String type, byte[] body) throws IOException {
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = x.getResponseBody()) { out.write(body); }
    }
}
