/*
 * Keeps the launcher's dynamic shortcuts in step with the web app manifest. refresh throttles
 * calls and starts a background thread that runs publish, which downloads the manifest, turns each
 * usable shortcuts entry into a ShortcutInfo that opens MainActivity, and replaces the dynamic
 * shortcut set. Shortcut and icon URLs pass through resolved, and every download goes through
 * fetch with a byte cap. icon picks and downscales images, and publish falls back to the
 * manifest's top-level icons and then the app's launcher icon.
 */
package ir.veldarel.demo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** Mirrors the PWA manifest's shortcuts into Android's dynamic shortcut slots. */
final class PwaShortcuts {
    private static final int MAX_MANIFEST_BYTES = 128 * 1024;
    private static final int MAX_ICON_BYTES = 512 * 1024;
    private static final int MAX_ICON_DIMENSION = 1024;
    private static final int ICON_DIMENSION = 192;
    private static final int TIMEOUT_MILLIS = 8000;
    private static final long MINIMUM_INTERVAL_MILLIS = 30_000L;

    private final Context context;
    private final URL manifest;
    /**
     * Starts one full interval in the past so the first refresh always passes the throttle, since
     * elapsedRealtime is never negative.
     */
    private long lastAttempt = -MINIMUM_INTERVAL_MILLIS;

    PwaShortcuts(Context context, String manifest) {
        this.context = context.getApplicationContext();
        try {
            this.manifest = new URL(manifest);
        } catch (MalformedURLException e) {
            // A malformed manifest URL fails construction at once, not later on the worker thread.
            throw new IllegalArgumentException(e);
        }
    }

    void refresh() {
        long now = SystemClock.elapsedRealtime();
        // Throttle attempts, including failed ones, to at most one per interval.
        if (now - lastAttempt < MINIMUM_INTERVAL_MILLIS) return;
        lastAttempt = now;
        // Each call that passes the throttle starts a new thread, so network and decoding work
        // never run on the caller's thread.
        new Thread(this::publish, "pwa-shortcuts").start();
    }

    private void publish() {
        ShortcutManager manager = context.getSystemService(ShortcutManager.class);
        // Skips the whole refresh while the system rate limit is active, leaving the existing
        // shortcuts as they are.
        if (manager == null || manager.isRateLimitingActive()) return;

        try {
            JSONObject body = new JSONObject(new String(fetch(manifest, MAX_MANIFEST_BYTES), StandardCharsets.UTF_8));
            JSONArray entries = body.optJSONArray("shortcuts");
            ArrayList<ShortcutInfo> shortcuts = new ArrayList<>();
            // The loop stops once this many shortcuts are built, so later manifest entries are
            // dropped.
            int limit = manager.getMaxShortcutCountPerActivity();

            Icon fallbackIcon = null;
            for (int i = 0; entries != null && i < entries.length() && shortcuts.size() < limit; i++) {
                JSONObject entry = entries.optJSONObject(i);
                if (entry == null) continue;

                String label = entry.optString("name").trim();
                URL target = resolved(entry.optString("url"));
                if (label.isEmpty() || target == null) continue;

                Uri launchUri = Uri.parse(target.toString());
                // A target whose path is exactly /dashboard opens at /panel instead, keeping
                // scheme, host and query.
                if ("/dashboard".equals(launchUri.getPath()))
                    launchUri = launchUri.buildUpon().path("/panel").build();

                Icon icon = icon(entry.optJSONArray("icons"));
                if (icon == null) {
                    // The fallback is computed at most once per publish and shared by every entry
                    // without a usable icon of its own.
                    if (fallbackIcon == null) {
                        fallbackIcon = icon(body.optJSONArray("icons"));
                        if (fallbackIcon == null)
                            fallbackIcon = Icon.createWithResource(context, context.getApplicationInfo().icon);
                    }
                    icon = fallbackIcon;
                }

                // Open the resolved page in MainActivity.
                Intent launch = new Intent(Intent.ACTION_VIEW, launchUri, context, MainActivity.class);
                launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

                // The id uses the manifest index i, so skipped entries leave gaps in ids, while
                // rank counts only published shortcuts, starting at 0.
                ShortcutInfo.Builder builder = new ShortcutInfo.Builder(context, "pwa-slot:" + i)
                        .setShortLabel(label)
                        .setLongLabel(label)
                        .setIcon(icon)
                        .setIntent(launch)
                        .setRank(shortcuts.size());
                shortcuts.add(builder.build());
            }
            // Replaces all dynamic shortcuts, so a manifest with no usable entries clears them; an
            // exception before this line leaves the previous set untouched.
            manager.setDynamicShortcuts(shortcuts);
        } catch (Exception e) {
            Log.w("VeldaRel", "Could not refresh PWA shortcuts", e);
        }
    }

    private Icon icon(JSONArray icons) {
        URL best = null;
        int score = -1;
        for (int i = 0; icons != null && i < icons.length(); i++) {
            JSONObject entry = icons.optJSONObject(i);
            // Only icons whose purpose includes "any" are considered.
            if (entry == null || !entry.optString("purpose", "any").contains("any")) continue;
            URL candidate = resolved(entry.optString("src"));
            if (candidate == null) continue;
            // For "512x512" the first piece is "512"; with no sizes the empty string fails to
            // parse and size stays 1.
            String[] sizes = entry.optString("sizes", "").split("[x ]", 2);
            int size = 1;
            try {
                if (sizes.length > 0) size = Integer.parseInt(sizes[0]);
            } catch (NumberFormatException ignored) {
            }
            // Scores by closeness to 192: size 192 scores 1000, 512 scores 680, and an unparsed
            // size of 1 scores 809; ties keep the earlier icon.
            int candidateScore = 1000 - Math.abs(size - ICON_DIMENSION);
            if (candidateScore > score) {
                score = candidateScore;
                best = candidate;
            }
        }
        if (best == null) return null;

        try {
            byte[] image = fetch(best, MAX_ICON_BYTES);
            BitmapFactory.Options bounds = new BitmapFactory.Options();
            bounds.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
            // The bounds-only pass rejects images that did not decode or exceed 1024 pixels on a
            // side, before any pixels are allocated.
            if (bounds.outWidth < 1 || bounds.outHeight < 1
                    || bounds.outWidth > MAX_ICON_DIMENSION || bounds.outHeight > MAX_ICON_DIMENSION) return null;

            bounds.inJustDecodeBounds = false;
            Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length, bounds);
            if (bitmap == null) return null;
            if (Math.max(bitmap.getWidth(), bitmap.getHeight()) > ICON_DIMENSION) {
                // Shrinks the longer side to 192 and keeps the aspect ratio: 512x384 gives ratio
                // 0.375 and a 192x144 bitmap.
                float ratio = ICON_DIMENSION / (float) Math.max(bitmap.getWidth(), bitmap.getHeight());
                bitmap = Bitmap.createScaledBitmap(bitmap,
                        Math.max(1, Math.round(bitmap.getWidth() * ratio)),
                        Math.max(1, Math.round(bitmap.getHeight() * ratio)),
                        true);
            }
            return Icon.createWithBitmap(bitmap);
        } catch (IOException ignored) {
            return null;
        }
    }

    private URL resolved(String value) {
        if (value.isEmpty()) return null;
        try {
            // Relative values resolve against the manifest URL, so "/course" takes the manifest's
            // scheme and host; the result is kept only if MainActivity.trusted accepts its string
            // form.
            URL resolved = new URL(manifest, value);
            return MainActivity.trusted(resolved.toString()) ? resolved : null;
        } catch (MalformedURLException e) {
            return null;
        }
    }

    private byte[] fetch(URL url, int limit) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        try {
            // Redirects are not followed, so any 3xx response fails the status check below.
            connection.setInstanceFollowRedirects(false);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("Unexpected HTTP status");
            try (InputStream input = connection.getInputStream();
                 ByteArrayOutputStream output = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    // Throws as soon as the running total would pass the limit, so an oversized
                    // body is never fully buffered.
                    if (output.size() + read > limit) throw new IOException("Response is too large");
                    output.write(buffer, 0, read);
                }
                return output.toByteArray();
            }
        } finally {
            connection.disconnect();
        }
    }
}
