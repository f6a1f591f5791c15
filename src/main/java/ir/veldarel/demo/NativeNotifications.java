/*
 * Scrapes the notifications page for notification ids and titles, posts one Android notification
 * per id not seen before, and schedules periodic polling as a job. read fetches the page without
 * following redirects and caps it at 4 MiB. parse extracts entries only when panel markup is
 * present. update posts notices and records sent ids in shared preferences. logout bumps a counter
 * that update compares against, so a poll begun before a logout cannot post afterwards.
 * generation, update and logout synchronize on the class.
 */
package ir.veldarel.demo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Read-only notification page reader and Android notifier. */
final class NativeNotifications {
    static final String PAGE = "https://lms.example/panel/notifications";
    private static final String CHANNEL = "veldarel_notices";
    /**
     * Serves as both the job id and the numeric notification id, so notices differ only by their
     * string tag.
     */
    private static final int JOB = 304;
    /**
     * Counts logouts. It is read and changed only under the class lock.
     */
    private static int generation;
    /**
     * Matches an anchor whose href, in either quote type and optionally absolute, points to the
     * notifications page with a numeric parameter. The \1 backreference makes the closing quote
     * match the opening one. Group 2 is the id and group 3 is the anchor's inner HTML.
     */
    private static final Pattern ENTRY = Pattern.compile(
        "<a\\b[^>]*?href\\s*=\\s*([\"'])(?:https://lms\\.example)?"
            + "/panel/notifications\\?notification=(\\d+)\\1[^>]*>(.*?)</a\\s*>",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    /**
     * Finding the sidebar id or the panel-header class is the sign that the page is the signed-in
     * panel.
     */
    private static final Pattern PANEL = Pattern.compile(
        "<[^>]+(?:id=[\"']panelSidebar[\"']|class=[\"'][^\"']*\\bpanel-header\\b)");
    private static final Pattern TITLE = Pattern.compile(
        "<h[1-6]\\b[^>]*>(.*?)</h[1-6]>",
        Pattern.DOTALL | Pattern.CASE_INSENSITIVE);
    private static final Pattern UNREAD_BADGE = Pattern.compile(
        "<span\\s+class=[\"']panel-header__badge-counter\\s+badge-counter[\"']\\s*>\\s*([0-9]+)\\s*</span>",
        Pattern.CASE_INSENSITIVE);

    enum Session { SIGNED, GUEST, UNKNOWN }

    /**
     * notices maps id to title in first-seen order. unreadCount stays null when neither the badge
     * nor the fallback marker appears.
     */
    static final class Result {
        final Session session;
        final Map<String, String> notices = new LinkedHashMap<>();
        String unreadCount;
        Result(Session session) { this.session = session; }
    }

    static Result read(String cookie) throws IOException {
        HttpURLConnection c =
            (HttpURLConnection) new URL(PAGE).openConnection();
        c.setConnectTimeout(8000);
        c.setReadTimeout(8000);
        c.setInstanceFollowRedirects(false);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache, no-store");
        c.setRequestProperty("User-Agent", MobileSession.AGENT);
        c.setRequestProperty("Accept", "text/html");
        if (cookie != null && !cookie.isEmpty()) c.setRequestProperty("Cookie", cookie);
        try {
            // Any status other than 200, including a redirect, yields UNKNOWN rather than an
            // exception. Connection errors still throw.
            if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return new Result(Session.UNKNOWN);
            try (InputStream in = c.getInputStream();
                 ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) {
                    // 4 << 20 is 4 MiB. A larger page is reported as UNKNOWN instead of throwing.
                    if (out.size() + n > 4 << 20) return new Result(Session.UNKNOWN);
                    out.write(buffer, 0, n);
                }
                return parse(out.toString(StandardCharsets.UTF_8.name()));
            }
        } finally { c.disconnect(); }
    }

    /** Parse only the server-rendered notification entries inside the panel. */
    static Result parse(String html) {
        // Without panel markup nothing is parsed, and update ignores an UNKNOWN result.
        if (!PANEL.matcher(html).find()) return new Result(Session.UNKNOWN);
        Result result = new Result(Session.SIGNED);
        Matcher entry = ENTRY.matcher(html);
        // Scanning stops once 30 distinct ids are stored, because repeated ids do not grow the
        // map.
        while (entry.find() && result.notices.size() < 30) {
            String anchor = html.substring(
                entry.start(), html.indexOf('>', entry.start()));
            // Anchors to the same URL that lack this class are not treated as entries.
            if (!anchor.contains("language-dropdown__item")) continue;
            Matcher title = TITLE.matcher(entry.group(3));
            if (!title.find()) continue;
            // Turns the entity-encoded title into plain text. A title that is empty after trimming
            // is skipped.
            String text = Html.fromHtml(title.group(1), Html.FROM_HTML_MODE_LEGACY)
                .toString().trim();
            // A repeated id overwrites its title but keeps its first position.
            if (!text.isEmpty()) result.notices.put(entry.group(2), text);
        }
        Matcher badge = UNREAD_BADGE.matcher(html);
        // If there is no badge but the notifications dropdown marker is present, the count is
        // taken as "0".
        if (badge.find()) result.unreadCount = badge.group(1);
        else if (html.contains("language-dropdown__notifications"))
            result.unreadCount = "0";
        return result;
    }

    /** Identify the current account's notification polling epoch. */
    static synchronized int generation() {
        return generation;
    }

    /** Show newly learnt notifications idempotently. */
    static synchronized void update(Context ctx, Result result,
            int scheduledGeneration) {
        // Results from an older generation are dropped, so a poll that began before logout does
        // nothing.
        if (scheduledGeneration != generation) return;
        if (result.session == Session.GUEST) {
            logout(ctx);
            return;
        }
        // UNKNOWN results and blocked notifications leave all state untouched.
        if (result.session != Session.SIGNED || !allowed(ctx)) return;
        NotificationManager manager =
            ctx.getSystemService(NotificationManager.class);
        // Creating a channel whose id already exists does not duplicate it, so this runs on every
        // update.
        manager.createNotificationChannel(new NotificationChannel(
            CHANNEL, "اعلان‌های Hyper LMS", NotificationManager.IMPORTANCE_DEFAULT));
        SharedPreferences prefs =
            ctx.getSharedPreferences("notices", Context.MODE_PRIVATE);
        Set<String> sent =
            new HashSet<>(prefs.getStringSet("sent", Collections.emptySet()));
        for (Map.Entry<String, String> notice : result.notices.entrySet()) {
            String id = notice.getKey();
            if (sent.contains(id)) continue;
            Intent intent =
                new Intent(Intent.ACTION_VIEW,
                    Uri.parse(PAGE + "?notification=" + id), ctx, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // Every notice uses request code 0, but the data URI carries the id, so each
            // PendingIntent stays distinct and opens its own notification.
            PendingIntent pending = PendingIntent.getActivity(ctx, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The same id posted again replaces its notification, because the tag and numeric id
            // are unchanged.
            manager.notify(id, JOB, new Notification.Builder(ctx, CHANNEL)
                .setSmallIcon(ctx.getResources().getIdentifier(
                    "notification", "drawable", ctx.getPackageName()))
                .setContentTitle(notice.getValue())
                .setContentText("اعلان جدید Hyper LMS")
                .setContentIntent(pending)
                .setAutoCancel(true)
                .setVisibility(Notification.VISIBILITY_PRIVATE)
                .build());
            sent.add(id);
        }
        if (sent.size() > 512) {
            // Keep the 512 highest notification ids.
            ArrayList<String> ordered = new ArrayList<>(sent);
            // Longer strings sort first and equal lengths sort descending, which puts unpadded
            // decimal ids in numeric order from largest: "1000" before "999", and "12" before
            // "11".
            ordered.sort((a, b) -> a.length() == b.length()
                ? b.compareTo(a) : Integer.compare(b.length(), a.length()));
            sent = new HashSet<>(ordered.subList(0, 512));
        }
        prefs.edit().putStringSet("sent", sent).apply();
    }

    static boolean allowed(Context ctx) {
        // The runtime notification permission exists from API 33. Below that, only the app-level
        // switch is checked.
        return (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU ||
            ctx.checkSelfPermission("android.permission.POST_NOTIFICATIONS") ==
                PackageManager.PERMISSION_GRANTED) &&
            ctx.getSystemService(NotificationManager.class).areNotificationsEnabled();
    }

    static void schedule(Context ctx) {
        JobScheduler scheduler = ctx.getSystemService(JobScheduler.class);
        // Skipped when notifications are blocked or a job with this id is already pending, so
        // repeated calls keep the existing schedule.
        if (!allowed(ctx) || scheduler.getPendingJob(JOB) != null) return;
        scheduler.schedule(new JobInfo.Builder(JOB,
            new ComponentName(ctx, NotificationPollJob.class))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .setPeriodic(JobInfo.getMinPeriodMillis())
            .setPersisted(true).build());
    }

    /** Disconnect app-private notification state from the signed-out account. */
    static synchronized void logout(Context ctx) {
        // Incrementing first makes any poll still in flight return early from update.
        generation++;
        ctx.getSystemService(JobScheduler.class).cancel(JOB);
        ctx.getSystemService(NotificationManager.class).cancelAll();
        ctx.getSharedPreferences("notices", Context.MODE_PRIVATE).edit()
            .remove("sent").apply();
    }
}
