/*
 * Opens CouponList for card OL46 on a server started inside the test, and checks its two
 * CouponListFragment pages. The page with ARG_VALID true lists 2 coupons; the page with false
 * lists all 3. page finds each one by that argument, so the test keeps looking pages up until the
 * pager has made them. A broadcast then adds a coupon, and the filter switches the valid page to
 * show all coupons.
 */
package app.cards.screens;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.newhome.CouponList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.server.StandInServer;

/** The coupon screen of a card: its two pages and the filter, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CouponListFragmentTest {

    /**
     * Assigned only when the test starts it, so it is null if the test failed earlier, and
     * stopServer checks for that.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    public static CouponListFragment page(FragmentActivity activity, boolean valid) {
        // Looks the page up by its ARG_VALID argument. The first wait below checks for null,
        // because the page may not exist yet.
        return Screens.fragment(activity, CouponListFragment.class, f -> f.getArguments().getBoolean("ARG_VALID") == valid);
    }

    @Test
    public void pagesShowValidAndAllCouponsAsTheirLabelsSay() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        CouponList coupons = Robolectric.buildActivity(CouponList.class, new Intent().putExtra("card_id", "OL46")).setup().get();
        StandInApp.waitFor(() -> page(coupons, true) != null && page(coupons, true).adapter.getItemCount() == 2);
        CouponListFragment valid = page(coupons, true);
        CouponListFragment invalid = page(coupons, false);
        StandInApp.waitFor(() -> invalid.adapter.getItemCount() == 3);
        assertEquals("CP46-0002", valid.adapter.getItem(0));
        RecyclerView list = valid.getView().findViewById(R.id.card_list);
        StandInApp.waitFor(() -> list.getChildCount() == 2);
        // The first row of the valid page shows a coupon_count of 3.
        TextView count = list.getLayoutManager().findViewByPosition(0).findViewById(R.id.coupon_count);
        assertEquals("3", count.getText().toString());
        assertEquals("CP46-0003", invalid.adapter.getItem(2));
        assertEquals("All coupons", label(invalid));

        // a pushed coupon shows: the screen's refresh finds the Active page by the coupon tab's id
        JsonObject coupon = server.state.getAsJsonObject("coupons").getAsJsonArray("OL46").get(1).getAsJsonObject().deepCopy();
        // The new id and a created time of now, in seconds, make the copy a distinct coupon that
        // the valid page then lists.
        coupon.addProperty("feed_id", "CP46-0099");
        coupon.addProperty("created", System.currentTimeMillis() / 1000);
        server.state.getAsJsonObject("coupons").getAsJsonArray("OL46").add(coupon);
        // The broadcast is limited to the app's own package, and the valid page reloads from it to
        // 3 coupons.
        coupons.sendBroadcast(new Intent("updatecoupon").setPackage(coupons.getPackageName()));
        StandInApp.waitFor(() -> valid.adapter.getItemCount() == 3);

        // Choosing filter item 1 on the valid page shows all coupons there: CP46-0003 appears at
        // index 2 and the label matches the other page's.
        Screens.pick(valid.getView().findViewById(R.id.filter), 1);
        StandInApp.waitFor(() -> "CP46-0003".equals(valid.adapter.getItem(2)));
        assertEquals("All coupons", label(valid));
    }

    private static String label(CouponListFragment page) {
        return ((TextView) page.getView().findViewById(R.id.tvFilter)).getText().toString();
    }
}
