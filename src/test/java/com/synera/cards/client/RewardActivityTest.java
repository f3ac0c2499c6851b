/*
 * Walks the reward flow of card OL46 through the screens a user passes, card home, then the points
 * list, then the rewards screen, using open, started, signedIn, balance and app from the
 * statically imported CardExtrasArea. Each test signs in on its own, so the After method stops a
 * server only if one was started. Dialogs are read through the activity's useDialog and codeDialog
 * fields and through ShadowDialog. The server's balance is checked after each redeem, so that
 * points move only when a code is issued.
 */
package com.synera.cards.client;

import static com.synera.cards.client.CardExtrasArea.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/** The rewards of a card: the list, redeeming, and the rules the server and the screen hold to. */
@RunWith(RobolectricTestRunner.class)
public class RewardActivityTest {

    /**
     * Set by each test through signedIn; it stays null if the test fails before that, which is why
     * stopServer checks it.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            StandInApp.settle();
            server.stop();
        }
    }

    /** What the points screen's reward button starts, with the balance that screen shows. */
    private Intent rewardsIntent() {
        // The home opens with tab_id 4 and is expected to start PointList, whose started Intent is
        // opened next, not rebuilt by hand.
        CardHomeActivity home = open(CardHomeActivity.class,
                new Intent(app(), CardHomeActivity.class).putExtra("card_id", "OL46").putExtra("tab_id", 4));
        PointList points = open(PointList.class, started(home, PointList.class).intent);
        TextView button = points.findViewById(R.id.point_get_rewardn);
        // The test waits for the button to become enabled before clicking, so the Intent it starts
        // carries the balance that screen shows.
        StandInApp.waitFor(button::isEnabled);
        button.performClick();
        return started(points, RewardActivity.class).intent;
    }

    /** The rewards screen, once its list shows. */
    private RewardActivity rewards(Intent intent) {
        RewardActivity rewards = open(RewardActivity.class, intent);
        ListView list = rewards.findViewById(R.id.list_reward);
        // The test needs both an adapter and a visible list, since the list is hidden while the
        // retry state shows (see failedListOffersReconnect).
        StandInApp.waitFor(() -> list.getAdapter() != null && list.isShown());
        return rewards;
    }

    /**
     * Each row is inflated afresh with getView(i, null, list) and its title read; the order is the
     * adapter's, which the list assertions depend on.
     */
    private static List<String> names(RewardActivity rewards) {
        ListView list = rewards.findViewById(R.id.list_reward);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.reward_title)).getText().toString());
        }
        return names;
    }

    /** Taps the row's redeem button, and Yes in the confirmation when one shows. */
    private static void redeem(RewardActivity rewards, int row, boolean confirmed) {
        ListView list = rewards.findViewById(R.id.list_reward);
        // The latest dialog before the click is remembered, so that dialogAfter picks the
        // confirmation this click shows, not an earlier one.
        Dialog before = ShadowDialog.getLatestDialog();
        // A freshly built row view is clicked, not the one on screen, so the click handler must be
        // bound when getView builds the row.
        list.getAdapter().getView(row, null, list).findViewById(R.id.reward_redeem).performClick();
        if (confirmed) {
            ((AlertDialog) dialogAfter(before)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
    }

    private static String shown(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The receipt dialog once it shows; returns its code line after closing it with Done. */
    private static String codeAfterRedeem(RewardActivity rewards) {
        StandInApp.waitFor(() -> rewards.useDialog != null && rewards.useDialog.isShowing());
        String code = shown(rewards.useDialog, R.id.tv_coupon_code_use);
        rewards.useDialog.findViewById(R.id.bt_done).performClick();
        assertFalse(rewards.useDialog.isShowing());
        // Cleared, so that the next codeAfterRedeem waits for a fresh receipt instead of matching
        // this closed one.
        rewards.useDialog = null;
        return code;
    }

    @Test
    public void listThenRedeemShowsTheCodeUntilTheStockRunsOut() throws Exception {
        server = signedIn();
        RewardActivity rewards = rewards(rewardsIntent());
        assertEquals(List.of("Butter Croissant", "Bakery tote bag", "Coral Bakery mug"), names(rewards));
        Spinner filter = rewards.findViewById(R.id.spinner); // the rewards the 100 points pay for
        // Idling the main looper lets the spinner's listener run and refill the list.
        filter.setSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("Butter Croissant", "Coral Bakery mug"), names(rewards));
        // Back to all three rows, so the indexes below mean 0 croissant, 1 tote bag, 2 mug.
        filter.setSelection(0);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog before = ShadowDialog.getLatestDialog();
        redeem(rewards, 1, false); // 500 points, the user has 100
        assertEquals("Not enough points", ShadowToast.getTextOfLatestToast());
        // No new dialog: with too few points only the toast shows, and no confirmation.
        assertSame(before, ShadowDialog.getLatestDialog());

        redeem(rewards, 2, true);
        assertEquals("Code: R46-2", codeAfterRedeem(rewards));
        // 100 − 60 = 40 points for the mug.
        assertEquals(60, balance(server, "OL46"));

        // Cleared, so that the wait below matches only a toast from this second redeem.
        ShadowToast.reset();
        redeem(rewards, 2, true);
        StandInApp.waitFor(() -> "This reward is out of stock".equals(ShadowToast.getTextOfLatestToast()));
        // The balance stays at 60, so an out-of-stock refusal costs nothing.
        assertEquals(60, balance(server, "OL46"));

        redeem(rewards, 0, true); // the card image now comes from memory, within the load call
        assertEquals("Code: R46-3", codeAfterRedeem(rewards));
        // 60 − 30 = 30 for the croissant; the code moves from R46-2 to R46-3, so the refused
        // redeem used no code.
        assertEquals(30, balance(server, "OL46"));
    }

    /** A reward that needs the holder's ID asks for it and the card number, checks them, then redeems. */
    @Test
    public void idAndCardNumberAreCheckedBeforeTheyAreSent() throws Exception {
        server = signedIn();
        // Adds 500 points to OL46 on the server, so the tote bag in row 1 becomes affordable: 100
        // + 500 = 600, as read below.
        server.state.getAsJsonArray("points").add(JsonParser.parseString("{\"uid\":\"1001\",\"card_id\":\"OL46\","
                + "\"transaction_id\":\"T46-0002\",\"name\":\"Gift\",\"point\":500,\"at\":1700000001}"));
        RewardActivity rewards = rewards(rewardsIntent());
        redeem(rewards, 1, true);
        StandInApp.waitFor(() -> rewards.codeDialog != null && rewards.codeDialog.isShowing());
        AlertDialog form = rewards.codeDialog;
        // Twelve digits, one short of the thirteen that pass below, so the field shows Invalid
        // input.
        rewards.thaiIdInput.setText("123456789012");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals("Invalid input", rewards.thaiIdInput.getError().toString());

        rewards.thaiIdInput.setText("1234567890121");
        rewards.creditFirstInput.setText("1234");
        // A one-digit middle part is refused, and the two digits given later pass.
        rewards.creditSecondInput.setText("5");
        rewards.creditThirdInput.setText("7890");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(R.drawable.indicator_input_error, shadowOf(rewards.creditPassIcon.getDrawable()).getCreatedFromResId());
        assertTrue(form.isShowing());
        // Still 600: nothing is redeemed while the form stays open.
        assertEquals(600, balance(server, "OL46"));

        rewards.creditSecondInput.setText("56");
        form.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(form.isShowing());
        assertEquals("Code: R46-3", codeAfterRedeem(rewards));
        // 600 − 500 = 100 after the tote bag.
        assertEquals(100, balance(server, "OL46"));
    }

    /** A list the server refuses shows the retry state; reconnect loads it again, as the filter says. */
    @Test
    public void failedListOffersReconnect() throws Exception {
        server = signedIn();
        Intent intent = rewardsIntent();
        JsonObject user = server.state.getAsJsonObject("users").getAsJsonObject("1001");
        // Changing the stored token makes the server refuse the list request.
        user.addProperty("token", "revoked");
        // Opened after the change, with the Intent obtained earlier while the token was valid.
        RewardActivity rewards = open(RewardActivity.class, intent);
        View reconnect = rewards.findViewById(R.id.activity_reward_reconnect);
        StandInApp.waitFor(reconnect::isShown);
        assertTrue(rewards.findViewById(R.id.activity_reward_msg).isShown());
        // Restored, so that the retry succeeds.
        user.addProperty("token", "tok-1001-demo");
        ((Spinner) rewards.findViewById(R.id.spinner)).setSelection(1); // the rewards the 100 points pay for
        shadowOf(Looper.getMainLooper()).idle();
        reconnect.performClick();
        StandInApp.waitFor(() -> rewards.findViewById(R.id.list_reward).isShown());
        assertFalse(reconnect.isShown());
        // The reloaded list applies the filter chosen before reconnect.
        assertEquals(List.of("Butter Croissant", "Coral Bakery mug"), names(rewards));
    }
}
