/*
 * Robolectric tests that drive real screens against the test server from OrderArea; every test
 * starts signed in and closes OrderArea afterwards. Each one checks both what the user sees,
 * mostly the latest toast, and what changed in the server's JSON state or in the card provider.
 */
package app.cards.screens;

import static app.cards.screens.OrderArea.app;
import static app.cards.screens.OrderArea.open;
import static app.cards.screens.OrderArea.server;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.webkit.WebView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.JsonObject;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.QrScannerActivity;
import com.synera.cards.client.SMSActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** A card's one-time code, leaving a card, the card's web page and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class CardPagesTest {

    @Before
    public void signIn() throws Exception {
        OrderArea.signedIn();
    }

    @After
    public void close() {
        OrderArea.close();
    }

    /**
     * The signed-in user's record in the server state; tests read and change it directly.
     */
    private static JsonObject user() {
        return server.state.getAsJsonObject("users").getAsJsonObject("1001");
    }

    @Test
    public void scannedOneTimeCodeRaisesTheMemberLevelOnce() {
        // Granted up front so the QR menu item can open the scanner.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CardHomeActivity home = open(CardHomeActivity.class, new Intent().putExtra("card_id", "OL46")).get();
        Intent scanned = new Intent().putExtra("result", "coralcard://PC:9000046:2:1:482913");
        shadowOf(home).clickMenuItem(R.id.action_qr);
        // startedForResult finds the scanner intent the menu started, and receiveResult hands the
        // scanned code back as if the scanner had finished.
        Intent scan = OrderArea.startedForResult(home, QrScannerActivity.class.getName()).intent;
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned);
        StandInApp.waitFor(() -> "Your member level is now 2".equals(ShadowToast.getTextOfLatestToast()));
        // The server now records level 2 for card OL46.
        assertEquals("2", user().getAsJsonObject("levels").get("OL46").getAsString());
        // The same code scanned a second time is refused, so the raise happens only once.
        shadowOf(home).clickMenuItem(R.id.action_qr);
        scan = OrderArea.startedForResult(home, QrScannerActivity.class.getName()).intent;
        shadowOf(home).receiveResult(scan, Activity.RESULT_OK, scanned);
        StandInApp.waitFor(() -> "This code was already used".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void leavingACardRemovesItHereAndOnTheServer() {
        // Card OL45 is added both to the user's server record and to the local provider, so its
        // removal can be checked in both places.
        user().getAsJsonArray("cards").add("OL45");
        ContentValues card = new ContentValues();
        card.put("card_id", "OL45");
        app.getContentResolver().insert(CardProvider.cardsUri, card);
        SMSActivity sms = open(SMSActivity.class, new Intent()).get();
        sms.findViewById(R.id.remove_card).performClick();
        StandInApp.waitFor(() -> "The card was removed".equals(ShadowToast.getTextOfLatestToast()));
        // Only the card the user had before remains.
        assertEquals(1, user().getAsJsonArray("cards").size());
        try (Cursor left = app.getContentResolver().query(CardProvider.cardsUri, null, "card_id like ?", new String[]{"OL45"}, null)) {
            assertEquals(0, left.getCount());
        }
    }

    @Test
    public void pointPageShowsTheCardsWebPageOrTheErrorPage() throws Exception {
        // The menu entry's uri is the page the point screen must load; the token belongs to the
        // signed-in user.
        String page = server.baseUrl() + "client/cardweb/46?view=4&token=tok-1001-demo";
        ContentValues menu = new ContentValues();
        menu.put("menu_config", "[{\"name\":\"Points\",\"icon\":\"point\",\"uri\":\"" + page + "\"}]");
        app.getContentResolver().update(CardProvider.cardsUri, menu, "card_id like ?", new String[]{"OL46"});
        PointList points = open(PointList.class, new Intent().putExtra("card_id", "OL46")).get();
        WebView web = OrderArea.view(points, R.id.webview);
        assertEquals(page, shadowOf(web).getLastLoadedUrl());
        // A reported load error on the page makes the client load the bundled error page and show
        // the network-error toast.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "net::ERR_NAME_NOT_RESOLVED", page);
        assertEquals("file:///android_asset/error.html", shadowOf(web).getLastLoadedUrl());
        assertEquals(app.getString(R.string.MSG_NETWORK_ERROR), ShadowToast.getTextOfLatestToast());
        // The error page asset exists and is HTML with a body.
        assertTrue(new String(app.getAssets().open("error.html").readAllBytes()).contains("<body>"));
    }

    @Test
    public void settingsShowTheUserIdAndSignOut() {
        // A bare activity hosts the settings fragment; commitNow attaches it at once, so its
        // preferences can be found.
        ActivityController<AppCompatActivity> host = open(AppCompatActivity.class, new Intent());
        SettingsFragment settings = new SettingsFragment();
        host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        // The user id 1001 is shown padded with zeros to eight digits.
        assertEquals("00001001", settings.findPreference("referer").getSummary().toString());
        settings.findPreference("logout").performClick();
        // Signing out needs the confirm dialog's positive button.
        OrderArea.press(OrderArea.dialog(app.getString(R.string.confirm_signing_out)), DialogInterface.BUTTON_POSITIVE);
        // the accounts as the screen's own context sees them (Robolectric keeps one store per context)
        StandInApp.waitFor(() -> AccountManager.get(host.get()).getAccountsByType(app.getString(R.string.account_type)).length == 0);
    }
}
