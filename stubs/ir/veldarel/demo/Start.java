/*
 * The start command's launcher (stand-in for a phone): run by `mvn -q test -Dtest=Start
 * -Dstart="..."`, it starts the LMS stand-in, builds MainActivity under Robolectric from an
 * Intent, runs its threads, main looper and scheduled jobs as the host would, and prints the
 * screen after each step. It also does the web engine's part that Robolectric's WebView leaves
 * out: page callbacks, history, and following links through the app's WebViewClient.
 * Arguments: [user=NAME] [URL] then steps open:URL, click:URL|LINK-TEXT, back, leave, return,
 * tap:TEXT (a button, menu item or dialog button), poll.
 */
package ir.veldarel.demo;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.PersistableBundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebHistoryItem;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import lms.LmsServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public final class Start {
    private static final Pattern LINK = Pattern.compile("<a\\b[^>]*href=\"([^\"]*)\"[^>]*>(.*?)</a>", Pattern.DOTALL);
    ActivityController<MainActivity> controller;
    MainActivity activity;
    WebView web;
    private String seen;
    private boolean away;

    /** Builds MainActivity from the launcher intent (url null) or a VIEW intent, and lets it run. */
    Start launch(String url) throws Exception {
        Intent intent = url == null
            ? new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
            : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        controller = Robolectric.buildActivity(MainActivity.class, intent.setClassName(
            RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        activity = controller.create().get();
        web = (WebView) find(activity.getWindow().getDecorView(), WebView.class);
        shadowOf(web).performSuccessfulPageLoadClientCallbacks();
        controller.start().postCreate(null).resume().visible();
        settle();
        return this;
    }

    @Test public void run() throws Exception {
        String[] args = System.getProperty("start", "").trim().split("\\s+");
        host();
        int i = 0;
        if (args[i].startsWith("user=")) signIn(args[i++].substring(5));
        String first = i < args.length && args[i].contains("://") ? args[i++] : null;
        Start app = new Start().launch(first);
        System.out.println(app.screen("start " + (first == null ? "(launcher)" : first)));
        for (; i < args.length && !args[i].isEmpty(); i++) {
            app.step(args[i]);
            System.out.println(app.screen(args[i]));
        }
    }

    /** Starts the stand-in and lets the app post notifications, as a user who allowed them. */
    static void host() throws Exception {
        LmsServer.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.POST_NOTIFICATIONS");
    }

    /** Whether the screen shows this text. */
    boolean shows(int text) {
        return tap(activity.getWindow().getDecorView(), activity.getString(text)) != null;
    }

    /** Signs a user in at the stand-in and puts the session cookie into CookieManager. */
    static void signIn(String user) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(MainActivity.SITE + "/login").openConnection();
        c.setInstanceFollowRedirects(false);
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("user=" + user + "&password=" + user + "-pass").getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() != 302) throw new IOException("Sign-in refused for " + user);
        CookieManager.getInstance().setCookie(MainActivity.SITE, c.getHeaderField("Set-Cookie"));
    }

    void step(String arg) throws Exception {
        String value = arg.substring(arg.indexOf(':') + 1);
        if (arg.startsWith("open:")) {
            controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(value)));
            if (away) comeBack();
        } else if (arg.startsWith("click:")) {
            follow(value);
        } else if (arg.equals("back")) {
            activity.onBackPressed();
        } else if (arg.equals("leave")) {
            controller.pause().stop();
            away = true;
        } else if (arg.equals("return")) {
            comeBack();
        } else if (arg.startsWith("tap:")) {
            View view = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                ? tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), value)
                : tap(activity.getWindow().getDecorView(), value);
            if (view == null) throw new IllegalArgumentException("Nothing on screen reads " + value);
            View clickable = view;
            while (!clickable.hasOnClickListeners() && clickable.getParent() instanceof View) clickable = (View) clickable.getParent();
            clickable.performClick();
        } else if (arg.equals("poll")) {
            runJobs(activity);
        } else {
            throw new IllegalArgumentException("Unknown step " + arg);
        }
        settle();
    }

    private void comeBack() {
        controller.restart().start().resume();
        away = false;
    }

    /** A link followed in the page: the app's WebViewClient decides, else the page loads. */
    void follow(String link) throws IOException {
        String url = link.startsWith("/") || link.contains("://") ? new URL(new URL(web.getUrl()), link).toString() : null;
        if (url == null) {
            Matcher m = LINK.matcher(fetch(web.getUrl()));
            while (url == null && m.find()) if (m.group(2).startsWith(link))
                url = new URL(new URL(web.getUrl()), m.group(1).replace("&amp;", "&")).toString();
            if (url == null) throw new IllegalArgumentException("No link " + link + " on " + web.getUrl());
        }
        Uri uri = Uri.parse(url);
        WebResourceRequest request = new WebResourceRequest() {
            @Override public Uri getUrl() { return uri; }
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return true; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        // A real WebView calls shouldOverrideUrlLoading itself for navigations the page starts;
        // here it is called by hand, with a request that always reports a main-frame GET with a
        // gesture and no headers.
        if (!shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, request)) web.loadUrl(url);
    }

    /** Runs MainActivity's threads and main looper until both are idle. */
    void settle() throws InterruptedException {
        long end = System.currentTimeMillis() + 20_000;
        for (int quiet = 0; quiet < 3 && System.currentTimeMillis() < end; Thread.sleep(20)) {
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t.isAlive()
                && (t.getName().startsWith("veldarel-") || t.getName().startsWith("pwa-")));
            quiet = busy ? 0 : quiet + 1;
        }
        // Each loadUrl hands a new String; loading the page that is already current adds no entry.
        String loaded = shadowOf(web).getLastLoadedUrl();
        WebHistoryItem now = web.copyBackForwardList().getCurrentItem();
        // A real WebView records each committed navigation; here only the last URL loaded before
        // the looper went quiet is pushed, so two loads in one step leave one entry.
        if (loaded != null && loaded != seen && (now == null || !loaded.equals(now.getUrl())))
            shadowOf(web).pushEntryToHistory(loaded);
        seen = loaded;
    }

    /** Runs each scheduled job once, as the host does when its time comes. */
    void runJobs(Context context) throws Exception {
        for (JobInfo job : context.getSystemService(JobScheduler.class).getAllPendingJobs()) {
            NotificationPollJob service = Robolectric.setupService(NotificationPollJob.class);
            // Unlike JobScheduler, this ignores each job's timing and constraints and runs every
            // pending job at once, each in a service built by Robolectric.
            service.onStartJob(new JobParameters(null, null, job.getId(), new PersistableBundle(), new Bundle(),
                null, 0, false, false, false, null, null, null));
            settle();
        }
    }

    /** What the screen shows: the page, texts, buttons, menu, dialog, browser, notifications and shortcuts. */
    String screen(String step) throws IOException {
        StringBuilder out = new StringBuilder("== ").append(step).append('\n');
        out.append("web: ").append(web.getUrl()).append('\n');
        if (web.getUrl() != null && MainActivity.trusted(web.getUrl())) {
            String html = fetch(web.getUrl());
            Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(html);
            out.append("page: ").append(title.find() ? title.group(1) : html.isEmpty() ? "(none)" : html).append('\n');
            for (Matcher m = LINK.matcher(html); m.find(); )
                out.append("  link: ").append(m.group(2).replaceAll("<[^>]+>", "")).append(" -> ").append(m.group(1)).append('\n');
        }
        if (activity.isFinishing()) out.append("activity: finished\n");
        texts(activity.getWindow().getDecorView(), out);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("dialog: ").append(shadowOf(dialog).getTitle()).append(" / ").append(shadowOf(dialog).getMessage())
                .append(" [").append(dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText()).append("]\n");
        }
        for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
            out.append("browser: ").append(i.getDataString()).append('\n');
        for (Notification n : shadowOf(activity.getSystemService(NotificationManager.class)).getAllNotifications())
            out.append("notification: ").append(n.extras.getCharSequence(Notification.EXTRA_TITLE)).append(" -> ")
                .append(shadowOf(n.contentIntent).getSavedIntent().getDataString()).append('\n');
        for (ShortcutInfo s : activity.getSystemService(ShortcutManager.class).getDynamicShortcuts())
            out.append("shortcut: ").append(s.getShortLabel()).append(" -> ").append(s.getIntent().getDataString()).append('\n');
        return out.toString();
    }

    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof MainActivity.MenuIcon) out.append("menu: ").append(view.isSelected() ? "*" : "")
            .append(((TextView) view).getText()).append('\n');
        else if (view instanceof TextView) out.append(view.isClickable() ? "button: [" : "text: ")
            .append(((TextView) view).getText()).append(view.isClickable() ? "]\n" : "\n");
        if (view instanceof ViewGroup && !(view instanceof WebView))
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    /** The visible text that reads exactly this, else the first that starts with it. */
    static View tap(View view, String text) {
        View exact = tap(view, text, true);
        return exact != null ? exact : tap(view, text, false);
    }

    private static View tap(View view, String text, boolean exact) {
        String shown = view instanceof TextView ? ((TextView) view).getText().toString() : null;
        if (shown != null && view.getVisibility() == View.VISIBLE && (exact ? shown.equals(text) : shown.startsWith(text)))
            return view;
        if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = tap(((ViewGroup) view).getChildAt(i), text, exact);
                if (found != null) return found;
            }
        return null;
    }

    static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The page's HTML as the web engine gets it, with the WebView's cookies; redirects are not followed. */
    static String fetch(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setInstanceFollowRedirects(false);
        String cookie = CookieManager.getInstance().getCookie(url);
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        // Unlike a web engine, a non-200 answer is neither followed nor rendered: its body is
        // dropped and a line with the status and Location header comes back as the page.
        if (c.getResponseCode() != 200) return "HTTP " + c.getResponseCode() + " " + c.getHeaderField("Location");
        try (var in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
