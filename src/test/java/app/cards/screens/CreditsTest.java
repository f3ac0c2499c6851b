/*
 * Checks a card's credits screens against the server OrderArea signs in to. CreditList shows each
 * credit's balance and opens CreditsActivity, the credit's store, with the credit's id. Each test
 * signs in itself and may edit server.state first, for example to add a transaction or to remove
 * the card's credits. The updatecredit broadcast plays the part of a pushed change and makes an
 * open list reload. Activity results and lifecycle steps are driven by hand through
 * ActivityController and shadows, and OrderArea.close tears down afterwards.
 */
package app.cards.screens;

import static app.cards.screens.OrderArea.open;
import static app.cards.screens.OrderArea.row;
import static app.cards.screens.OrderArea.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.newhome.CreditList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.OrderRoutes;
import stubs.server.StandInServer;

/** A card's credits: the list, one credit's store, buying a package with LINE Pay. */
@RunWith(RobolectricTestRunner.class)
public class CreditsTest {

    @After
    public void close() {
        OrderArea.close();
    }

    private static RecyclerView list(Activity activity) {
        // CreditList and CreditsActivity both keep their list under R.id.listview, so one helper
        // serves either screen.
        return OrderArea.view(activity, R.id.listview);
    }

    @Test
    public void creditListOpensTheCreditStore() throws Exception {
        StandInServer server = OrderArea.signedIn();
        CreditList credits = open(CreditList.class, new Intent().putExtra("card_id", "OL46")).get();
        View credit = row(list(credits), 0);
        // The seeded credit shows its title and a balance of 500.00.
        assertEquals("Bakery credit", text(credit.findViewById(R.id.title)));
        assertEquals("500.00", text(credit.findViewById(R.id.point)));
        // Tapping the row starts the store with the credit's id as cdid.
        credit.performClick();
        Intent intent = Screens.started(credits, CreditsActivity.class);
        assertEquals("C461", intent.getStringExtra("cdid"));

        ActivityController<CreditsActivity> storeScreen = open(CreditsActivity.class, intent);
        CreditsActivity store = storeScreen.get();
        // In the store, row 0 is a header repeating the balance and row 1 is the Top up entry. The
        // action bar carries the credit's name.
        View header = row(list(store), 0);
        assertEquals("500.00", text(header.findViewById(R.id.point)));
        assertEquals("Top up", text(row(list(store), 1).findViewById(R.id.title)));
        assertEquals("Bakery credit", store.getSupportActionBar().getTitle());
        assertTrue(store.canBuy());
        // Pausing and resuming must not register a second receiver: exactly one receiver whose
        // class is nested in CreditsActivity remains.
        storeScreen.pause().resume(); // the screen turned off and on: one receiver stays
        assertEquals(1, shadowOf(OrderArea.app).getRegisteredReceivers().stream()
                .filter(r -> r.getBroadcastReceiver().getClass().getEnclosingClass() == CreditsActivity.class).count());

        // A copy of the first transaction with an amount of 100 raises the balance from 500.00 to
        // 600.00 once the list reloads on updatecredit.
        JsonObject topUp = server.state.getAsJsonArray("credit_transactions").get(0).getAsJsonObject().deepCopy();
        topUp.addProperty("amount", 100);
        server.state.getAsJsonArray("credit_transactions").add(topUp);
        credits.sendBroadcast(new Intent("updatecredit").setPackage(credits.getPackageName())); // a pushed credit shows on the list
        StandInApp.waitFor(() -> "600.00".equals(text(row(list(credits), 0).findViewById(R.id.point))));
    }

    /** A credit code scanned at the counter: confirmed while the credit's store still loads, the credits are spent. */
    @Test
    public void scannedCodeSpendsTheCredits() throws Exception {
        OrderArea.signedIn();
        // The activity is only created, not started. The confirmation dialog is waited for before
        // start(), so it is confirmed while the store is still loading.
        ActivityController<CreditsActivity> screen = Robolectric.buildActivity(CreditsActivity.class, new Intent()
                .putExtra("cardid", "OL46").putExtra("cdid", "C461").putExtra("code", "ldcd://UD:9000046:C461:100:Bread")).create();
        StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        screen.start();
        // Confirming spends the credits, and success shows as a toast. The controller is stopped
        // and destroyed by hand because it was built directly rather than through open.
        OrderArea.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
        StandInApp.waitFor(() -> screen.get().getString(R.string.credit_used_success).equals(ShadowToast.getTextOfLatestToast()));
        screen.stop().destroy();
    }

    /** A code without an amount: the amount typed at the counter may start with its decimal point. */
    @Test
    public void anAmountTypedFromItsDecimalPoint() throws Exception {
        OrderArea.signedIn();
        // The amount dialog appears asynchronously after the screen opens, hence the wait for an
        // AlertDialog.
        open(CreditsActivity.class, new Intent().putExtra("cardid", "OL46").putExtra("cdid", "C461").putExtra("code", "ldcd://UD:9000046:C461:0"));
        StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() instanceof androidx.appcompat.app.AlertDialog);
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        EditText amount = dialog.findViewById(R.id.msg_amount);
        // A lone decimal point keeps the positive button disabled. .5 enables it, so a leading
        // point counts as soon as a digit follows.
        amount.setText(".");
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        amount.setText(".5");
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
    }

    /** The card's first credit comes after the list showed none. */
    @Test
    public void aFirstCreditReplacesNoCredits() throws Exception {
        StandInServer server = OrderArea.signedIn();
        // Removing the card's credits makes the list start empty. The removed value is kept so it
        // can be put back.
        JsonElement held = server.state.getAsJsonObject("credits").remove("OL46");
        CreditList credits = open(CreditList.class, new Intent().putExtra("card_id", "OL46")).get();
        View empty = OrderArea.view(credits, R.id.feed_empty);
        StandInApp.waitFor(() -> empty.getVisibility() == View.VISIBLE);
        // Putting the credits back and broadcasting updatecredit fills the list. Once row 0
        // exists, the empty view must be gone.
        server.state.getAsJsonObject("credits").add("OL46", held);
        credits.sendBroadcast(new Intent("updatecredit").setPackage(credits.getPackageName()));
        row(list(credits), 0);
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aCardTheUserDoesNotHoldIsClosed() throws Exception {
        OrderArea.signedIn();
        // The list for OL45 finishes itself with a toast saying the user is not a member of the
        // card.
        CreditList credits = open(CreditList.class, new Intent().putExtra("card_id", "OL45")).get();
        StandInApp.waitFor(() -> credits.isFinishing() && "You are not member of this card.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void aPackagePaidWithLinePayAddsTheCredits() throws Exception {
        StandInServer server = OrderArea.signedIn();
        OrderArea.lineInstalled();
        // The list is paused and stopped while the store covers it, so bringing it back later goes
        // through restart.
        ActivityController<CreditList> listScreen = open(CreditList.class, new Intent().putExtra("card_id", "OL46"));
        CreditList credits = listScreen.get();
        row(list(credits), 0).performClick();
        listScreen.pause().stop();
        ActivityController<CreditsActivity> controller = open(CreditsActivity.class, Screens.started(credits, CreditsActivity.class));
        CreditsActivity store = controller.get();
        // The buy menu is used only once canBuy is true. Its fragment, tagged buyfragment, can be
        // found after idling the main looper.
        StandInApp.waitFor(store::canBuy);
        shadowOf(store).clickMenuItem(R.id.action_buy_credit);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        RecyclerView prices = store.getSupportFragmentManager().findFragmentByTag("buyfragment").getView().findViewById(R.id.listview);
        // Price row 1 is chosen and confirmed, and the store then opens the payment page with
        // ACTION_VIEW.
        row(prices, 1).performClick();
        OrderArea.press(ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);

        Intent pay = OrderArea.startedForResult(store, Intent.ACTION_VIEW).intent;
        // The page behind the intent's data URL still says unpaid.
        String page = StandInApp.fetch(pay.getDataString());
        assertTrue(page, page.contains("<p id=\"status\">unpaid</p>"));
        // The store is stopped and restarted as if something covered it, then receives
        // RESULT_CANCELED. It finishes, the payment stays unpaid and the balance is still 500.00.
        controller.pause().stop();
        controller.restart();
        shadowOf(store).receiveResult(pay, Activity.RESULT_CANCELED, null);
        assertTrue(store.isFinishing());
        assertEquals("unpaid", server.state.getAsJsonObject("linepay").getAsJsonObject(pay.getData().getQueryParameter("payment")).get("status").getAsString());
        assertEquals("500.00", text(row(list(credits), 0).findViewById(R.id.point)));

        // With the payment marked paid on the server, bringing the list back shows 1,050.00: the
        // package from row 1 added 550.00 to the 500.00.
        OrderRoutes.setPaid(server, pay.getData().getQueryParameter("payment"));
        listScreen.restart().resume();
        StandInApp.waitFor(() -> "1,050.00".equals(text(row(list(credits), 0).findViewById(R.id.point))));
    }
}
