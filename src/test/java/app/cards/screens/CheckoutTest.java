/*
 * Drives the card's shop under Robolectric against the server OrderArea signs in to, and checks
 * the screens against that server's JSON state. Each test starts signed in and ends with
 * OrderArea.close. openCart opens CheckoutActivity and waits for the cart. review builds on
 * openCart: it presses pay, then picks payment and shipment by their position in the pick dialogs.
 * Tests follow each started intent by opening the next activity with it, and feed activity results
 * back by hand through Robolectric's shadows.
 */
package app.cards.screens;

import static app.cards.screens.OrderArea.dialog;
import static app.cards.screens.OrderArea.open;
import static app.cards.screens.OrderArea.row;
import static app.cards.screens.OrderArea.server;
import static app.cards.screens.OrderArea.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.api.AppUtils;
import app.cards.adapters.CheckoutReviewAdapter;

import com.google.gson.JsonObject;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.LinePayActivity;
import com.synera.cards.client.LineSandboxActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import stubs.server.OrderRoutes;

/** The cart of card OL46's shop, its checkout with each way to pay, and the order history. */
@RunWith(RobolectricTestRunner.class)
public class CheckoutTest {

    /**
     * Set by openCart, directly or through review, so it must run before any assertion that reads
     * the intents checkout started or its result.
     */
    private CheckoutActivity checkout;

    @Before
    public void signIn() throws Exception {
        // Every test needs a signed-in user before a screen opens, because the cart, the orders
        // and the history are fetched for that user.
        OrderArea.signedIn();
    }

    @After
    public void close() {
        // Paired with signIn, so one test's screens and server state do not carry into the next.
        OrderArea.close();
    }

    /** Checkout as the shop opens it, once the cart has come. */
    private CheckoutFragment openCart() {
        // The card id extra must match the card whose cart the test seeded with OrderArea.cart, or
        // the cart loads empty.
        checkout = open(CheckoutActivity.class, new Intent().putExtra("cardid", "OL46").putExtra("cardname", "Coral Bakery")).get();
        CheckoutFragment cart = (CheckoutFragment) content();
        // The cart loads asynchronously. It is ready either when its adapter is set or, for a cart
        // that cannot be paid, when pay has been disabled. Waiting for either keeps an empty cart
        // from hanging the wait.
        StandInApp.waitFor(() -> cart.itemAdapter != null || !cart.payButton.isEnabled());
        return cart;
    }

    private Fragment content() {
        // Fragment transactions are posted to the main looper, so idling it first makes the
        // fragment just committed (cart or review) findable in R.id.content.
        shadowOf(Looper.getMainLooper()).idle();
        return checkout.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    private JsonObject serverCart() {
        // Carts are kept under the user id joined to the card id. 1001 is the same key the
        // signed-in user is stored under in users.
        return server.state.getAsJsonObject("carts").getAsJsonObject("1001:OL46");
    }

    private JsonObject order(int index) {
        // Index 0 is the first entry of the server's order list, the only order each paying test
        // here places.
        return server.state.getAsJsonArray("orders").get(index).getAsJsonObject();
    }

    @Test
    public void cartChangesQuantitiesAndEmpties() {
        // The totals below fix the prices. Both items give 165.00, and raising row 0 to two gives
        // 210.00, so row 0 costs 45.00 and row 1 costs 120.00.
        OrderArea.cart("P461", 1, "P462", 1);
        CheckoutFragment cart = openCart();
        assertEquals("Total 165.00 THB", text(cart.totalPriceView));
        // max_item raises the row's quantity by one. The new total shows asynchronously, hence the
        // wait rather than an immediate assert.
        row(cart.itemList, 0).findViewById(R.id.max_item).performClick();
        StandInApp.waitFor(() -> text(cart.totalPriceView).equals("Total 210.00 THB"));
        // After the reload that follows the change, the list still carries exactly one item
        // decoration.
        assertEquals(1, cart.itemList.getItemDecorationCount());
        // The change reached the server: the first item's numorder is now 2.
        assertEquals(2, serverCart().getAsJsonArray("items").get(0).getAsJsonObject().get("numorder").getAsInt());
        row(cart.itemList, 1).findViewById(R.id.item_delete).performClick();
        // With one of two items deleted, the adapter still reports 2 entries, so its count is not
        // the number of items alone.
        StandInApp.waitFor(() -> cart.itemList.getAdapter().getItemCount() == 2);
        row(cart.itemList, 0).findViewById(R.id.item_delete).performClick();
        // Removing the last item shows the empty view. The wait ends there, and pay must then be
        // disabled and the server cart empty.
        StandInApp.waitFor(() -> text(cart.emptyView).equals("No items"));
        assertFalse(cart.payButton.isEnabled());
        assertEquals(0, serverCart().getAsJsonArray("items").size());
    }

    /** The review of the cart with the payment (and shipment) chosen, as a user picks them. */
    private ReviewCheckoutFragment review(int payment, int shipment) {
        // Two of the 45.00 item make 90.00. The history dialogs and the -90 credit spend below
        // rely on this total.
        OrderArea.cart("P461", 2);
        openCart().payButton.performClick();
        // Pay on the cart replaces the cart with the review fragment in the same container, which
        // content() finds after idling the looper.
        ReviewCheckoutFragment review = (ReviewCheckoutFragment) content();
        StandInApp.waitFor(() -> review.adapter != null);
        // Row 2 of the review list holds both pickers. Each picker opens an AlertDialog list, and
        // the choice is a click on that position of the dialog's ListView. The payment positions
        // used here are 0 at the shop, 1 LINE Pay and 2 credits; shipment 1 is delivery.
        row(review.recyclerView, 2).findViewById(R.id.review_payment_method).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, payment, payment);
        // The shipment picker works the same way, on the dialog opened after the payment one
        // closed.
        row(review.recyclerView, 2).findViewById(R.id.review_shipment_method).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, shipment, shipment);
        return review;
    }

    @Test
    public void orderPaidAtTheShopShowsInTheHistoryAndIsOrderedAgain() {
        // Paying at the shop goes straight to the order's history entry and finishes checkout. The
        // order is left with status P and the server cart is emptied.
        review(0, 0).payNowButton.performClick();
        Intent status = Screens.started(checkout, OrderHistoryActivity.class);
        assertTrue(checkout.isFinishing());
        assertEquals("O46-0001", status.getStringExtra("arg_orderid"));
        assertEquals("P", order(0).get("status").getAsString());
        assertEquals(0, serverCart().getAsJsonArray("items").size());

        // The intent names the order, so opening the history with it shows that order's dialog at
        // once, without a tap.
        OrderHistoryActivity history = open(OrderHistoryActivity.class, status).get();
        dialog("Pending\n\n2 × Butter Croissant\nTotal 90.00 THB");
        ShadowDialog.getLatestDialog().dismiss();
        // Tapping the row shows the same dialog again. Its positive button reorders: the history
        // finishes with RESULT_REORDER and the server cart gets the two items back.
        row(OrderArea.view(history, R.id.order_list), 0).findViewById(R.id.item_click).performClick();
        OrderArea.press(dialog("Pending\n\n2 × Butter Croissant\nTotal 90.00 THB"), DialogInterface.BUTTON_POSITIVE);
        StandInApp.waitFor(history::isFinishing);
        assertEquals(OrderHistoryActivity.RESULT_REORDER, shadowOf(history).getResultCode());
        assertEquals(2, serverCart().getAsJsonArray("items").get(0).getAsJsonObject().get("numorder").getAsInt());
    }

    @Test
    public void orderPaidWithCreditsUsesTheCredit() {
        // Paying with credits stays in the app. A success dialog shows, checkout then finishes
        // with RESULT_OK, and the order is C at once.
        review(2, 0).payNowButton.performClick();
        OrderArea.press(dialog("Used credits successfully."), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(checkout).getResultCode());
        assertTrue(checkout.isFinishing());
        assertEquals("C", order(0).get("status").getAsString());
        // This history is opened by card id rather than by order id, so it lists the orders
        // instead of showing a dialog.
        OrderHistoryActivity history = open(OrderHistoryActivity.class, new Intent().putExtra("arg_cardid", "OL46")).get();
        TextView status = row(OrderArea.view(history, R.id.order_list), 0).findViewById(R.id.order_status);
        assertEquals("Paid", text(status));
        // A paid order's status is drawn in this green.
        assertEquals(Color.parseColor("#42b88e"), status.getCurrentTextColor());
        AppUtils.markUpdated(history, "updateorderstatus"); // a pushed order status reloads the list
        shadowOf(Looper.getMainLooper()).idle();
        // The reload is done when neither the progress view nor the no-content text is visible.
        // The list has then been fetched again without error.
        StandInApp.waitFor(() -> history.findViewById(R.id.progress).getVisibility() == View.GONE
                && history.findViewById(R.id.nocontent_text).getVisibility() == View.GONE);
        // Entry 1 is the transaction this payment added: -90 for the 90.00 order.
        JsonObject used = server.state.getAsJsonArray("credit_transactions").get(1).getAsJsonObject();
        assertEquals(-90, used.get("amount").getAsInt());
    }

    @Test
    public void orderPaidWithLinePayIsPaidOnlyWhenLinePaySaysSo() throws Exception {
        // With LINE marked as installed, payment position 1 goes through LinePayActivity.
        OrderArea.lineInstalled();
        review(1, 0).payNowButton.performClick();
        // Checkout starts LinePayActivity for a result and passes it the order id. The order
        // already exists on the server but stays N until the payment is confirmed.
        IntentForResult linePay = OrderArea.startedForResult(checkout, LinePayActivity.class.getName());
        assertEquals("O46-0001", linePay.intent.getStringExtra("ARG_ORDERID"));
        assertEquals("N", order(0).get("status").getAsString());

        // Each hop is opened by hand from its recorded intent. LinePayActivity starts the sandbox,
        // whose only content is a WebView, and that WebView's last loaded URL is the server's
        // payment page.
        LinePayActivity pay = open(LinePayActivity.class, linePay.intent).get();
        IntentForResult page = OrderArea.startedForResult(pay, LineSandboxActivity.class.getName());
        LineSandboxActivity sandbox = open(LineSandboxActivity.class, page.intent).get();
        WebView web = (WebView) ((ViewGroup) sandbox.findViewById(android.R.id.content)).getChildAt(0);
        String url = shadowOf(web).getLastLoadedUrl();
        // Fetching the same page shows the payment still unpaid.
        String shown = StandInApp.fetch(url);
        assertTrue(shown, shown.contains("<p id=\"status\">unpaid</p>"));
        // Following the page's back link through the WebViewClient finishes the sandbox the way a
        // user leaving without paying would.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, StandInApp.link(url, shown, "back"));
        assertTrue(sandbox.isFinishing());
        // The sandbox's result is handed to LinePayActivity by hand. With the payment still unpaid
        // on the server, it shows the payment error and the order stays N.
        shadowOf(pay).receiveResult(page.intent, shadowOf(sandbox).getResultCode(), shadowOf(sandbox).getResultIntent());
        dialog(pay.getString(R.string.msg_payment_error));
        assertEquals("N", order(0).get("status").getAsString());

        // The payment id is taken from the page URL's payment parameter. Marking it paid and
        // delivering the identical result again now leads to the history and RESULT_OK, so the
        // outcome follows the payment's state on the server, not the result code.
        OrderRoutes.setPaid(server, Uri.parse(url).getQueryParameter("payment"));
        shadowOf(pay).receiveResult(page.intent, shadowOf(sandbox).getResultCode(), shadowOf(sandbox).getResultIntent());
        assertEquals("O46-0001", Screens.started(pay, OrderHistoryActivity.class).getStringExtra("arg_orderid"));
        assertEquals(Activity.RESULT_OK, shadowOf(pay).getResultCode());
        // Checkout finishes only once LinePayActivity's OK result is passed back to it. The order
        // is then C.
        shadowOf(checkout).receiveResult(linePay.intent, Activity.RESULT_OK, null);
        assertTrue(checkout.isFinishing());
        assertEquals("C", order(0).get("status").getAsString());
    }

    /** LINE Pay opened again for the order opens only its new payment, not the last one as well. */
    @Test
    public void linePayOpenedAgainOpensOnlyItsNewPayment() {
        // The first LinePayActivity makes payment LP000001 and opens its page. A second one opened
        // with the same intent makes a new payment.
        OrderArea.lineInstalled();
        review(1, 0).payNowButton.performClick();
        Intent linePay = OrderArea.startedForResult(checkout, LinePayActivity.class.getName()).intent;
        OrderArea.startedForResult(open(LinePayActivity.class, linePay).get(), LineSandboxActivity.class.getName());
        LinePayActivity again = open(LinePayActivity.class, linePay).get();
        StringBuilder pages = new StringBuilder();
        // Each poll drains every activity the second screen has started so far and collects their
        // extra.url values. The wait passes once the new payment's page is among them and the
        // first payment's page never is.
        StandInApp.waitFor(() -> {
            for (IntentForResult i = shadowOf(again).getNextStartedActivityForResult(); i != null; i = shadowOf(again).getNextStartedActivityForResult()) {
                pages.append(i.intent.getStringExtra("extra.url")).append(' ');
            }
            return pages.indexOf("payment=LP000002") >= 0 && pages.indexOf("payment=LP000001") < 0;
        });
    }

    @Test
    public void orderHistoryRetriesAfterAnErrorThenShowsNoOrders() {
        // Changing the user's token on the server makes the history request fail. The failure is
        // shown as Invalid token in the no-content text.
        JsonObject user = server.state.getAsJsonObject("users").getAsJsonObject("1001");
        user.addProperty("token", "tok-expired");
        OrderHistoryActivity history = open(OrderHistoryActivity.class, new Intent().putExtra("arg_cardid", "OL46")).get();
        TextView message = OrderArea.view(history, R.id.nocontent_text);
        StandInApp.waitFor(() -> text(message).equals("Invalid token"));
        // Restoring the token and pressing the snackbar's action loads again. With no orders
        // placed, the same view then reads No orders yet.
        user.addProperty("token", "tok-1001-demo");
        history.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        StandInApp.waitFor(() -> text(message).equals("No orders yet"));
    }

    /** The review list's footer made without a listener shows, and takes a tap. */
    @Test
    public void reviewFooterWithoutAListener() {
        // An adapter given a null listener still builds view type 2, the footer with the pickers.
        // Tapping its payment picker must simply not throw; there is no other assertion.
        CheckoutReviewAdapter list = new CheckoutReviewAdapter(OrderArea.app, new ArrayList<>(), null);
        list.onCreateViewHolder(new FrameLayout(OrderArea.app), 2).itemView.findViewById(R.id.review_payment_method).performClick();
    }

    @Test
    public void deliveryNeedsAnAddress() {
        // Delivery (shipment position 1) adds 40.00 to the 90.00 of goods, giving 130.00.
        ReviewCheckoutFragment review = review(0, 1);
        assertEquals("Total 130.00 THB", text(review.totalPriceView));
        // Without an address, pay stops at a dialog. Checkout stays open and no order reaches the
        // server.
        review.payNowButton.performClick();
        dialog("Enter the delivery address");
        assertFalse(checkout.isFinishing());
        assertEquals(0, server.state.getAsJsonArray("orders").size());
        ((EditText) row(review.recyclerView, 2).findViewById(R.id.shipment_address)).setText("12 Sea Road");
        review.payNowButton.performClick();
        Screens.started(checkout, OrderHistoryActivity.class);
        assertEquals("12 Sea Road", order(0).get("address").getAsString());
    }
}
