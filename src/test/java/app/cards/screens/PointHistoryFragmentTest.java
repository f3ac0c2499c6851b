/*
 * Tests the points screen, PointList, for card OL46. open starts the server, signs in and builds
 * the screen with the card id added to the given extras. scan and type press the use-point button
 * and answer the scanner's request with an activity result, so the scanner itself never runs. yes
 * checks and confirms a dialog, then waits for the one that follows. Expected balances follow the
 * server's data: 100 at first, 20 after spending 80, 80 after accepting a 20-point request.
 */
package app.cards.screens;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.synera.cards.client.QrScannerActivity;
import com.synera.cards.client.RewardActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** The points screen of a card: balance, history, spending by QR and a merchant's request, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PointHistoryFragmentTest {

    /**
     * Null when no test started it, or when a test stopped it itself, so stopServer skips it.
     */
    private StandInServer server;
    private PointList points;

    @After
    public void stopServer() {
        if (server != null) {
            StandInApp.settle();
            server.stop();
        }
    }

    private PointList open(Intent extras) throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // putExtra returns the same intent, so the card id is added to the caller's extras; the
        // merchant test's confirm, tid and remark ride along with it.
        points = Robolectric.buildActivity(PointList.class, extras.putExtra("card_id", "OL46")).setup().get();
        return points;
    }

    private String text(int id) {
        return ((TextView) points.findViewById(id)).getText().toString();
    }

    /** The use-point button, then the scanner's reply with the scanned text. */
    private void scan(String qr) {
        points.findViewById(R.id.point_use_buttonn).performClick();
        // Only the intent the scanner was started with is taken and answered.
        IntentForResult scanner = shadowOf(points).getNextStartedActivityForResult();
        assertEquals(QrScannerActivity.class.getName(), scanner.intent.getComponent().getClassName());
        // receiveResult delivers the reply to the request this intent belongs to, with RESULT_OK
        // and the scanned text under result.
        shadowOf(points).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", qr));
    }

    /** The use-point button, then the scanner's reply with the code typed in. */
    private void type(String code) {
        points.findViewById(R.id.point_use_buttonn).performClick();
        IntentForResult scanner = shadowOf(points).getNextStartedActivityForResult();
        // A typed code comes back with an empty result and the code in its own extra.
        shadowOf(points).receiveResult(scanner.intent, Activity.RESULT_OK, new Intent().putExtra("result", "").putExtra("code", code));
    }

    /** Yes on the latest dialog; returns the next dialog shown. */
    private static AlertDialog yes(String message) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(message, shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits until a different dialog is the latest, since the next one only appears after the
        // server replies.
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != dialog);
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void balanceAndHistoryWithTheFilterKeepingTheBalance() throws Exception {
        open(new Intent());
        StandInApp.waitFor(() -> text(R.id.point_point).equals("100"));
        assertEquals("Current points", text(R.id.point_label));
        StandInApp.waitFor(() -> points.<View>findViewById(R.id.point_history).getVisibility() == View.VISIBLE);

        // Position 2 of the filter menu shows used points: the label and total change, but the
        // balance the reward button uses stays.
        Screens.pick(points.findViewById(R.id.filter), 2);
        StandInApp.waitFor(() -> text(R.id.point_label).equals("Points used"));
        assertEquals("0", text(R.id.point_point));
        assertEquals(View.VISIBLE, points.findViewById(R.id.nohistory).getVisibility());
        points.findViewById(R.id.point_get_rewardn).performClick();
        // The reward screen gets item_point 100, the balance, not the 0 shown under this filter.
        assertEquals(100, Screens.started(points, RewardActivity.class).getIntExtra("item_point", -1));

        // Stopped and nulled, so the next load fails and stopServer does not stop it twice.
        server.stop();
        server = null;
        Screens.pick(points.findViewById(R.id.filter), 0);
        // With no server, the label shows the network error text where the total was.
        StandInApp.waitFor(() -> text(R.id.point_label).equals("Network error. Please try again."));
    }

    @Test
    public void scannedProductAsksForTheIdThenSpendsAndChecksBalanceAndCard() throws Exception {
        open(new Intent());
        // camera refused once: the scan button asks again
        shadowOf(points.getPackageManager()).setShouldShowRequestPermissionRationale("android.permission.CAMERA", true);
        points.findViewById(R.id.point_use_buttonn).performClick();
        // The permission request is checked by the code the screen sends it with.
        assertEquals(1235, shadowOf(points).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions("android.permission.CAMERA");
        StandInApp.waitFor(() -> text(R.id.point_point).equals("100"));
        // The predicate accepts any PointHistoryFragment whose view is up; its fields are filled
        // directly below.
        PointHistoryFragment fragment = Screens.fragment(points, PointHistoryFragment.class, f -> true);

        // The colon fields carry card, product, points and name: the dialog quotes 80 and Birthday
        // cake, a C45 card gives Wrong Card and ten as points gives Wrong QR.
        scan("ldcd://UP:C46:PP46-0002:80:Birthday cake");
        AlertDialog addin = yes("Use 80 points for Birthday cake?");
        // An id and three code parts of 4, 2 and 4 digits are entered before the second dialog is
        // confirmed.
        fragment.idField.setText("1234567890123");
        fragment.firstCodeField.setText("1234");
        fragment.secondCodeField.setText("56");
        fragment.thirdCodeField.setText("7890");
        addin.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waits for the receipt dialog, recognised by its success text view.
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.tv_were_success) != null);
        AlertDialog receipt = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You used 80 points", ((TextView) receipt.findViewById(R.id.tv_were_success)).getText().toString());
        assertEquals("Code: R46-2", ((TextView) receipt.findViewById(R.id.tv_coupon_code_use)).getText().toString());
        // 100 minus 80 leaves 20.
        StandInApp.waitFor(() -> text(R.id.point_point).equals("20"));

        scan("ldcd://UP:C46:PP46-0001:40:Baguette");
        // Asking 40 points with only 20 left gives a toast and no dialog.
        assertEquals("Not enough points", ShadowToast.getTextOfLatestToast());
        // Reset so the next check only sees a toast shown after this point.
        ShadowToast.reset();
        type("ldcd://UP:C46:PP46-0001:40:Baguette");
        assertEquals("Not enough points", ShadowToast.getTextOfLatestToast());
        scan("ldcd://UP:C45:PP46-0001:10:Baguette");
        assertEquals("Wrong Card", ShadowToast.getTextOfLatestToast());
        scan("ldcd://UP:C46:PP46-0001:ten:Baguette");
        assertEquals("Wrong QR", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        // A bare product id, typed without the prefix and fields, is refused the same way.
        type("PP46-0001");
        assertEquals("Wrong QR", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        points.findViewById(R.id.point_get_buttonn).performClick(); // a ticket without its serial
        shadowOf(points).receiveResult(shadowOf(points).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("result", "TK12"));
        assertEquals("Wrong QR", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void merchantRequestAcceptedSpendsThePoints() throws Exception {
        // The confirm, tid and remark extras arrive as a merchant's request: it asks at once,
        // without a scan.
        open(new Intent().putExtra("confirm", "20").putExtra("tid", "TR46-0001").putExtra("remark", "Coffee at the counter"));
        StandInApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog request = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Use 20 points for Coffee at the counter?", shadowOf(request).getMessage().toString());
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // 100 minus 20 leaves 80.
        StandInApp.waitFor(() -> text(R.id.point_point).equals("80"));
        // The server marks the request accepted under its tid.
        assertEquals("accepted", server.state.getAsJsonObject("point_requests").getAsJsonObject("TR46-0001").get("status").getAsString());
    }
}
