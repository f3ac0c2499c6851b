/*
 * Exercises WelcomeActivity and the screens it leads to, each under Robolectric against a
 * StandInServer the test starts. Some tests pass a card id for online mode, and some sign in first
 * through StandInApp. Pages shown in WebViews are submitted by fetching them from the server, and
 * the link found in the answer is handed to the activity's WebView client as a tap. Results are
 * passed back to the screen that started the activity, then read from the account manager, the
 * card provider, preferences and the server's JSON state.
 */
package com.synera.cards.client;

import static app.cards.screens.Screens.started;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.services.CheckVersionService;
import com.synera.cards.client.services.GcmRegisterServiceForground;
import com.synera.cards.coral.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.Locale;
import java.util.Map;

import app.api.AppUtils;
import stubs.server.StandInServer;

/** The start and the account jobs of the welcome screen, on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until a test starts it; stopServer settles and stops only a started server.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            StandInApp.settle();
            server.stop();
        }
    }

    /** The launcher, once its opening animation has wired the buttons. */
    private WelcomeActivity welcome() {
        // setup runs the launcher. Waiting for the sign-in button's listener means the opening
        // animation has wired the buttons, so clicks reach them.
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        StandInApp.waitFor(() -> shadowOf((View) welcome.findViewById(R.id.welcome_button_signin)).getOnClickListener() != null);
        return welcome;
    }

    /** The next service started of that class (others started before are passed over). */
    private Intent startedService(Class<?> target) {
        // Started services queue in order. This drains them until one targets the class,
        // discarding those before it, and fails with a NullPointerException if the queue runs out
        // first.
        Intent service = shadowOf(app).getNextStartedService();
        while (service.getComponent() == null || !service.getComponent().getClassName().equals(target.getName())) {
            service = shadowOf(app).getNextStartedService();
        }
        return service;
    }

    private Account account() {
        Account[] accounts = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type));
        // The first account of the app's type, or null when none exists; tests use the null to
        // check that an account was never added or was removed.
        return accounts.length > 0 ? accounts[0] : null;
    }

    private String userData(String key) {
        // Reads user data of the current account, so it needs an account to exist.
        return AccountManager.get(app).getUserData(account(), key);
    }

    private String serverUser(String uid, String field) {
        // Reads a user's field straight from the server's JSON state, the value the app's copy is
        // compared with.
        return server.state.getAsJsonObject("users").getAsJsonObject(uid).get(field).getAsString();
    }

    private static WebView webView(Activity activity) {
        return activity.findViewById(R.id.webview);
    }

    private static String pageOf(Activity activity) {
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** The page's link handed to the activity's WebView client, as a tap on it does. */
    private static void tap(Activity activity, String link) {
        // Uses the String overload of shouldOverrideUrlLoading on the client the activity
        // installed, so the activity's own link handling decides.
        shadowOf(webView(activity)).getWebViewClient().shouldOverrideUrlLoading(webView(activity), link);
    }

    private static WebResourceRequest request(String url) {
        // A minimal main-frame GET with a gesture and no headers, for the request overload the
        // consent tests drive.
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    @Test
    public void startShowsTheWelcomeButtons() throws Exception {
        server = StandInApp.start();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launcher intent resolves to WelcomeActivity, while two activities carry the launcher
        // category.
        assertEquals(WelcomeActivity.class.getName(), launch.getComponent().getClassName());
        assertEquals(2, app.getPackageManager().queryIntentActivities(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), 0).size()); // DebugActivity's too
        WelcomeActivity welcome = welcome();
        // All three entry buttons must be shown on first start.
        for (int id : new int[]{R.id.welcome_button_signin, R.id.welcome_button_newaccount, R.id.authButton}) {
            assertTrue(welcome.findViewById(id).isShown());
        }
        assertEquals("Sign in", ((TextView) welcome.findViewById(R.id.welcome_button_signin)).getText().toString());
        View root = welcome.findViewById(R.id.merge);
        // The bottom bar must end within the root's height, so it is not cut off.
        assertTrue(welcome.findViewById(R.id.bottombar).getBottom() <= root.getHeight());
        // With no account, nothing is started on its own.
        assertNull(shadowOf(welcome).getNextStartedActivity());
    }

    @Test
    public void signInChecksThePasswordThenAddsTheAccount() throws Exception {
        server = StandInApp.start();
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.welcome_button_signin).performClick();
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), started.intent.getComponent().getClassName());
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, started.intent).setup().get();
        TextView message = login.findViewById(R.id.login_message);
        ((EditText) login.findViewById(R.id.login_username)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.login_password)).setText("wrong");
        // A wrong password leaves the screen open with the server's message and adds no account.
        login.findViewById(R.id.login_button).performClick();
        StandInApp.waitFor(() -> message.getText().toString().equals("Wrong e-mail or password"));
        assertFalse(login.isFinishing());
        assertNull(account());

        ((EditText) login.findViewById(R.id.login_password)).setText("demo1234");
        login.findViewById(R.id.login_button).performClick();
        // With the right password, login finishes asynchronously and leaves an account named by
        // the e-mail, with the server's token and uid stored as user data.
        StandInApp.waitFor(login::isFinishing);
        assertEquals("demo@example.com", account().name);
        assertEquals("tok-1001-demo", userData("token"));
        assertEquals("1001", userData("uid"));
        started(login, WelcomeActivity.class);
        // RESULT_FIRST_USER, handed back to the welcome screen, is what makes it finish.
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
        shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_FIRST_USER, null);
        assertTrue(welcome.isFinishing());
    }

    @Test
    public void registerPageCreatesTheAccount() throws Exception {
        server = StandInApp.start();
        // The server's Android version is raised so that the version check started later has an
        // upgrade to report.
        server.state.getAsJsonObject("appversion").addProperty("android", "1.1"); // above the app's 1.0
        WelcomeActivity welcome = welcome();
        welcome.findViewById(R.id.welcome_button_newaccount).performClick();
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        // 200 is the request code the result is matched on.
        assertEquals(200, started.requestCode);
        RegisterActivity register = Robolectric.buildActivity(RegisterActivity.class, started.intent).setup().get();
        String page = pageOf(register);
        assertEquals(server.baseUrl() + "app/register", page);
        // The form is posted to the page through the server, and the done link in its answer is
        // tapped, so the activity finishes with the result the page gave.
        String done = StandInApp.fetch(page, "name", "Nok", "email", "nok@example.com", "password", "secret7");
        tap(register, StandInApp.link(page, done, "done"));
        assertTrue(register.isFinishing());

        // The welcome screen receives the register screen's own result code and intent and creates
        // the account from them.
        shadowOf(welcome).receiveResult(started.intent, shadowOf(register).getResultCode(), shadowOf(register).getResultIntent());
        assertEquals("nok@example.com", account().name);
        // The stored token must be the one the server holds for the new uid.
        assertEquals(serverUser(userData("uid"), "token"), userData("token"));
        started(welcome, MycardsActivity.class);
        assertTrue(welcome.isFinishing());
        // The version service is run by hand with the intent the welcome screen started; its check
        // sets the upgrade preference because the server's version is higher.
        Robolectric.buildService(CheckVersionService.class, startedService(CheckVersionService.class)).create().startCommand(0, 1);
        StandInApp.waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app).getBoolean("upgrade", false));
    }

    @Test
    public void forgotPasswordPageSendsTheLink() throws Exception {
        server = StandInApp.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_forgot).performClick();
        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class,
                shadowOf(login).getNextStartedActivity()).setup().get();
        String page = pageOf(forgot);
        // The page URL ends in the device's language.
        assertEquals(server.baseUrl() + "app/forgotpassword?locale=" + Locale.getDefault().getLanguage(), page);
        String sent = StandInApp.fetch(page, "email", "demo@example.com");
        // Tapping the signin link from the answer closes the screen.
        tap(forgot, StandInApp.link(page, sent, "signin"));
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void facebookUserUnknownToTheServerCompletesAProfile() throws Exception {
        server = StandInApp.start();
        WelcomeActivity welcome = welcome();
        // The token the Facebook login would have kept is set directly, since the login itself is
        // not run.
        welcome.facebookToken = "fb-access-1"; // kept by the login button's onSuccess
        // The request's callbacks are left empty; only the Graph callback's onCompleted is driven.
        WelcomeFacebookCallback graph = new WelcomeFacebookCallback(welcome.new WelcomeFacebookRequest() {
            public void onSuccess(LoginResult result) { }
            public void onCancel() { }
            public void onError(FacebookException e) { }
        });
        graph.onCompleted(null, null); // the profile request failed: the Graph SDK hands no object
        // Idling the main looper lets the snackbar show before its text is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Cannot retrieve Facebook UID", ((TextView) welcome.findViewById(com.google.android.material.R.id.snackbar_text)).getText().toString());
        // A profile whose Facebook id the server does not know leads to the profile screen under
        // request code 100.
        graph.onCompleted(new JSONObject("{\"id\":\"10200000009999\",\"name\":\"New Fan\",\"email\":\"fan@example.com\"}"), null);
        StandInApp.waitFor(() -> shadowOf(welcome).peekNextStartedActivityForResult() != null);
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        // The social token joins fb, the Facebook id, the access token and the app_id string with
        // colons: here fb:10200000009999:fb-access-1: followed by app_id.
        String socialToken = "fb:10200000009999:fb-access-1:" + app.getString(R.string.app_id);
        assertEquals(socialToken, started.intent.getStringExtra("socialtoken"));
        assertEquals("fan@example.com", started.intent.getStringExtra("email"));

        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, started.intent).setup().get();
        String page = pageOf(profile);
        // Posting the profile form with the social token creates the user on the server.
        String saved = StandInApp.fetch(server.baseUrl() + "app/profile", "socialtoken", socialToken,
                "name", "New Fan", "email", "fan@example.com");
        tap(profile, StandInApp.link(page, saved, "done"));
        shadowOf(welcome).receiveResult(started.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        assertEquals("fan@example.com", account().name);
        assertEquals(serverUser(userData("uid"), "token"), userData("token"));
        // The card list receives the same token that was stored for the new account.
        assertEquals(userData("token"), started(welcome, MycardsActivity.class).getStringExtra("token"));
        assertTrue(welcome.isFinishing());
    }

    /** Online mode: the consent page before anything else; approving goes on to the card's page. */
    @Test
    public void approvedConsentOpensTheCardPage() throws Exception {
        // A card id passed to start selects online mode, where the consent page is started first,
        // under request code 11201.
        server = StandInApp.start("46");
        StandInApp.signIn("demo@example.com", "demo1234");
        WelcomeActivity welcome = welcome();
        IntentForResult started = shadowOf(welcome).getNextStartedActivityForResult();
        assertEquals(11201, started.requestCode);
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class, started.intent).setup().get();
        String page = pageOf(consent);
        // The consent page carries the signed-in user's token and a uuid.
        assertTrue(page.startsWith(server.baseUrl() + "privateweb/consent?token=tok-1001-demo&uuid="));
        // A mailto link is intercepted (true) and opened outside the app instead of in the
        // WebView.
        assertTrue(shadowOf(webView(consent)).getWebViewClient().shouldOverrideUrlLoading(webView(consent), request("mailto:help@cards.example")));
        assertEquals("mailto:help@cards.example", shadowOf(consent).getNextStartedActivity().getDataString()); // opened outside the app
        // The approve link from the page's answer finishes consent and records acceptance.
        String approve = StandInApp.link(page, StandInApp.fetch(page), "approve");
        shadowOf(webView(consent)).getWebViewClient().shouldOverrideUrlLoading(webView(consent), request(approve));
        assertTrue(consent.isFinishing());
        assertTrue(AppUtils.hasAcceptedConsent(app));

        // After consent, the welcome screen opens the card's page for id 46 and starts
        // GcmRegisterServiceForground.
        Intent card = started(welcome, WebActivity.class);
        assertEquals("46", card.getStringExtra("extra.id"));
        startedService(GcmRegisterServiceForground.class);
    }

    @Test
    public void declinedConsentSignsOut() throws Exception {
        server = StandInApp.start("46");
        StandInApp.signIn("demo@example.com", "demo1234");
        WelcomeActivity welcome = welcome();
        ConsentActivity consent = Robolectric.buildActivity(ConsentActivity.class,
                shadowOf(welcome).getNextStartedActivityForResult().intent).setup().get();
        String page = pageOf(consent);
        String decline = StandInApp.link(page, StandInApp.fetch(page), "close");
        // The close link is the decline.
        shadowOf(webView(consent)).getWebViewClient().shouldOverrideUrlLoading(webView(consent), request(decline));
        assertTrue(consent.isFinishing());
        // Removing the account is asynchronous, so it is waited for before the welcome screen is
        // checked.
        StandInApp.waitFor(() -> account() == null);
        assertTrue(welcome.isFinishing());
    }

    /** Offline mode: the cards the user holds are synced, then the card list opens. */
    @Test
    public void existingAccountOpensTheCardList() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        WelcomeActivity welcome = welcome();
        // Without a card id, the signed-in start opens the card list.
        started(welcome, MycardsActivity.class);
        assertTrue(welcome.isFinishing());
        // Automatic sync is switched on for the account and authority, and OL46 is already in the
        // card store.
        assertTrue(ContentResolver.getSyncAutomatically(account(), app.getString(R.string.account_authority)));
        try (android.database.Cursor cards = app.getContentResolver().query(CardProvider.cardsUri,
                new String[]{"card_id"}, "card_id LIKE ?", new String[]{"OL46"}, null)) {
            assertEquals(1, cards.getCount());
        }
    }

    /** Online mode with consent given: the card is loaded from the server, then its page opens. */
    @Test
    public void existingAccountOnlineLoadsTheCardThenItsPage() throws Exception {
        server = StandInApp.start("46");
        StandInApp.signIn("demo@example.com", "demo1234");
        // Accepting consent beforehand skips the consent page.
        AppUtils.setConsentAccepted(app, true);
        WelcomeActivity welcome = welcome();
        Intent card = started(welcome, WebActivity.class);
        assertEquals("46", card.getStringExtra("extra.id"));
        // Online mode keeps the loaded card in the online card table, under _id.
        try (android.database.Cursor online = app.getContentResolver().query(CardProvider.cardsOnlineUri,
                new String[]{"_id"}, "_id LIKE ?", new String[]{"OL46"}, null)) {
            assertEquals(1, online.getCount());
        }

        // Cards marked for a reload (as the start marks them after a change of language): the next start loads them again.
        server.state.getAsJsonObject("cards").getAsJsonObject("OL46").addProperty("name", "Boulangerie Corail");
        AppUtils.setCardsReloadRequired(app, true);
        // A fresh welcome start must again open the card page; the card store then holds the
        // server's new name.
        started(welcome(), WebActivity.class);
        try (android.database.Cursor held = app.getContentResolver().query(CardProvider.cardsUri,
                new String[]{"name"}, "card_id LIKE ?", new String[]{"OL46"}, null)) {
            held.moveToFirst();
            assertEquals("Boulangerie Corail", held.getString(0));
        }
    }

    @Test
    public void profilePageSavesTheUsersProfile() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // Only uid is passed in the intent.
        Intent intent = new Intent(app, ProfileActivity.class).putExtra("uid", userData("uid")); // as the drawer's Profile does
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, intent).setup().get();
        String page = pageOf(profile);
        // The page served for that uid shows the current name.
        assertTrue(StandInApp.fetch(page).contains("value=\"Demo User\""));
        String saved = StandInApp.fetch(server.baseUrl() + "app/profile", "uid", "1001", "token", "tok-1001-demo",
                "name", "Demo Renamed", "email", "demo@example.com");
        tap(profile, StandInApp.link(page, saved, "done"));
        assertEquals(Activity.RESULT_OK, shadowOf(profile).getResultCode());
        String[] url = shadowOf(profile).getResultIntent().getStringExtra("url").split("/");
        assertEquals("tok-1001-demo", url[5]);
        assertEquals("1001", url[6]);
        // The server now holds the new name.
        assertEquals("Demo Renamed", serverUser("1001", "name"));
    }

    /** OneID from the sign-in screen: the code the OneID page hands back signs the user in. */
    @Test
    public void oneIdCodeSignsIn() throws Exception {
        server = StandInApp.start();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_oneid).performClick();
        IntentForResult started = shadowOf(login).getNextStartedActivityForResult();
        // 1007 is the request code the sign-in screen matches the OneID result on.
        assertEquals(1007, started.requestCode);
        OneActivity one = Robolectric.buildActivity(OneActivity.class, started.intent).setup().get();
        // The OneID screen starts at the OneID authorization page.
        assertTrue(pageOf(one).startsWith("https://one.th/api/oauth/getcode"));
        // A link carrying a code parameter ends the OneID screen with that code as its result.
        tap(one, "https://cards.example/oneid?code=oneid-code-1002");
        assertTrue(one.isFinishing());
        assertEquals("oneid-code-1002", shadowOf(one).getResultIntent().getStringExtra("code"));

        // Passing that result back to login signs in user 1002, with that user's e-mail as the
        // account name and that user's token.
        shadowOf(login).receiveResult(started.intent, shadowOf(one).getResultCode(), shadowOf(one).getResultIntent());
        StandInApp.waitFor(login::isFinishing);
        assertEquals("fb.user@example.com", account().name);
        assertEquals("tok-1002-fb", userData("token"));
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(login).getResultCode());
    }
}
