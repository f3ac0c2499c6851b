/*
 * Drives the coupon screen through Robolectric against a StandInServer that each test starts
 * before it signs in the demo user, then reads the server's JSON state to see whether a use was
 * recorded or refused. The After hook stops the server only when a test got far enough to start
 * one. Both tests share confirmUse, which answers the confirm dialog and returns the next dialog,
 * whose two text views carry the outcome.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import app.cards.screens.CouponListFragmentTest;
import stubs.server.StandInServer;

/** One coupon: used from the coupon list or from a scanned code, against the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CouponActivityTest {

    /**
     * Null until a test starts it, so stopServer can tell whether there is anything to stop.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            // StandInApp.settle runs before stop, so whatever it settles still has a running
            // server.
            StandInApp.settle();
            server.stop();
        }
    }

    /** Yes on the confirm dialog, then the result dialog the use shows. */
    private static AlertDialog confirmUse() {
        // Takes the latest dialog to be the confirm prompt, and the message check fails the test
        // early if it is not.
        AlertDialog confirm = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use this coupon now?", shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The result dialog is known only as a dialog other than the confirm one, so the wait
        // compares identity, not content.
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void couponFromTheListIsUsedAndMarked() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        CouponList coupons = Robolectric.buildActivity(CouponList.class, new Intent().putExtra("card_id", "OL46")).setup().get();
        // The coupon page is looked up again on every check because it may not exist yet, and the
        // list must show two rows before position 1 is clicked.
        StandInApp.waitFor(() -> CouponListFragmentTest.page(coupons, true) != null
                && CouponListFragmentTest.page(coupons, true).getView().<RecyclerView>findViewById(R.id.card_list).getChildCount() == 2);
        RecyclerView list = CouponListFragmentTest.page(coupons, true).getView().findViewById(R.id.card_list);
        // Position 1 is the coupon whose feed id, CP46-0001, the started intent must carry.
        list.getLayoutManager().findViewByPosition(1).performClick();
        Intent open = shadowOf(coupons).getNextStartedActivity();
        assertEquals("CP46-0001", open.getStringExtra("feedid"));
        // Robolectric records the intent the list started but does not launch it, so the intent is
        // replayed into a new CouponActivity.
        CouponActivity coupon = Robolectric.buildActivity(CouponActivity.class, open).setup().get();

        // Use brings up the confirm dialog that confirmUse answers.
        coupon.findViewById(R.id.coupon_use).performClick();
        AlertDialog result = confirmUse();
        assertEquals("You used this coupon", text(result, R.id.tv_were_success));
        assertEquals("Code: CP46-0001-1", text(result, R.id.tv_coupon_code_use));
        // the list beneath, refreshed by the use's "updatecoupon", no longer shows the used-up coupon as active
        StandInApp.waitFor(() -> list.getAdapter().getItemCount() == 1);
        result.findViewById(R.id.bt_done).performClick();
        // After Done, the used marker has a drawable and the server's coupon_uses array holds
        // exactly one entry.
        assertNotNull(coupon.usedMarker.getDrawable());
        assertEquals(1, server.state.getAsJsonArray("coupon_uses").size());
        // the usage row that showed the coupon as available now shows the code used, without that label
        RecyclerView usages = coupon.findViewById(R.id.coupon_usage_list);
        StandInApp.waitFor(() -> usages.getChildCount() == 1
                && "CP46-0001-1".equals(((TextView) usages.getChildAt(0).findViewById(R.id.usage_date_code)).getText().toString()));
        assertEquals(View.VISIBLE, usages.getChildAt(0).findViewById(R.id.usage_date_code).getVisibility());
        assertEquals("", ((TextView) usages.getChildAt(0).findViewById(R.id.usage_date_label)).getText().toString());
    }

    @Test
    public void scannedCouponIsLoadedThenAskedForAndAUsedOneFails() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // The coupon arrives as the intent's data URI, the path a scanned code takes, with no
        // feedid extra.
        Intent scanned = new Intent(RuntimeEnvironment.getApplication(), CouponActivity.class)
                .setData(Uri.parse("ldcd://ybatqbpneq:UC:C46:CP46-0001"));
        Robolectric.buildActivity(CouponActivity.class, scanned).setup();
        // A dialog appearing shows that the scanned coupon was loaded and the confirm prompt is
        // up.
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        // A use by uid 1001 with the same feed id and code goes straight into server state after
        // the prompt shows and before Yes, so the server refuses this use.
        JsonObject elsewhere = new JsonObject();
        elsewhere.addProperty("uid", "1001");
        elsewhere.addProperty("feed_id", "CP46-0001");
        elsewhere.addProperty("code", "CP46-0001-1");
        server.state.getAsJsonArray("coupon_uses").add(elsewhere);
        AlertDialog result = confirmUse();
        assertEquals("Not used", text(result, R.id.tv_were_success));
        assertEquals("This coupon is used", text(result, R.id.tv_coupon_code_use));
    }
}
