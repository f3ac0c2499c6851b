/*
 * Runs the store, map, news and product screens under Robolectric against the StandInServer that
 * setUp starts and signs the demo user into. Tests change the server's JSON state where they need
 * another answer. The SMS test goes through payBySms, which drives the store fragment's
 * confirmation, checks the outgoing SMS and broadcasts a reply built by pdu. It then finds the
 * app's declared sync adapter from manifest metadata and runs it by hand. tearDown settles
 * StandInApp before stopping the server.
 */
package com.synera.cards.client;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.Intent;
import android.content.SyncResult;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Telephony;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import app.cards.screens.StoreFragment;
import stubs.server.StandInServer;

/** The store's SMS purchase, the branch map, the news and the product page, on the stand-in with the demo user signed in. */
@RunWith(RobolectricTestRunner.class)
public class StoreMapNewsTest {

    /**
     * XML namespace of android: attributes, used to read contentAuthority from the sync adapter's
     * XML.
     */
    private static final String ANDROID = "http://schemas.android.com/apk/res/android";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set fresh in setUp for every test; tests read and change its state object directly.
     */
    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInApp.start();
        // Sign-in needs the server started on the line before, so the order is fixed.
        StandInApp.signIn("demo@example.com", "demo1234");
    }

    @After
    public void tearDown() {
        // Settling comes before stopping, so whatever StandInApp.settle waits on still has a
        // running server.
        StandInApp.settle();
        server.stop();
    }

    /**
     * Reads the standard message view of the latest dialog. With no dialog shown, or a dialog
     * without that view, the call fails with a NullPointerException.
     */
    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /** An SMS-DELIVER PDU (UCS-2 text) from the sender, as the radio hands it to the app. */
    private static byte[] pdu(String sender, String text) {
        // Output order: fixed leading bytes with the sender's digit count as one byte, the
        // sender's digits, further fixed bytes, then the text's byte count and the text itself.
        ByteArrayOutputStream pdu = new ByteArrayOutputStream();
        pdu.writeBytes(new byte[]{0x00, 0x04, (byte) sender.length(), (byte) 0x81});
        // Digits go in pairs with each pair swapped, and an odd count is padded with F. For
        // example, 12345 becomes 12345F and is written as 0x21, 0x43, 0xF5. The sender must hold
        // only hex digits or parseInt throws.
        String digits = sender.length() % 2 == 0 ? sender : sender + "F";
        for (int i = 0; i < digits.length(); i += 2) {
            pdu.write(Integer.parseInt("" + digits.charAt(i + 1) + digits.charAt(i), 16));
        }
        pdu.writeBytes(new byte[]{0x00, 0x08, 0x52, 0x10, 0x51, 0x21, 0x00, 0x00, 0x00});
        // The body is UTF-16BE, two bytes per character here, and its length goes in one byte.
        // "Payment done: CORAL45 BUY" has 25 characters, so 50 is written; only texts up to 127
        // characters fit.
        byte[] body = text.getBytes(StandardCharsets.UTF_16BE);
        pdu.write(body.length);
        pdu.writeBytes(body);
        return pdu.toByteArray();
    }

    /** The store asks to pay card OL45 by SMS; the user agrees; the provider's reply SMS arrives. */
    private void payBySms(StoreActivity store, String reply) {
        // StoreActivity must have registered the fragment under the tag storefragment, or the
        // value is null and the next call fails.
        StoreFragment fragment = (StoreFragment) store.getSupportFragmentManager().findFragmentByTag("storefragment");
        // Arguments traced through this test: card OL45, price 30 THB, the text CORAL45 BUY, and
        // 4545, the number the outgoing SMS must reach.
        fragment.confirmSMS("OL45", "30 THB", "CORAL45 BUY", "4545");
        // button1 is the dialog's positive button, so this is the user agreeing.
        ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
        // Idling the main looper runs what the click queued, so the SMS is sent before its
        // destination is checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("4545", shadowOf(android.telephony.SmsManager.getDefault()).getLastSentTextMessageParams().getDestinationAddress());
        // The reply comes from 12345 as a one-PDU SMS_RECEIVED broadcast with the pdus and format
        // extras the platform's SMS parsing reads.
        Intent sms = new Intent(Telephony.Sms.Intents.SMS_RECEIVED_ACTION)
                .putExtra("pdus", new Object[]{pdu("12345", reply)}).putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // Idling again delivers the broadcast, and any dialog it leads to, before the caller reads
        // dialogMessage.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** The provider's reply must hold the message sent; only then is the card taken as bought and synced. */
    @Test
    @SuppressWarnings("unchecked")
    public void smsReplyConfirmsTheCardPurchase() throws Exception {
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        // The account added by StandInApp.signIn in setUp; with none, indexing the empty array
        // throws.
        android.accounts.Account account = AccountManager.get(app).getAccountsByType(app.getString(R.string.account_type))[0];
        String authority = app.getString(R.string.account_authority);

        // A reply without the sent text shows its own words in the dialog and records no sync
        // request, so the status stays null.
        payBySms(store, "Sorry, your balance is too low");
        assertEquals("Sorry, your balance is too low", dialogMessage());
        assertEquals(null, ShadowContentResolver.getStatus(account, authority));

        // A reply holding CORAL45 BUY shows the confirmation with the 30 THB price and records
        // exactly one sync request for the account and authority.
        payBySms(store, "Payment done: CORAL45 BUY");
        assertEquals("Your payment of 30 THB was received. The card is now yours.", dialogMessage());
        assertEquals(1, ShadowContentResolver.getStatus(account, authority).syncRequests);

        // The system runs the sync adapter the app declares for that authority: the user's cards reach the card store.
        ResolveInfo declared = app.getPackageManager().queryIntentServices(
                new Intent("android.content.SyncAdapter").setPackage(app.getPackageName()), PackageManager.GET_META_DATA).get(0);
        // GET_META_DATA is what fills metaData; its SyncAdapter entry is the resource id of the
        // adapter's XML.
        XmlResourceParser xml = app.getResources().getXml(declared.serviceInfo.metaData.getInt("android.content.SyncAdapter"));
        // The parser starts before the document, so it is moved to the first start tag, the
        // element holding contentAuthority.
        while (xml.getEventType() != XmlResourceParser.START_TAG) {
            xml.next();
        }
        // The attribute must reference the account_authority string resource, which ties the
        // adapter to the authority the purchase requested a sync for.
        assertEquals(R.string.account_authority, xml.getAttributeResourceValue(ANDROID, "contentAuthority", 0));
        // The service is built from its declared class name and bound with the same action the
        // system uses.
        IBinder binder = Robolectric.buildService((Class<? extends Service>) Class.forName(declared.serviceInfo.name))
                .create().get().onBind(new Intent("android.content.SyncAdapter"));
        Field adapter = binder.getClass().getDeclaredField("this$0"); // the binder of an AbstractThreadedSyncAdapter
        // The field is not public, so access is forced before it is read.
        adapter.setAccessible(true);
        // The card store is empty before the sync, so what follows comes only from onPerformSync.
        assertEquals("", storedCards());
        ((AbstractThreadedSyncAdapter) adapter.get(binder)).onPerformSync(account, new Bundle(), authority, null, new SyncResult());
        // onPerformSync runs on the test thread, so the store is filled when it returns; the
        // trailing space comes from storedCards.
        assertEquals("OL46 ", storedCards());
    }

    /** The ids of the card store's cards. */
    private String storedCards() {
        // Each id is followed by one space: no cards gives an empty string, one card OL46 gives
        // "OL46 ". Rows come in the provider's order since no sort is given, and
        // try-with-resources closes the cursor.
        StringBuilder ids = new StringBuilder();
        try (Cursor cards = app.getContentResolver().query(CardProvider.cardsUri, new String[]{"card_id"}, null, null, null)) {
            while (cards.moveToNext()) {
                ids.append(cards.getString(0)).append(' ');
            }
        }
        return ids.toString();
    }

    /** On a map made again (turned, then its view made again as from the back stack), the same page. */
    @Test
    public void locateMeAsksForTheLocationThenCentresTheMapOnTheFix() {
        // cardid and ooi_arg reappear as card_id and ooi in the page URL checked below.
        Intent intent = new Intent(app, MapActivity.class).putExtra("cardid", "OL46").putExtra("ooi_arg", "B46-0001");
        // recreate after setup stands for turning the screen.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, intent).setup().recreate().get();
        Fragment shown = map.getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
        // Detaching and attaching the same fragment, each committed at once, destroys and rebuilds
        // its view as a return from the back stack does.
        map.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        map.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        WebView page = map.findViewById(R.id.maplayout);
        String url = server.baseUrl() + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=OL46&ooi=B46-0001";
        // Only the prefix is checked, because the locale parameter follows the device.
        assertTrue(shadowOf(page).getLastLoadedUrl().startsWith(url + "&locale="));

        shadowOf(map).clickMenuItem(R.id.action_location);
        PermissionsRequest asked = shadowOf(map).getLastRequestedPermission();
        // The request code and both location permissions are pinned, so the results passed below
        // reach the same handler.
        assertEquals(1236, asked.requestCode);
        assertArrayEquals(new String[]{ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION}, asked.requestedPermissions);
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // With both denied, the activity answers with the toast instead of asking for a fix.
        map.onRequestPermissionsResult(1236, asked.requestedPermissions, denied);
        assertEquals("Cannot get locations permission", ShadowToast.getTextOfLatestToast());

        // Granting on the shadow application as well makes platform permission checks pass, not
        // only the reported result.
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        map.onRequestPermissionsResult(1236, asked.requestedPermissions, granted);
        // The fix is stamped with the current time; its coordinates 13.75 and 100.5 reappear as
        // written in the page URL.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(13.75);
        fix.setLongitude(100.5);
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(LocationManager.class)).simulateLocation(fix);
        // The reloaded page puts lat and lon between ooi and locale; waitFor covers the
        // asynchronous reload.
        StandInApp.waitFor(() -> shadowOf(page).getLastLoadedUrl().startsWith(url + "&lat=13.75&lon=100.5&locale="));
    }

    /** The map of a card the start has synced shows the card's branch and offers the search of its branches. */
    @Test
    public void cardsMapShowsItsBranchAndSearchesItsBranches() {
        // Launching the welcome screen with the signed-in account syncs the cards; the map below
        // needs OL46 in the card store.
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        StandInApp.waitFor(() -> {
            // LIKE without wildcards matches the id OL46 itself; the wait ends when exactly one
            // row holds it.
            try (Cursor c = app.getContentResolver().query(CardProvider.cardsUri, null, "card_id LIKE ?", new String[]{"OL46"}, null)) {
                return c.getCount() == 1;
            }
        });
        // Only cardid is passed, yet the page carries ooi=B46-0001, so the branch comes from the
        // synced card.
        MapActivity map = Robolectric.buildActivity(MapActivity.class, new Intent(app, MapActivity.class).putExtra("cardid", "OL46")).setup().get();
        String url = server.baseUrl() + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=OL46&ooi=B46-0001&locale=";
        assertTrue(shadowOf((WebView) map.findViewById(R.id.maplayout)).getLastLoadedUrl().startsWith(url));
        assertTrue(shadowOf(map).getOptionsMenu().findItem(R.id.action_search).isVisible());
        shadowOf(map).clickMenuItem(R.id.action_search);
        // The search starts BranchesActivity with the card's tags, bakery for OL46.
        Intent branches = shadowOf(map).getNextStartedActivity();
        assertEquals(BranchesActivity.class.getName(), branches.getComponent().getClassName());
        assertEquals("bakery", branches.getStringExtra("tags"));
    }

    @Test
    public void newsFailureShowsTheMessageThenReconnectShowsTheNews() {
        // Changing user 1001's token on the server makes the token the app kept from signIn fail
        // on the next request.
        JsonObject user = server.state.getAsJsonObject("users").getAsJsonObject("1001");
        user.addProperty("token", "tok-expired");
        NewsActivity news = Robolectric.buildActivity(NewsActivity.class).setup().get();
        View reconnect = news.findViewById(R.id.activity_news_reconnect);
        TextView message = news.findViewById(R.id.activity_news_msg);
        // The failure arrives asynchronously. Once reconnect shows, the server's message is
        // displayed and the progress bar is gone.
        StandInApp.waitFor(() -> reconnect.getVisibility() == View.VISIBLE);
        assertEquals("Invalid token", message.getText().toString());
        assertEquals(View.GONE, news.findViewById(R.id.activity_news_progress).getVisibility());

        // Restoring the token first lets the retry succeed.
        user.addProperty("token", "tok-1001-demo");
        reconnect.performClick();
        ListView grid = news.findViewById(R.id.activity_news_listview);
        // The list gets its adapter only after a successful load, so waiting on it ends the retry;
        // the message and reconnect are then hidden.
        StandInApp.waitFor(() -> grid.getAdapter() != null);
        assertTrue(grid.getAdapter().getCount() > 0);
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(View.GONE, reconnect.getVisibility());
    }

    /** The news screen turned (recreated): the restored news list is the only one. */
    @Test
    public void updatesScreenTurnedShowsOneNewsList() {
        // setup followed by recreate stands for a turn of the screen.
        org.robolectric.android.controller.ActivityController<UpdateActivity> updates = Robolectric.buildActivity(UpdateActivity.class).setup();
        updates.recreate();
        // One child in update_container means the restored list was not joined by a second one.
        assertEquals(1, ((android.view.ViewGroup) updates.get().findViewById(R.id.update_container)).getChildCount());
    }

    /** The product page comes from the shop's server; a product not for sale cannot be put in the cart. */
    @Test
    public void productPageShowsTheProductAndBuysOnlyWhatIsForSale() throws Exception {
        // The third product of shop OL46 in the server state, mapped by Gson into the Order the
        // screen takes as its product extra.
        JsonObject cake = server.state.getAsJsonObject("shop").getAsJsonObject("OL46").getAsJsonArray("products")
                .get(2).getAsJsonObject();
        Order order = new Gson().fromJson(cake, Order.class);
        OrderDetailActivity detail = Robolectric.buildActivity(OrderDetailActivity.class,
                new Intent(app, OrderDetailActivity.class).putExtra("product", order)).setup().get();
        String page = shadowOf((WebView) detail.findViewById(R.id.webview)).getLastLoadedUrl();
        // The page URL is built from the product's card id and product id.
        assertEquals(server.baseUrl() + "shop/productdetail?card_id=OL46&product_id=P463", page);
        // The page's HTML is fetched from the server directly to check that it names the product.
        assertTrue(StandInApp.fetch(page).contains("<h1 id=\"name\">Chocolate Cake</h1>"));
        View buy = detail.findViewById(R.id.btBuy);
        // The product is not for sale, so the buy button is disabled. performClick still runs a
        // listener on a disabled view, so the activity not finishing also shows the click did not
        // close the screen.
        assertFalse(buy.isEnabled());
        buy.performClick();
        assertFalse(detail.isFinishing());
    }
}
