/*
 * Tests the shop of card OL46, opened from the card home's shop tab after the card has been
 * synced. Each test drives ShopList or one of the screens it leads to, such as search, product
 * detail, try-on camera, order history and checkout. The intents those screens start are checked
 * through ShopArea. When a test needs it, the server's state is changed in the middle of the test,
 * for example by removing the shop's products to force failures or adding orders. Cart contents
 * are checked both on the server, under the key "1001:OL46", and in the cart badge.
 */
package com.synera.cards.client.newhome;

import static com.synera.cards.client.newhome.ShopArea.open;
import static com.synera.cards.client.newhome.ShopArea.page;
import static com.synera.cards.client.newhome.ShopArea.row;
import static com.synera.cards.client.newhome.ShopArea.started;
import static com.synera.cards.client.newhome.ShopArea.text;
import static com.synera.cards.client.newhome.ShopArea.texts;
import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LongCameraLegacyActivity;
import com.synera.cards.client.OrderDetailActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.models.Order;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import app.cards.screens.OrderHistoryFragment;
import app.cards.screens.ShopCategoryFragment;
import stubs.server.StandInServer;

/** The shop of card OL46, opened from the card home's shop tab: its pages and what they hand on to. */
@RunWith(RobolectricTestRunner.class)
public class ShopListTest {

    private StandInServer server;

    /**
     * Each test starts with OL46 synced, since the shop reads the card from the provider.
     */
    @Before
    public void start() throws Exception {
        server = ShopArea.start(true);
    }

    @After
    public void close() {
        ShopArea.close(server);
    }

    /**
     * Opens ShopSearch through ShopArea, so close destroys it.
     */
    private static ShopSearch search(Intent intent) {
        return open(ShopSearch.class, intent).get();
    }

    /** The home page lists the merchant's hot, recommended and all products; "more" lists them all on the search screen. */
    @Test
    public void homePageListsTheProductsAndMoreOpensTheSearch() {
        // The merchant's data gives two hot products, one recommended product and five products in
        // all.
        ShopList shop = ShopArea.shop().get();
        assertEquals(asList("Butter Croissant", "Chocolate Cake"), texts(shop.findViewById(R.id.hot_list), R.id.order_name));
        assertEquals(asList("Sourdough Loaf"), texts(shop.findViewById(R.id.recommended_list), R.id.order_name));
        assertEquals(5, texts(shop.findViewById(R.id.all_list), R.id.order_name).size());
        assertTrue(shop.findViewById(R.id.create_bar_home).isSelected());

        shop.findViewById(R.id.hot_label_more).performClick();
        Intent more = started(shop, ShopSearch.class);
        // The hot list's "more" opens search with "#hot" in the kerword_arg extra, which lists the
        // same two products.
        assertEquals("#hot", more.getStringExtra("kerword_arg"));
        assertEquals(asList("Butter Croissant", "Chocolate Cake"), ShopArea.results(search(more)));
    }

    /** The category page lists the shop's categories; a category opens the search screen on its products. */
    @Test
    public void categoryOpensTheSearchOnItsProducts() {
        ShopList shop = ShopArea.shop().get();
        // Switching to the category tab also marks its bottom-bar button as selected.
        shop.findViewById(R.id.create_bar_category).performClick();
        assertTrue(shop.findViewById(R.id.create_bar_category).isSelected());
        RecyclerView categories = page(shop, ShopCategoryFragment.class).findViewById(R.id.list);
        assertEquals(asList("Bread", "Cakes"), texts(categories, R.id.category_name));

        // Row 1 is "Cakes"; the search screen takes the category name as its title.
        row(categories, 1).performClick();
        ShopSearch search = search(started(shop, ShopSearch.class));
        assertEquals("Cakes", search.getSupportActionBar().getTitle().toString());
        assertEquals(asList("Chocolate Cake"), ShopArea.results(search));

        server.state.getAsJsonObject("shop").remove("OL46"); // a pull-to-refresh that brings no categories
        SwipeRefreshLayout swipe = page(shop, ShopCategoryFragment.class).findViewById(R.id.swipe_container);
        // The fragment's view model is loaded again while the refresh indicator is showing, which
        // imitates a pull-to-refresh.
        swipe.setRefreshing(true);
        ((ShopCategoryFragment) shop.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ShopCategoryFragment).findFirst().get()).initViewModel();
        // With no categories the list is hidden and the refresh indicator is turned off.
        StandInApp.waitFor(() -> !categories.isShown());
        assertFalse(swipe.isRefreshing());
    }

    /** The cart is offered only by a card whose shop sells (has_shop_buy 1). */
    @Test
    public void cartIsOfferedOnlyByACardThatSells() {
        ShopList shop = ShopArea.shop().get();
        // The cart action is visible for the synced card.
        assertTrue(shadowOf(shop).getOptionsMenu().findItem(R.id.action_add_order).isVisible());
        ContentValues noBuying = new ContentValues();
        noBuying.put("has_shop_buy", 0);
        // Only the card row in the provider changes. A search screen opened afterwards reads the
        // new flag when it builds its menu.
        ShopArea.app().getContentResolver().update(CardProvider.cardsUri, noBuying, "card_id LIKE ?", new String[]{"OL46"});
        ShopSearch search = search(new Intent(ShopArea.app(), ShopSearch.class).putExtra("card_arg", "OL46"));
        assertFalse(shadowOf(search).getOptionsMenu().findItem(R.id.action_add_order).isVisible());
    }

    /** A product bought on its detail page, opened from the home page, shows in the shop's cart badge. */
    @Test
    public void productBoughtFromTheHomePageShowsInTheCartBadge() {
        // The controller is kept, so the shop can be stopped and restarted around the detail page.
        ActivityController<ShopList> controller = ShopArea.shop();
        ShopList shop = controller.get();
        View badge = shop.findViewById(R.id.txtCount);
        // The badge is hidden while the cart is empty.
        assertEquals(View.GONE, badge.getVisibility());

        row(shop.findViewById(R.id.hot_list), 0).performClick();
        Intent detail = started(shop, OrderDetailActivity.class);
        // The first hot product reaches the detail page as a serialized Order with id P461.
        assertEquals("P461", ((Order) detail.getSerializableExtra("product")).credit_product_id);
        // The shop is stopped, as it would be with the detail page on top of it.
        controller.pause().stop();
        OrderDetailActivity product = open(OrderDetailActivity.class, detail).get();
        product.findViewById(R.id.btBuy).performClick();
        // Buying closes the detail page.
        assertTrue(product.isFinishing());
        // Bringing the shop back to the front must reload the cart, and the badge then shows 1.
        controller.restart().start().resume();
        StandInApp.waitFor(() -> badge.getVisibility() == View.VISIBLE && text(badge).equals("1"));
        // The server keeps carts under the key "user:card".
        assertEquals(1, server.state.getAsJsonObject("carts").getAsJsonObject("1001:OL46")
                .getAsJsonArray("items").size());

        ((View) badge.getParent()).performClick();
        // Clicking the badge's parent opens checkout for a result, with request code 3478.
        assertEquals(3478, ShopArea.startedForResult(shop, CheckoutActivity.class).requestCode);
    }

    /** A try-on product of the home page is found among the shop's products and opens the try-on's camera step. */
    @Test
    public void tryOnProductOpensTheCameraStep() {
        ShopList shop = ShopArea.shop().get();
        RecyclerView all = shop.findViewById(R.id.all_list);
        assertEquals("Baker's Cap", texts(all, R.id.order_name).get(3));
        // The product data is removed and kept, so that clicking the try-on fails and the data can
        // be put back later.
        JsonElement products = server.state.getAsJsonObject("shop").remove("OL46");
        // Clearing the queue means the null check below sees only what this click started.
        shadowOf(shop).clearNextStartedActivities();
        row(all, 3).performClick(); // the server can't give the products: its message, no camera step
        StandInApp.waitFor(() -> "This card has no shop".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(shop).getNextStartedActivity());
        server.state.getAsJsonObject("shop").add("OL46", products);
        row(all, 3).performClick();
        Intent tryOn = started(shop, LongCameraLegacyActivity.class);
        assertEquals("P464", ((Order) tryOn.getSerializableExtra("product")).credit_product_id);
        // The camera step gets the product, its position 3 in the list and all five products.
        assertEquals(3, tryOn.getIntExtra("position", -1));
        assertEquals(5, ((List<?>) tryOn.getSerializableExtra("products")).size());
    }

    /** My orders lists the user's orders; ordering one again from its page fills the cart and goes to checkout. */
    @Test
    public void myOrderOrderedAgainGoesToCheckout() {
        // The order is added before the shop opens, so My orders fetches it. Its one item is P462
        // with numorder 2.
        server.state.getAsJsonArray("orders").add(JsonParser.parseString("{\"id\":\"ORD46-7\",\"uid\":\"1001\","
                + "\"card_id\":\"OL46\",\"items\":[{\"credit_product_id\":\"P462\",\"product_name\":\"Sourdough Loaf\","
                + "\"numorder\":2,\"product_price\":120.0}],\"total\":240.0,\"fee\":0,\"status\":\"C\","
                + "\"status_name\":\"Delivered\",\"update_date\":1700000000,\"image\":\"client/getproductimg/P462\"}"));
        ShopList shop = ShopArea.shop().get();
        shop.findViewById(R.id.create_bar_myorders).performClick();
        View order = row(page(shop, OrderHistoryFragment.class).findViewById(R.id.order_list), 0);
        // The title prefixes the order id with "Order ID: ".
        assertEquals("Order ID: ORD46-7", text(order.findViewById(R.id.order_title)));
        assertEquals("Delivered", text(order.findViewById(R.id.order_status)));

        order.findViewById(R.id.item_click).performClick();
        IntentForResult opened = ShopArea.startedForResult(shop, OrderHistoryActivity.class);
        // Order history is opened for a result, with request code 102, and carries the card and
        // order ids.
        assertEquals(102, opened.requestCode);
        assertEquals("OL46", opened.intent.getStringExtra("arg_cardid"));
        assertEquals("ORD46-7", opened.intent.getStringExtra("arg_orderid"));
        OrderHistoryActivity history = open(OrderHistoryActivity.class, opened.intent).get();
        // Confirming the dialog's positive button orders the items again and finishes the history
        // screen.
        StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        StandInApp.waitFor(history::isFinishing);

        // Robolectric does not pass results back on its own, so the history screen's result is
        // handed to the shop here.
        shadowOf(shop).receiveResult(opened.intent, shadowOf(history).getResultCode(), shadowOf(history).getResultIntent());
        assertEquals(3478, ShopArea.startedForResult(shop, CheckoutActivity.class).requestCode);
        View badge = shop.findViewById(R.id.txtCount);
        // The reordered item had numorder 2, and the badge waits for "2".
        StandInApp.waitFor(() -> text(badge).equals("2"));
    }
}
