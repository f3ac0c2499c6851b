/*
 * Tests ShopSearch for card OL46. It covers keywords typed in the shop's search bar and kept as
 * suggestions per card, and buying straight from the results. It also covers a keyword search
 * surviving recreation and failures caused by removing the shop's products from the server's
 * state. The screens are opened with the card_arg and kerword_arg extras, as the shop would open
 * them. Results are read from ShopProductListFragment and suggestions from ShopSuggestFragment.
 */
package com.synera.cards.client.newhome;

import static com.synera.cards.client.newhome.ShopArea.app;
import static com.synera.cards.client.newhome.ShopArea.open;
import static com.synera.cards.client.newhome.ShopArea.page;
import static com.synera.cards.client.newhome.ShopArea.row;
import static com.synera.cards.client.newhome.ShopArea.text;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.StandInApp;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import app.api.AppUtils;
import app.cards.screens.ShopProductListFragment;
import app.cards.screens.ShopSuggestFragment;
import stubs.server.StandInServer;

/** The shop's search screen: keywords, their history and a failed search. */
@RunWith(RobolectricTestRunner.class)
public class ShopSearchTest {

    private StandInServer server;

    @Before
    public void start() throws Exception {
        server = ShopArea.start(true);
    }

    @After
    public void close() {
        ShopArea.close(server);
    }

    /** A keyword searched from the shop's search bar is kept; the next search screen offers it and searches it again. */
    @Test
    public void searchedKeywordIsOfferedNextTime() {
        ShopList shop = ShopArea.shop().get();
        shadowOf(shop).clearNextStartedActivities();
        // A down event followed by an up event imitates one tap on the search bar.
        for (int action : new int[]{MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            shop.findViewById(R.id.msearch).dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        Intent opened = shadowOf(shop).getNextStartedActivity();
        // The queue must hold exactly one screen, so a single tap may start only one search.
        assertNull(shadowOf(shop).getNextStartedActivity()); // a tap opens one search screen
        assertEquals(ShopSearch.class.getName(), opened.getComponent().getClassName());
        // A search opened from the bar has no kerword_arg.
        assertNull(opened.getStringExtra("kerword_arg"));
        ShopSearch search = open(ShopSearch.class, opened).get();
        // Before any search, the suggestion page shows its no-content view.
        assertTrue(page(search, ShopSuggestFragment.class).findViewById(R.id.nocontent_text).isShown());
        StandInApp.waitFor(() -> search.searchView.getAdapter() != null && search.searchView.getAdapter().getCount() == 5);

        search.searchView.setText("sourdough");
        // The main looper is run until idle, so the text change is handled before the search
        // action reads it.
        shadowOf(Looper.getMainLooper()).idle();
        search.searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertEquals(asList("Sourdough Loaf"), ShopArea.results(search));
        // Only the keyword that was searched is kept for the card.
        assertEquals(asList("sourdough"), AppUtils.getSuggestions(app(), "OL46"));
        // Changing the text alone, with no search action, leaves the results page showing the
        // no-products text.
        search.searchView.setText("baguette");
        View results = page(search, ShopProductListFragment.class);
        StandInApp.waitFor(() -> text(results.findViewById(R.id.nocontent_text)).equals(app().getString(R.string.no_products)));

        // A new search screen built from the same intent offers the kept keyword as its first
        // suggestion.
        ShopSearch again = open(ShopSearch.class, opened).get();
        View offered = row(page(again, ShopSuggestFragment.class).findViewById(R.id.order_list), 0);
        assertEquals("sourdough", text(offered.findViewById(R.id.suggest_item)));
        offered.performClick();
        // Clicking the suggestion puts it in the field and searches it again.
        assertEquals("sourdough", text(again.searchView));
        assertEquals(asList("Sourdough Loaf"), ShopArea.results(again));
    }

    /** A found product's Buy puts it into the cart (a product with a try-on offers Try instead). */
    @Test
    public void foundProductIsBoughtFromTheResults() {
        ShopSearch search = open(ShopSearch.class, new Intent(app(), ShopSearch.class)
                .putExtra("card_arg", "OL46").putExtra("kerword_arg", "sourdough")).get();
        View buy = row(page(search, ShopProductListFragment.class).findViewById(R.id.list), 0).findViewById(R.id.order_action);
        // An ordinary product offers Buy rather than Try.
        assertEquals(app().getString(R.string.order_action_buy), text(buy));
        buy.performClick();
        JsonObject carts = server.state.getAsJsonObject("carts");
        // The cart for user 1001 on OL46 must hold exactly one item, namely P462.
        StandInApp.waitFor(() -> carts.has("1001:OL46") && carts.getAsJsonObject("1001:OL46").getAsJsonArray("items").size() == 1);
        assertEquals("P462", carts.getAsJsonObject("1001:OL46").getAsJsonArray("items").get(0).getAsJsonObject()
                .get("credit_product_id").getAsString());
    }

    /** A keyword search the system recreates shows that search once more, under its title, in one page. */
    @Test
    public void keywordSearchOutlivesRecreation() {
        // recreate() destroys the screen and builds it again from its saved state.
        ShopSearch search = open(ShopSearch.class, new Intent(app(), ShopSearch.class)
                .putExtra("card_arg", "OL46").putExtra("kerword_arg", "sourdough")).recreate().get();
        assertEquals("sourdough", search.getSupportActionBar().getTitle().toString());
        assertEquals(asList("Sourdough Loaf"), ShopArea.results(search));
        // Exactly one fragment sits in the container, so recreation did not add a second results
        // page.
        assertEquals(1, search.getSupportFragmentManager().getFragments().stream().filter(f -> f.getId() == R.id.container).count());
    }

    /** A try-on whose products the server can't give shows why and opens no camera step. */
    @Test
    public void failedTryOnShowsItsError() {
        // The "cap" search lists the try-on product first, and its action button is read before
        // the data is removed.
        ShopSearch search = open(ShopSearch.class, new Intent(app(), ShopSearch.class)
                .putExtra("card_arg", "OL46").putExtra("kerword_arg", "cap")).get();
        View tryOn = row(page(search, ShopProductListFragment.class).findViewById(R.id.list), 0).findViewById(R.id.order_action);
        server.state.getAsJsonObject("shop").remove("OL46");
        // Clearing the queue means the null check sees only what the click started.
        shadowOf(search).clearNextStartedActivities();
        tryOn.performClick();
        StandInApp.waitFor(() -> "This card has no shop".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(search).getNextStartedActivity());
    }

    /** A search the server refuses shows the network error and a RETRY that searches again. */
    @Test
    public void failedSearchRetries() {
        // The shop's data is removed before the screen opens, so the first search fails.
        JsonElement shop = server.state.getAsJsonObject("shop").remove("OL46");
        ShopSearch search = open(ShopSearch.class, new Intent(app(), ShopSearch.class)
                .putExtra("card_arg", "OL46").putExtra("kerword_arg", "#*")).get();
        View results = page(search, ShopProductListFragment.class);
        // The snackbar shows the server's message, with an action button.
        StandInApp.waitFor(() -> search.findViewById(R.id.snackbar_action) != null);
        assertEquals("This card has no shop", text(search.findViewById(R.id.snackbar_text)));
        // The results page falls back to its empty view with the network error text.
        assertEquals(app().getString(R.string.MSG_NETWORK_ERROR), text(results.findViewById(R.id.nocontent_text)));
        assertTrue(results.findViewById(R.id.empty).isShown());

        // The data is restored first, so RETRY finds products.
        server.state.getAsJsonObject("shop").add("OL46", shop);
        View retry = search.findViewById(R.id.snackbar_action);
        assertEquals("RETRY", text(retry));
        retry.performClick();
        // With the data back, the "#*" search lists all five products and hides the empty view.
        assertEquals(5, ShopArea.results(search).size());
        assertEquals(View.GONE, results.findViewById(R.id.empty).getVisibility());
    }
}
