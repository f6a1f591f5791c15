/*
 * Fetches the server's mobile session description as JSON and turns it into a guest, allowed or
 * denied state with a role and a login path. It also sends a logout request. Both requests come
 * from connect, which builds an uncached GET with a fixed agent and 6.5 second timeouts, and
 * leaves redirects unfollowed so they surface as status codes. read checks the status, the content
 * type and a size cap before parse validates the field combinations. Unexpected statuses raise
 * HttpFailure with the status and the Location header.
 */
package ir.veldarel.demo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/** Mobile session reader and logout client. */
final class MobileSession {
    static final String PAGE = "https://lms.example/hyper-native/session";
    static final String LOGOUT = "https://lms.example/logout";
    static final String AGENT = "VeldaRelAndroid/0.18";
    static final String DEFAULT_LOGIN = "/login";

    enum State { GUEST, ALLOWED, DENIED }

    final State state;
    final String role;
    /**
     * Either a path that passed the checks in parse or DEFAULT_LOGIN.
     */
    final String login;

    private MobileSession(String login, State state, String role) {
        this.login = login;
        this.state = state;
        this.role = role;
    }

    private static HttpURLConnection connect(String url, String cookie)
            throws IOException {
        HttpURLConnection c =
            (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("GET");
        c.setConnectTimeout(6500);
        c.setReadTimeout(6500);
        // A 302 to a login page therefore arrives as status 302 with its Location, which read
        // reports and logout checks itself.
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("User-Agent", AGENT);
        c.setRequestProperty("Cache-Control", "no-cache, no-store, max-age=0");
        c.setRequestProperty("Pragma", "no-cache");
        // A null or empty cookie sends no Cookie header at all.
        if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    static MobileSession read(String cookie) throws IOException {
        HttpURLConnection c = connect(PAGE, cookie);
        c.setRequestProperty("Accept", "application/json");
        try {
            int status = c.getResponseCode();
            // Any status other than 200, including 204 or a redirect, fails here. The Location
            // value may be null.
            if (status != HttpURLConnection.HTTP_OK) throw new HttpFailure(status, c.getHeaderField("Location"));
            String type = c.getContentType();
            // Only the media type before the first semicolon is compared, so "application/json;
            // charset=utf-8" passes and a missing header fails.
            if (type == null || !type.split(";", 2)[0].trim().equalsIgnoreCase("application/json"))
                throw new IOException("Mobile session did not return JSON");
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[1024];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // The check runs before each write, so a body of exactly 8192 bytes is
                    // accepted and one of 8193 bytes throws.
                    if (out.size() + n > 8192)
                        throw new IOException("Mobile session response too large");
                    out.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever charset the header declared.
                return parse(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { c.disconnect(); }
    }

    /** Parse the session JSON; an unsafe login path falls back to the default. */
    static MobileSession parse(String body) throws IOException {
        try {
            JSONObject o = new JSONObject(body);
            String login = o.optString("login_path", "");
            // A kept path has at most 200 characters in slash-separated segments of letters,
            // digits, underscores or hyphens, and must not start with logout, panel or
            // hyper-native in any case. For example "/auth/sign-in" is kept, while "/Panel/x",
            // "/login?x=1" and "" all become "/login".
            if (login.length() > 200
                || !login.matches("/[A-Za-z0-9_-]+(?:/[A-Za-z0-9_-]+)*")
                || login.matches("(?i)/(?:logout|panel|hyper-native)(?:/.*)?"))
                login = DEFAULT_LOGIN;
            // get throws when "role" is absent, and that surfaces as an IOException, so guests
            // must send the key with a JSON null value.
            Object roleValue = o.get("role");
            // guest and denied require a null role, and allowed requires one of three role
            // strings. Any other state, or a role that does not fit, falls through to the throw
            // below.
            switch (o.getString("state")) {
                case "guest": if (roleValue == JSONObject.NULL) return new MobileSession(login, State.GUEST, null); break;
                case "denied": if (roleValue == JSONObject.NULL) return new MobileSession(login, State.DENIED, null); break;
                case "allowed":
                    if ("user".equals(roleValue) || "teacher".equals(roleValue) || "organization".equals(roleValue))
                        return new MobileSession(login, State.ALLOWED, (String) roleValue);
                    break;
            }
            throw new IOException("Inconsistent mobile session response");
        } catch (JSONException e) { throw new IOException("Invalid mobile session response", e); }
    }

    /**
     * location holds the raw Location header, which may be null or relative.
     */
    static final class HttpFailure extends IOException {
        final int status;
        final String location;
        HttpFailure(int status, String location) {
            super("Unexpected HTTP status: " + status);
            this.status = status;
            this.location = location;
        }
    }

    /** Return the Set-Cookie headers produced by the server's logout action. */
    static List<String> logout(String cookie) throws IOException {
        HttpURLConnection c = connect(LOGOUT, cookie);
        c.setRequestProperty("Accept", "text/html");
        try {
            int status = c.getResponseCode();
            String location = c.getHeaderField("Location");
            boolean redirect =
                status == 301 || status == 302 || status == 303 ||
                status == 307 || status == 308;
            // The five redirect codes count as success only when the resolved target passes
            // MainActivity.trusted.
            if (redirect
                && (location == null
                    || !MainActivity.trusted(new URL(c.getURL(), location).toString())))
                throw new HttpFailure(status, location);
            if (!redirect && (status < 200 || status >= 300))
                throw new HttpFailure(status, location);
            ArrayList<String> cookies = new ArrayList<>();
            // Header index 0 is the status line, so the scan starts at 1 and stops at the first
            // index where both key and value are null.
            for (int i = 1; ; i++) {
                String name = c.getHeaderFieldKey(i);
                String value = c.getHeaderField(i);
                if (name == null && value == null) break;
                // The name is compared ignoring case, and each Set-Cookie header becomes its own
                // entry, in response order.
                if ("Set-Cookie".equalsIgnoreCase(name) && value != null) cookies.add(value);
            }
            return cookies;
        } finally { c.disconnect(); }
    }
}
