/*
 * Static helpers that tests call in a fixed order: start, then signIn, then waitFor during the
 * test and settle before the server stops. start and signIn both drive real activities through
 * ActivityController and then destroy them, so all configuration goes through the app's own
 * screens and account storage. waitFor is the loop that every other helper and test uses to give
 * the main looper time while background calls finish.
 */
package com.synera.cards.client;

import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.widget.EditText;

import com.synera.cards.coral.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubs.server.StandInServer;

/**
 * Test support: the app on the backend stand-in (stubs/server), reached only through the app's own
 * setting.
 * <ul>
 * <li>{@code StandInServer server = StandInApp.start();} starts the stand-in on a free port, enters
 * its address in DebugActivity and taps Apply (the debug configuration), then runs the Application's
 * own URL resolution (MApplication.onCreate) again, as a new start of the app would. Offline mode
 * (the card list). {@code start("46")} also turns shop mode on with that shop id: online mode, the
 * single-card app of card OL46. Stop the server in {@code @After}.</li>
 * <li>{@code signIn(user, password)}: signs in on LoginActivity, as a user does; returns when the
 * account is on the device.</li>
 * <li>{@code waitFor(condition)}: runs the main looper (and its clock) until the condition holds; the
 * app's server calls run on background threads and report back on the main looper.</li>
 * <li>{@code settle()}: at a test's end, before the server stops: runs the main looper until no task of
 * the app's AsyncTask pool has ended and no message has come for half a second, so that the app's server
 * calls have delivered their results. A result that reached the main looper after the test would run in
 * the next test's start, before Robolectric has its instrumentation again (a NullPointerException in
 * ShadowContextImpl). A task that never ends (the Facebook SDK's wait for an advertising-id service) is
 * left alone.</li>
 * <li>{@code fetch(url, name, value, ...)}: what a WebView does with a page of the stand-in: GET it,
 * or POST the form fields when given; returns the page. {@code link(pageUrl, page, id)}: the absolute
 * address of the page's link with that id (the address the app's WebView client is then given).</li>
 * </ul>
 */
public final class StandInApp {

    private StandInApp() {
    }

    public static StandInServer start() throws Exception {
        return start(null);
    }

    public static StandInServer start(String shopId) throws Exception {
        // The card store is one per process: a test of the same sandbox must not find the rows of the last.
        java.lang.reflect.Field store = app.api.CardDatabase.class.getDeclaredField("instance");
        store.setAccessible(true);
        // The field is static, so null is passed as the target; setting it to null drops the held
        // store.
        store.set(null, null);
        // Port 0 takes any free port; baseUrl() then gives the chosen address.
        StandInServer server = StandInServer.start(0);
        // The host has no Google Play services: the Facebook SDK's bind to their advertising-id service
        // fails at once, as on a phone without them (otherwise a background thread waits for good).
        shadowOf(RuntimeEnvironment.getApplication()).declareActionUnbindable("com.google.android.gms.ads.identifier.service.START");
        ActivityController<DebugActivity> controller = Robolectric.buildActivity(DebugActivity.class).setup();
        DebugActivity debug = controller.get();
        debug.urlField.setText(server.baseUrl());
        debug.loginUrlField.setText(server.baseUrl() + "app/");
        debug.getHomeUrl().setText(server.baseUrl());
        // A null shopId switches shop mode off and leaves the id empty; any non-null value, even
        // an empty one, switches it on.
        debug.shopSwitch.setChecked(shopId != null);
        debug.shopIdField.setText(shopId == null ? "" : shopId);
        debug.applyButton.performClick();
        // The debug screen is taken through pause, stop and destroy, so it is not left as a live
        // activity.
        controller.pause().stop().destroy();
        ((MApplication) RuntimeEnvironment.getApplication()).onCreate();
        return server;
    }

    public static void signIn(String username, String password) {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        LoginActivity login = controller.get();
        ((EditText) login.findViewById(R.id.login_username)).setText(username);
        ((EditText) login.findViewById(R.id.login_password)).setText(password);
        login.findViewById(R.id.login_button).performClick();
        waitFor(login::isFinishing);
        // Empties the queue of activities the login screen started, and none of them is launched.
        while (shadowOf(login).getNextStartedActivity() != null) {
            // the welcome screen it starts again is not run here
        }
        controller.pause().stop().destroy();
        String type = RuntimeEnvironment.getApplication().getString(R.string.account_type);
        // Proof of sign-in comes from the account store, not the screen: with no account of the
        // app's type, the helper fails.
        if (AccountManager.get(RuntimeEnvironment.getApplication()).getAccountsByType(type).length == 0) {
            throw new AssertionError("not signed in as " + username);
        }
    }

    public static void waitFor(BooleanSupplier condition) {
        // A wall-clock limit of 30 seconds, while each round advances the looper's own clock by
        // 100 ms, so delayed posts also come due.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                // The short real sleep gives background threads time to post their results.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static void settle() {
        // The cast requires the AsyncTask pool to be a ThreadPoolExecutor, whose completed-task
        // count can be read.
        ThreadPoolExecutor tasks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // One-element arrays hold state that the lambda can change across polls.
        long[] ended = {-1};
        int[] quiet = {0};
        waitFor(() -> {
            long now = tasks.getCompletedTaskCount();
            // quiet counts consecutive polls with an unchanged completed count and an idle looper;
            // any change resets it. For counts 7,7,7,7,7,7 it goes 0 (ended was -1), 1, 2, 3, 4,
            // 5, so the sixth poll returns true.
            quiet[0] = now == ended[0] && shadowOf(Looper.getMainLooper()).isIdle() ? quiet[0] + 1 : 0;
            ended[0] = now;
            return quiet[0] >= 5;
        });
    }

    public static String fetch(String url, String... form) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // With no form fields the request stays a GET; setDoOutput with a body makes
        // HttpURLConnection send a POST.
        if (form.length > 0) {
            StringBuilder body = new StringBuilder();
            // i + 1 < form.length stops before a trailing name that has no value, so that name is
            // dropped.
            for (int i = 0; i + 1 < form.length; i += 2) {
                body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(form[i], StandardCharsets.UTF_8))
                        .append('=').append(URLEncoder.encode(form[i + 1], StandardCharsets.UTF_8));
            }
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws for error status codes, so a failed page fails the test.
        try (InputStream in = connection.getInputStream()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            in.transferTo(bytes);
            return bytes.toString(StandardCharsets.UTF_8);
        }
    }

    public static String link(String pageUrl, String page, String id) {
        // The id goes into the pattern unescaped, and the link must have id before href, both in
        // double quotes.
        Matcher m = Pattern.compile("<a id=\"" + id + "\" href=\"([^\"]*)\"").matcher(page);
        if (!m.find()) {
            throw new AssertionError("no link " + id + " in " + page);
        }
        // &amp; is turned back into & before the address is resolved against the page; for
        // example, href "next?a=1&amp;b=2" on ".../app/login" gives ".../app/next?a=1&b=2".
        return URI.create(pageUrl).resolve(m.group(1).replace("&amp;", "&")).toString();
    }
}
