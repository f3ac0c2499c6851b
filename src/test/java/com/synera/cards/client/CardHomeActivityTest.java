/*
 * Robolectric tests of the card list, a card's home screen and the screens these start, run
 * against a StandInServer whose JSON state the tests read and change directly. Each test starts
 * the server, builds activities with Robolectric and checks what they started through the shadow's
 * queue of started intents, which next() consumes one entry at a time. The card store is emptied
 * before each test and the server stopped after it, because provider data outlives a test. Syncs,
 * page loads and image loads run in the background and are awaited with StandInApp.waitFor.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.fragments.InformationFragment;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.client.newhome.ShopList;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.cards.screens.CouponListFragment;
import app.cards.screens.CreditListFragment;
import app.cards.screens.HelpDeskFragment;
import app.cards.screens.InfoTabFragment;
import app.cards.screens.PointHistoryFragment;
import app.cards.screens.SettingsFragment;
import app.cards.screens.ShopHomeFragment;
import screens.CommentTabFragment;
import stubs.server.StandInServer;

/** The card list and a card's home (signed in, offline mode unless said), on the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CardHomeActivityTest {

    /**
     * The test's application. Every content resolver call and broadcast here goes through it.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Stays null until a test starts the server, which is why stopServer checks it first.
     */
    private StandInServer server;

    /** The card store outlives a test (CardDatabase is a singleton): each test starts with no cards. */
    @Before
    public void noCards() {
        // Both tables are emptied: local card rows live under cardsUri, and online card rows
        // separately under cardsOnlineUri.
        app.getContentResolver().delete(CardProvider.cardsUri, null, null);
        app.getContentResolver().delete(CardProvider.cardsOnlineUri, null, null);
    }

    @After
    public void stopServer() {
        if (server != null) {
            // StandInApp.settle runs before the server stops.
            StandInApp.settle();
            server.stop();
        }
    }

    private JsonObject serverCard(String id) {
        // Returns the live object inside the server state, so addProperty on it changes what the
        // server serves from then on.
        return server.state.getAsJsonObject("cards").getAsJsonObject(id);
    }

    private void signedIn(String shopId) throws Exception {
        // shopId is handed straight to StandInApp.start; most tests pass null, and the web test
        // passes "46".
        server = StandInApp.start(shopId);
        StandInApp.signIn("demo@example.com", "demo1234");
    }

    /** The card list, as the welcome screen opens it, once the sync has stored the user's card. */
    private MycardsActivity myCards() {
        // The token extra is the same value later seen in the web page URLs.
        MycardsActivity cards = Robolectric.buildActivity(MycardsActivity.class,
                new Intent().putExtra("token", "tok-1001-demo")).setup().get();
        ListView list = cards.findViewById(R.id.cardlist_list);
        // Waits until the sync has filled the list and OL46 is its first row, so a click on row 0
        // opens that card.
        StandInApp.waitFor(() -> list.getCount() > 0 && "OL46".equals(cardAt(list, 0)));
        return cards;
    }

    private static String cardAt(ListView list, int row) {
        // List items are cursor rows. If "card_id" is missing, getColumnIndex returns -1 and
        // getString throws.
        Cursor c = (Cursor) list.getItemAtPosition(row);
        return c.getString(c.getColumnIndex("card_id"));
    }

    /** The card home a tap on the list's first card opens. */
    private CardHomeActivity openFirstCard() {
        MycardsActivity cards = myCards();
        // The item click runs the list's listener, which starts the card home. That start is then
        // taken off the queue and built.
        shadowOf((ListView) cards.findViewById(R.id.cardlist_list)).performItemClick(0);
        return home(shadowOf(cards).getNextStartedActivity());
    }

    private static CardHomeActivity home(Intent intent) {
        return Robolectric.buildActivity(CardHomeActivity.class, intent).setup().get();
    }

    private Intent cardIntent(String cardId) {
        return new Intent(app, CardHomeActivity.class).putExtra("card_id", cardId);
    }

    /** A photo card kept on the device only. */
    private void photoCard(String id) {
        ContentValues row = new ContentValues();
        row.put("card_id", id);
        row.put("name", "Gym photo");
        // The thumbnail path points at card 46's cropped image on the server, so the photo card
        // has an image to load.
        row.put("thumb_id", "client/getcardimg/46/crop/1/?v=1");
        app.getContentResolver().insert(CardProvider.cardsUri, row);
    }

    private String cardField(String id, String column) {
        // Returns null when no row matches, which is how a removed card is detected.
        try (Cursor c = app.getContentResolver().query(CardProvider.cardsUri, new String[]{column}, "card_id LIKE ?",
                new String[]{id}, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }

    private static Intent next(Activity from, Class<?> target) {
        // Consumes one started intent and checks its class, so a screen started out of the
        // expected order fails the test.
        Intent i = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started, wanted " + target.getSimpleName(), i);
        assertEquals(target.getName(), i.getComponent().getClassName());
        return i;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }


    private static <T extends Fragment> T fragmentOf(FragmentActivity a, Class<T> type) {
        // Returns the first fragment of that type, and fails the test instead of returning null
        // when none exists.
        for (Fragment f : a.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " in " + a.getClass().getSimpleName());
    }

    private static void waitForImage(ImageView image) {
        // An image counts as loaded once its drawable is a BitmapDrawable; a drawable of any other
        // type keeps the poll waiting.
        StandInApp.waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
    }

    @Test
    public void cardListShowsTheSyncedCardsAndOpensOne() throws Exception {
        signedIn(null);
        // Inserted before the list opens. The list then shows one row and OL45's name lookup gives
        // null.
        photoCard("OL45"); // an online card the user no longer holds: the sync drops it
        MycardsActivity cards = myCards();
        ListView list = cards.findViewById(R.id.cardlist_list);
        assertEquals(1, list.getCount());
        assertNull(cardField("OL45", "name"));
        shadowOf(list).performItemClick(0);
        Intent opened = next(cards, CardHomeActivity.class);
        assertEquals("OL46", opened.getStringExtra("card_id"));
        // The home is built from the exact intent the list started, so the card_id it reads is the
        // list's.
        assertEquals("Coral Bakery", home(opened).getSupportActionBar().getTitle().toString());

        // its menu: the card store, the news, and the settings in the list's place
        shadowOf(cards).clickMenuItem(R.id.action_store);
        next(cards, StoreActivity.class);
        shadowOf(cards).clickMenuItem(R.id.action_news);
        next(cards, NewsActivity.class);
        shadowOf(cards).clickMenuItem(R.id.action_settings);
        // Idles the main looper so the settings fragment transaction commits before the fragment
        // is looked up.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        SettingsFragment settings = fragmentOf(cards, SettingsFragment.class);
        // The "referer" preference starts MyqrActivity, which shows the preference's summary after
        // "Referrer: ".
        settings.findPreference("referer").performClick();
        MyqrActivity qr = Robolectric.buildActivity(MyqrActivity.class, next(cards, MyqrActivity.class)).setup().get();
        assertEquals("Referrer: " + settings.findPreference("referer").getSummary(), text(qr, R.id.refererer));
        // Logout asks for confirmation; the positive button confirms it. Only then does the list
        // finish and start WelcomeActivity.
        settings.findPreference("logout").performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(cards.isFinishing());
        next(cards, WelcomeActivity.class);
    }

    /** Online mode: the card's page of the view asked for, once the card is loaded; a card not held shows its information. */
    @Test
    public void webActivityLoadsTheCardThenShowsItsView() throws Exception {
        signedIn("46");
        WebActivity web = Robolectric.buildActivity(WebActivity.class,
                new Intent().putExtra("extra.id", "46").putExtra("extra.view", 4)).setup().get();
        // The WebView loads nothing until the card is loaded, so the test polls for a URL.
        StandInApp.waitFor(() -> shadowOf(web.webView).getLastLoadedUrl() != null);
        String page = shadowOf(web.webView).getLastLoadedUrl();
        // Only the start of the URL is checked: the card id, the view and the token. Anything
        // appended after them is allowed.
        assertTrue(page, page.startsWith(server.baseUrl() + "client/cardweb/46?view=4&token=tok-1001-demo"));
        // The page itself comes from the server, and view 4 renders the "Points" heading.
        assertTrue(StandInApp.fetch(page).contains("<h2 id=\"view\">Points</h2>"));
        // An order for user 1001 on OL46, added so that view 3 with detail O46-9 has an order to
        // list.
        server.state.getAsJsonArray("orders").add(JsonParser.parseString("{\"id\":\"O46-9\",\"uid\":\"1001\",\"card_id\":\"OL46\","
                + "\"total\":90,\"status_name\":\"Paid\",\"items\":[{\"product_name\":\"Butter Croissant\",\"numorder\":2}]}"));
        // A linepay entry keyed LP9, which view 6 shows as its detail.
        server.state.getAsJsonObject("linepay").add("LP9", JsonParser.parseString("{\"transaction_id\":\"LP9\",\"uid\":\"1001\","
                + "\"card_id\":\"OL46\",\"kind\":\"credits\",\"name\":\"Bonus pack\",\"amount\":500,\"status\":\"unpaid\"}"));
        // Each row holds a view number, a detail_id (empty for list pages) and a fragment the
        // served HTML must contain.
        String[][] views = {{"1", "", "<li>Bread baking class at 1862103600: W</li>"}, {"3", "O46-9", "Order O46-9: 90, Paid</p><ul><li>Butter Croissant x 2</li>"},
                {"5", "", "<li>Bakery credit: 500.00<ul><li>Top up: 500</li>"}, {"6", "LP9", "Bonus pack: 500, unpaid"}, {"7", "", "<li>10% off a whole loaf</li>"}};
        for (String[] view : views) { // the booking, order, credits and coupon pages show the user's own state
            // The view number in the loaded URL is swapped for this row's, and this row's
            // detail_id is appended.
            String shown = StandInApp.fetch(page.replace("view=4", "view=" + view[0]) + "&detail_id=" + view[1]);
            assertTrue(shown, shown.contains(view[2]));
        }
        // Loading the card in online mode also stored its row on the device.
        assertEquals("Coral Bakery", cardField("OL46", "name"));

        // Card 45 is not held by the user, so the screen finishes and opens InformationActivity
        // instead. That screen takes the id under "cardid", not "card_id".
        WebActivity other = Robolectric.buildActivity(WebActivity.class, new Intent().putExtra("extra.id", "45")).setup().get();
        StandInApp.waitFor(other::isFinishing);
        assertEquals("OL45", next(other, InformationActivity.class).getStringExtra("cardid"));
    }

    @Test
    public void tabsOfTheCardAndTheListScreensOfTabIds() throws Exception {
        signedIn(null);
        CardHomeActivity home = openFirstCard();
        Menu bar = ((BottomNavigationView) home.findViewById(R.id.bottom_bar)).getMenu();
        String[] titles = {"Home", "Feed", "Info", "Scan QR"};
        // The bar has four items but the pager has only three pages; the "Scan QR" item has no
        // page of its own.
        assertEquals(titles.length, bar.size());
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], bar.getItem(i).getTitle().toString());
        }
        assertEquals(3, ((ViewPager) home.findViewById(R.id.home_viewpager)).getAdapter().getCount());
        // An online card's first tab is InfoTabFragment, while the photo card below gets
        // CommentTabFragment.
        assertNotNull(home.findTabFragment(0, InfoTabFragment.class));
        ContentValues branch = new ContentValues(); // the card's branch, as the card names it
        branch.put("ooi_id", "B46-0001");
        // The online table keys its rows by _id, so the branch is set through "_id LIKE OL46".
        app.getContentResolver().update(CardProvider.cardsOnlineUri, branch, "_id LIKE ?", new String[]{"OL46"});
        shadowOf(home).clickMenuItem(R.id.action_location);
        MapActivity map = Robolectric.buildActivity(MapActivity.class, next(home, MapActivity.class)).setup().get();
        String mapPage = shadowOf((android.webkit.WebView) map.findViewById(R.id.maplayout)).getLastLoadedUrl();
        // The map URL carries the card id and the branch just stored. The locale that follows
        // depends on the device, so only the prefix is checked.
        assertTrue(mapPage, mapPage.startsWith(server.baseUrl() + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=OL46&ooi=B46-0001&locale="));

        photoCard("PC1");
        CardHomeActivity photo = home(cardIntent("PC1"));
        // A photo card has no bottom bar.
        assertEquals(View.GONE, photo.findViewById(R.id.bottom_bar).getVisibility());
        assertNotNull(photo.findTabFragment(0, CommentTabFragment.class));

        // Each row holds the tab_id, the list screen it starts, the fragment that screen hosts,
        // and the extra that carries the card id. ShopList alone uses "card_arg".
        Object[][] lists = {{3, CouponList.class, CouponListFragment.class, "card_id"}, {4, PointList.class, PointHistoryFragment.class, "card_id"},
                {5, CreditList.class, CreditListFragment.class, "card_id"}, {6, ShopList.class, ShopHomeFragment.class, "card_arg"},
                {8, HelpdeskList.class, HelpDeskFragment.class, "card_id"}};
        for (Object[] list : lists) {
            // A tab_id extra makes the home start that list screen.
            CardHomeActivity tab = home(cardIntent("OL46").putExtra("tab_id", (int) list[0]));
            Intent started = next(tab, (Class<?>) list[1]);
            assertEquals("OL46", started.getStringExtra((String) list[3]));
            // The casts out of Object[] are unchecked; a wrong row would fail here at run time.
            FragmentActivity screen = (FragmentActivity) Robolectric.buildActivity((Class<? extends Activity>) list[1], started).setup().get();
            fragmentOf(screen, (Class<? extends Fragment>) list[2]);
        }
    }

    @Test
    public void drawerShowsTheUserAndOpensAboutProfileAndLogout() throws Exception {
        signedIn(null);
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class, cardIntent("OL46")).setup().get();
        assertEquals("demo@example.com", text(home, R.id.drawer_item_email));
        // The header shows the user id zero-padded to eight digits, so "1001" becomes "00001001".
        assertEquals("00001001", text(home, R.id.drawer_item_uid));
        home.findViewById(R.id.drawer_item_about).performClick();
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, next(home, AboutActivity.class)).setup().get();
        assertEquals("Version 1.0", text(about, R.id.about_version));

        home.findViewById(R.id.drawer_item_profile).performClick();
        IntentForResult profileStart = shadowOf(home).getNextStartedActivityForResult();
        // The profile starts for a result with request code 100 and the user id as "uid".
        assertEquals(100, profileStart.requestCode);
        assertEquals("1001", profileStart.intent.getStringExtra("uid"));
        // Clears the queue so the null check after the profile's result sees only new starts.
        shadowOf(home).clearNextStartedActivities();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class, profileStart.intent).setup().get();
        String page = shadowOf(profile.webView).getLastLoadedUrl();
        // Saves the profile on the server directly, with the card_id read from the profile page's
        // URL.
        String saved = StandInApp.fetch(server.baseUrl() + "app/profile", "uid", "1001", "token", "tok-1001-demo",
                "name", "Demo Renamed", "email", "demo@example.com", "card_id", Uri.parse(page).getQueryParameter("card_id"));
        // The profile's WebView client is handed a link that StandInApp.link builds from the page,
        // the save response and "done". The profile's result is then delivered to the home.
        shadowOf(profile.webView).getWebViewClient().shouldOverrideUrlLoading(profile.webView, StandInApp.link(page, saved, "done"));
        shadowOf(home).receiveResult(profileStart.intent, shadowOf(profile).getResultCode(), shadowOf(profile).getResultIntent());
        // After the profile result, the home starts nothing new.
        assertNull(shadowOf(home).getNextStartedActivity()); // this card's home stays the one open

        // A card list taken to the stopped state, as it would be beneath the card home.
        ActivityController<MycardsActivity> list = Robolectric.buildActivity(MycardsActivity.class).setup().pause().stop(); // beneath
        home.findViewById(R.id.drawer_item_logout).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The logout finishes the home only after its background work, so the test polls.
        StandInApp.waitFor(home::isFinishing);
        // Logout removes the app's account.
        assertEquals(0, AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type)).length);
        next(home, WelcomeActivity.class);
        next(home, WelcomeActivity.class); // and the card list's
        // Exactly two WelcomeActivity starts, and no third.
        assertNull(shadowOf(home).getNextStartedActivity()); // once each
        assertTrue(list.get().isFinishing());
        home.findViewById(R.id.drawer_item_profile).performClick(); // no user id stored, as the header shows
        // Once signed out, the profile still starts, but with an empty uid.
        assertEquals("", shadowOf(home).getNextStartedActivityForResult().intent.getStringExtra("uid"));
    }

    /** Not signed in: the star pins the card and unpins it again. */
    @Test
    public void starPinsAndUnpinsTheCard() throws Exception {
        // The server runs, but no one signs in.
        server = StandInApp.start();
        photoCard("PC1");
        CardHomeActivity home = home(cardIntent("PC1"));
        shadowOf(home).clickMenuItem(R.id.action_star);
        // Pinning stores a positive pin value and flag "P"; unpinning resets the pin to "0" and
        // the flag to "U".
        assertTrue(Long.parseLong(cardField("PC1", "pin")) > 0);
        assertEquals("P", cardField("PC1", "flag"));
        shadowOf(home).clickMenuItem(R.id.action_star);
        assertEquals("0", cardField("PC1", "pin"));
        assertEquals("U", cardField("PC1", "flag"));
    }

    /** The scanner's result for the card's QR codes goes where the code's prefix says. */
    @Test
    public void scannedCodesOpenTheirScreensAndTasks() throws Exception {
        signedIn(null);
        CardHomeActivity home = openFirstCard();
        // The camera permission is granted before the scan item (item id 3) is selected.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        ((BottomNavigationView) home.findViewById(R.id.bottom_bar)).setSelectedItemId(3);
        IntentForResult scan = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), scan.intent.getComponent().getClassName());
        // The scanner starts for a result with request code 13320, and every scan result below is
        // fed back under it.
        assertEquals(13320, scan.requestCode);
        shadowOf(home).clearNextStartedActivities();

        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "coralcard://UP:c46:100"));
        Intent use = next(home, PointList.class);
        assertEquals("ldcd://UP:c46:100", use.getStringExtra("arg_use_qr"));
        // A UC code opens CouponActivity with the data string shown and FLAG_ACTIVITY_NO_HISTORY
        // set.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "coralcard://UC:c46:CP1"));
        Intent coupon = next(home, CouponActivity.class);
        assertEquals("ldcd://ybatqbpneq:UC:c46:CP1", coupon.getDataString());
        assertTrue((coupon.getFlags() & Intent.FLAG_ACTIVITY_NO_HISTORY) != 0);
        // The code names card c45 while the home shows card 46: a toast appears and nothing
        // starts.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "coralcard://UP:c45:100"));
        assertEquals("Invalid Card", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(home).getNextStartedActivity());

        // An "MT:" code adds a card to user 1001 on the server; the test polls until that user
        // holds two cards.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "MT:MT45-0001"));
        StandInApp.waitFor(() -> server.state.getAsJsonObject("users").getAsJsonObject("1001").getAsJsonArray("cards").size() == 2);

        // A "TK:" ticket code asks for confirmation in a dialog. Confirming it marks the ticket as
        // used by 1001 and opens OL46's point list.
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "TK:PT46-0001"));
        StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("OL46", next(home, PointList.class).getStringExtra("card_id"));
        assertEquals("1001", server.state.getAsJsonObject("tickets").getAsJsonObject("PT46-0001").get("used_by").getAsString());

        // a code typed into the scanner comes back as "code": a point ticket
        QrScannerActivity scanner = Robolectric.buildActivity(QrScannerActivity.class, scan.intent).setup().get();
        ((EditText) scanner.findViewById(R.id.qr_code_input)).setText("PT46-0002");
        scanner.findViewById(R.id.qr_code_submit).performClick();
        shadowOf(home).receiveResult(scan.intent, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        // Polls until the ticket's used_by is no longer JSON null.
        StandInApp.waitFor(() -> !server.state.getAsJsonObject("tickets").getAsJsonObject("PT46-0002").get("used_by").isJsonNull());

        ContentValues plastic = new ContentValues();
        // Marks OL46 as having a plastic card, which the BP code needs before it opens the binding
        // screen.
        plastic.put("has_plastic", 1);
        app.getContentResolver().update(CardProvider.cardsUri, plastic, "card_id LIKE ?", new String[]{"OL46"});
        shadowOf(home).receiveResult(scan.intent, Activity.RESULT_OK, new Intent().putExtra("result", "coralcard://BP:c46:PL46-0001"));
        Intent bind = next(home, BindPlasticActivity.class);
        assertEquals("PL46-0001", bind.getStringExtra("code"));
        BindPlasticActivity binding = Robolectric.buildActivity(BindPlasticActivity.class, bind).setup().get();
        // Submitting sends the code passed in the intent; the binding screen finishes once the
        // server has marked the plastic as used by 1001.
        binding.findViewById(R.id.bind_submit).performClick();
        StandInApp.waitFor(binding::isFinishing);
        assertEquals("1001", server.state.getAsJsonObject("plastics").getAsJsonObject("PL46-0001").get("used_by").getAsString());
    }

    /** An expired card opens its information instead (the expiry check holds), as the server gives it. */
    @Test
    public void expiredCardOpensItsInformation() throws Exception {
        signedIn(null);
        // The expiry is set on the server's copy before the list syncs, so the stored card carries
        // it when the home opens.
        serverCard("OL46").addProperty("expired", 1000000000L);
        CardHomeActivity home = openFirstCard();
        assertTrue(home.isFinishing());
        Intent info = next(home, InformationActivity.class);
        assertEquals("OL46", info.getStringExtra("cardid"));
        InformationActivity screen = Robolectric.buildActivity(InformationActivity.class, info).setup().get();
        assertEquals("Coral Bakery", text(screen, R.id.info_name));
        assertTrue(text(screen, R.id.info_expire).startsWith("Expired on "));
    }

    @Test
    public void coverAndFullImageShowTheCardsImage() throws Exception {
        signedIn(null);
        CardHomeActivity home = openFirstCard();
        // Calls the home's task callback directly with a successful "fullimage" result, which
        // opens ImageFullActivity for the card.
        Bundle result = new Bundle();
        result.putString("task", "fullimage");
        result.putBoolean("status", true);
        home.onPostExecute(result);
        Intent image = next(home, ImageFullActivity.class);
        assertEquals("OL46", image.getStringExtra("card_id"));
        ImageFullActivity imageFull = Robolectric.buildActivity(ImageFullActivity.class, image).setup().get();
        waitForImage(imageFull.findViewById(R.id.image_full_image));
        // An image URL for an unknown card makes the server answer with an error, which the fetch
        // reports as FileNotFoundException.
        assertThrows(java.io.FileNotFoundException.class, () -> StandInApp.fetch(server.baseUrl() + "client/getcardimg/99/full/1/"));

        photoCard("PC1");
        CardHomeActivity photo = home(cardIntent("PC1"));
        // A tap on a photo card's cover opens PhotoFullActivity, with the id under "cardid".
        photo.findViewById(R.id.v_cover_click).performClick();
        Intent full = next(photo, PhotoFullActivity.class);
        assertEquals("PC1", full.getStringExtra("cardid"));
        assertEquals(1, pageImages(full, 0).getAdapter().getCount()); // no photo: the thumbnail
        ContentValues noThumb = new ContentValues();
        noThumb.put("card_id", "PC2");
        // A row with only a card_id, so there is neither a photo nor a thumbnail.
        app.getContentResolver().insert(CardProvider.cardsUri, noThumb); // nor a thumbnail: one placeholder page
        CardHomeActivity bare = home(cardIntent("PC2"));
        bare.findViewById(R.id.v_cover_click).performClick();
        PhotoFullActivity placeholder = Robolectric.buildActivity(PhotoFullActivity.class, next(bare, PhotoFullActivity.class)).setup().get();
        assertEquals(1, ((ViewPager) placeholder.findViewById(R.id.photo_full_pager)).getAdapter().getCount());

        // The image rows are inserted after the intent was made. pageImages builds a fresh
        // activity from that intent, so it reads them.
        for (String fid : new String[]{"71", "72"}) { // the card's two photos, from the server
            ContentValues photoRow = new ContentValues();
            photoRow.put("card_id", "PC1");
            photoRow.put("image_id", "L" + fid);
            photoRow.put("fid", fid);
            photoRow.put("img_order", fid);
            photoRow.put("img_url", server.baseUrl() + "client/getcardimg/46/full/1/?v=" + fid);
            app.getContentResolver().insert(CardProvider.imagesRealUri, photoRow);
        }
        ViewPager pages = pageImages(full, 1);
        assertEquals(2, pages.getAdapter().getCount());
        pages.findViewById(R.id.card_page_image).performClick(); // a tap closes the screen
        assertTrue(((Activity) pages.getContext()).isFinishing());
    }

    /** The photo card's full screen: its pages once the given page (swiped to) shows its image. */
    private static ViewPager pageImages(Intent full, int page) {
        PhotoFullActivity photoFull = Robolectric.buildActivity(PhotoFullActivity.class, full).setup().get();
        ViewPager pages = photoFull.findViewById(R.id.photo_full_pager);
        // Jumps to the page without animation, then idles so that page's fragment is created.
        pages.setCurrentItem(page, false);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // The tag follows FragmentPagerAdapter's "android:switcher:<pager id>:<position>" form, so
        // the page's fragment can be found by its position.
        Fragment shown = photoFull.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.photo_full_pager + ":" + page);
        waitForImage(shown.getView().findViewById(R.id.card_page_image));
        return pages;
    }

    private void broadcast(String action) {
        // setPackage limits delivery to the app. The looper is idled so the receivers run before
        // the test goes on.
        app.sendBroadcast(new Intent(action).setPackage(app.getPackageName()));
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void broadcastsRefreshTheCardHome() throws Exception {
        signedIn(null);
        CardHomeActivity home = openFirstCard();
        // Tab id 9 is mapped to its pager position to find the information tab.
        InformationFragment info = home.findTabFragment(home.getTabPosition(9), InformationFragment.class);
        TextView description = info.getView().findViewById(R.id.info_description);
        // Both the "updateinformation" action and the update-card action reload the description
        // from the server.
        String[][] changes = {{"updateinformation", "Now with cakes."}, {app.getString(R.string.action_update_card), "Now with pies."}};
        for (String[] change : changes) {
            serverCard("OL46").addProperty("description", change[1]);
            broadcast(change[0]);
            StandInApp.waitFor(() -> description.getText().toString().equals(change[1]));
        }

        // Copies an existing post under a new feed_id and the current time in seconds. deepCopy
        // leaves the original post unchanged.
        JsonObject post = server.state.getAsJsonObject("feeds").getAsJsonArray("OL46").get(0).getAsJsonObject().deepCopy();
        post.addProperty("feed_id", "F46-0099");
        post.addProperty("created", System.currentTimeMillis() / 1000);
        server.state.getAsJsonObject("feeds").getAsJsonArray("OL46").add(post);
        // The "updatecoupon" action also reloads the feed, which stores the new post.
        broadcast("updatecoupon"); // news of a coupon reach the feed
        StandInApp.waitFor(() -> {
            try (Cursor c = app.getContentResolver().query(CardProvider.feedsUri, null, "feed_id = ?", new String[]{"F46-0099"}, null)) {
                return c.getCount() == 1;
            }
        });

        // the tabs these name are not an online card's home tabs: nothing to refresh, and no harm
        for (String action : new String[]{"updatehelpdesk", "updatepoint", "updatecredit", "dismiss_point"}) {
            broadcast(action);
        }
        assertFalse(home.isFinishing());

        // With no active network, "update_profile" shows a snackbar holding the R.string.prevent
        // text.
        shadowOf(app.getSystemService(android.net.ConnectivityManager.class)).setActiveNetworkInfo(null);
        broadcast("update_profile");
        TextView snack = home.findViewById(com.google.android.material.R.id.snackbar_text);
        assertEquals(app.getString(R.string.prevent), snack.getText().toString());

        // "confirm_point" finishes the card home.
        broadcast("confirm_point");
        assertTrue(home.isFinishing());
    }
}
