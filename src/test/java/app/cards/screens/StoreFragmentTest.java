/*
 * Tests the store screen, the branches list and the map screen against the server, after signing
 * in the demo user. Lists are found through their fragment's tag, storefragment for the featured
 * list and allfragment for show-all, and cards are read back from the adapter by position. Screens
 * the store starts are not run by it: their intents are taken with Screens.started and built
 * separately, and results are fed back by hand. Cases are set up by changing the server's state in
 * place, such as removing a held card or changing the user's token.
 */
package app.cards.screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.SmsManager;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;

import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.synera.cards.client.BranchesActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.MapActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.StoreActivity;
import com.synera.cards.client.models.Branch;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import app.api.Urls;
import stubs.server.StandInServer;

/** The store of online cards, the branches of a card and its map, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class StoreFragmentTest {

    /**
     * Null when a test has not started it, so stopServer skips it.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            StandInApp.settle();
            server.stop();
        }
    }

    private StoreActivity store() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        return Robolectric.buildActivity(StoreActivity.class).setup().get();
    }

    private static RecyclerView list(StoreActivity store, String tag) {
        StoreFragment fragment = (StoreFragment) store.getSupportFragmentManager().findFragmentByTag(tag);
        // Null when the fragment is absent or its view is not up, so callers can keep polling
        // until it is.
        return fragment == null || fragment.getView() == null ? null : fragment.getView().findViewById(R.id.fragment_onlinecard);
    }

    private static String cardAt(RecyclerView list, int position) {
        RecyclerView.Adapter<?> adapter = list.getAdapter();
        // Null for a missing adapter or a position past the end, so waits can compare without
        // guarding.
        OnlineCard card = adapter == null || position >= adapter.getItemCount() ? null
                : (OnlineCard) ((app.cards.adapters.StoreAdapter) adapter).getItem(position);
        return card == null ? null : card.id;
    }

    @Test
    public void featuredThenShowAllThenSearch() throws Exception {
        StoreActivity store = store();
        RecyclerView featured = list(store, "storefragment");
        // Five children means the rows are laid out: cards at 2 and 3 and the show-all view at 4,
        // so findViewByPosition below finds them.
        StandInApp.waitFor(() -> "OL46".equals(cardAt(featured, 2)) && featured.getChildCount() == 5);
        assertEquals("OL45", cardAt(featured, 3));
        View showAll = featured.getLayoutManager().findViewByPosition(4);
        assertEquals(R.id.showall, showAll.getId());

        showAll.performClick();
        // Show-all swaps in the allfragment list; Back then returns to the featured one.
        StandInApp.waitFor(() -> list(store, "allfragment") != null && "OL45".equals(cardAt(list(store, "allfragment"), 1)));
        store.onBackPressed();

        MenuItem search = shadowOf(store).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("bakery", false);
        StandInApp.waitFor(() -> "OL46".equals(cardAt(list(store, "storefragment"), 0))
                && cardAt(list(store, "storefragment"), 1) == null);
    }

    /** A free card the user does not hold: its information subscribes to it; the card is held and the store marks it. */
    @Test
    public void freeCardSubscribedFromItsInformation() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        JsonArray held = server.state.getAsJsonObject("users").getAsJsonObject("1001").getAsJsonArray("cards");
        // Removing OL46 from user 1001's held cards makes the store offer it as not held; the same
        // array is checked afterwards.
        held.remove(new JsonPrimitive("OL46"));
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        RecyclerView featured = list(store, "storefragment");
        StandInApp.waitFor(() -> "OL46".equals(cardAt(featured, 2)) && featured.getChildCount() == 5);
        featured.getLayoutManager().findViewByPosition(2).performClick();
        Intent open = Screens.started(store, InformationActivity.class);

        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, open).setup().get();
        View subscribe = info.findViewById(R.id.info_subscribe);
        assertEquals(View.VISIBLE, subscribe.getVisibility());
        subscribe.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.waitFor(() -> subscribe.getVisibility() == View.GONE);
        // The held array now contains OL46 again, added by the server.
        assertTrue(held.contains(new JsonPrimitive("OL46")));
        // The info screen's result is handed to the store by hand, as on returning from it; the
        // store then marks the adapter's card subscribed.
        shadowOf(store).receiveResult(open, shadowOf(info).getResultCode(), shadowOf(info).getResultIntent());
        assertTrue(((OnlineCard) ((app.cards.adapters.StoreAdapter) featured.getAdapter()).getItem(2)).isSubscribed);
    }

    /** A priced card the user does not hold: its information subscribes to it by SMS, at its price. */
    @Test
    public void pricedCardAsksForItsPriceBySmsFromItsInformation() throws Exception {
        StoreActivity store = store();
        RecyclerView featured = list(store, "storefragment");
        // OL45 is a priced card the user does not hold.
        StandInApp.waitFor(() -> "OL45".equals(cardAt(featured, 3)) && featured.getChildCount() == 5);
        featured.getLayoutManager().findViewByPosition(3).performClick();
        InformationActivity info = Robolectric.buildActivity(InformationActivity.class, Screens.started(store, InformationActivity.class)).setup().get();
        View subscribe = info.findViewById(R.id.info_subscribe);
        StandInApp.waitFor(() -> subscribe.getVisibility() == View.VISIBLE);
        subscribe.performClick();
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The SMS confirmation quotes the price, formatted into the app's own string with 10.
        StandInApp.waitFor(() -> info.getString(R.string.MSG_SMS_CONFIRM_MSG, "10")
                .equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage())));
    }

    @Test
    public void failedListOffersARetry() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        JsonObject user = server.state.getAsJsonObject("users").getAsJsonObject("1001");
        // With the stored token changed, the server refuses the list, so the store shows its
        // message and retry button.
        user.addProperty("token", "expired");
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class).setup().get();
        View retry = store.findViewById(R.id.activity_store_reconnect);
        StandInApp.waitFor(() -> retry.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, store.findViewById(R.id.activity_store_msg).getVisibility());

        // Setting the token back lets the retry load the list.
        user.addProperty("token", "tok-1001-demo");
        retry.performClick();
        RecyclerView featured = list(store, "storefragment");
        StandInApp.waitFor(() -> "OL46".equals(cardAt(featured, 0)));
        assertEquals(View.GONE, retry.getVisibility());
    }

    @Test
    public void smsPurchaseCancelledSendsNothing() throws Exception {
        StoreActivity store = store();
        StoreFragment fragment = (StoreFragment) store.getSupportFragmentManager().findFragmentByTag("storefragment");
        // Cleared first so a null afterwards shows that this test sent nothing.
        shadowOf(SmsManager.getDefault()).clearLastSentTextMessageParams();
        // Called directly with card id, name, text and number, without going through the list.
        fragment.confirmSMS("OL45", "Coral Coffee Club", "SUB 45", "4545");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Idling runs whatever the negative button posted.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertNull(shadowOf(SmsManager.getDefault()).getLastSentTextMessageParams());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void branchesFilteredThenOneOpensOnTheMapAndIsShared() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        BranchesActivity branches = Robolectric.buildActivity(BranchesActivity.class,
                new Intent().putExtra("tags", "bakery").putExtra("cardid", "OL46")).setup().get();
        RecyclerView list = branches.findViewById(R.id.fragment_onlinecard);
        StandInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 2);
        MenuItem search = shadowOf(branches).getOptionsMenu().findItem(R.id.action_search);
        search.expandActionView();
        ((SearchView) search.getActionView()).setQuery("ari", false);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("B46-0002", ((Branch) ((app.cards.adapters.BranchAdapter) list.getAdapter()).getItem(0)).id);
        StandInApp.waitFor(() -> list.getChildCount() == 1);
        list.getChildAt(0).performClick();
        Intent open = Screens.started(branches, MapActivity.class);
        // back from the map, the list's view made again (as from the back stack) shows the same branches, once
        BranchListFragment shown = (BranchListFragment) branches.getSupportFragmentManager().findFragmentByTag("branches");
        // Detaching and attaching with commitNow rebuilds the fragment's view as a back-stack
        // return does; the checks below show the list comes back once, not doubled.
        branches.getSupportFragmentManager().beginTransaction().detach(shown).commitNow();
        branches.getSupportFragmentManager().beginTransaction().attach(shown).commitNow();
        StandInApp.settle();
        RecyclerView again = branches.findViewById(R.id.fragment_onlinecard);
        assertEquals(View.VISIBLE, again.getVisibility());
        assertEquals(1, again.getAdapter().getItemCount());

        MapActivity map = Robolectric.buildActivity(MapActivity.class, open).setup().get();
        String url = shadowOf((WebView) map.findViewById(R.id.maplayout)).getLastLoadedUrl();
        // The map page is loaded with the card id, the branch id and the locale.
        assertEquals(Urls.BASE_URL + "sites/all/modules/longdocard/card_v2/store_map.php?card_id=OL46&ooi=B46-0002&locale=en", url);
        // The first object of the page's stores array is taken as the data handed to onData below.
        Matcher stores = Pattern.compile("var stores=\\[(\\{[^}]*\\})").matcher(StandInApp.fetch(url));
        // find must succeed, or group throws IllegalStateException.
        stores.find();
        // Share is pressed before the data arrives; the chooser is only checked after onData.
        shadowOf(map).clickMenuItem(R.id.action_share);
        StoreMapFragment fragment = (StoreMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.mapcontainer);
        fragment.onData(stores.group(1));
        Intent chooser = shadowOf(map).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The share text travels inside the chooser intent.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://map.synera.com/p/B46-0002", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
