/*
 * Follows the path from a card's points tab to its full-screen QR code and checks how the code
 * text changes over the screen's life. The activity is built step by step with an
 * ActivityController, so the QR can be read after create and before start. Server state is edited
 * between steps to force a renewed code and then failing replies. oneTimeCode rebuilds the
 * expected text from what the server stored.
 */
package com.synera.cards.client;

import static com.synera.cards.client.CardExtrasArea.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

import stubs.server.StandInServer;

/** The card's QR code shown at the counter, opened from the points screen. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCardImageActivityTest {

    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** The code of the server's last one-time code for the demo user's card. */
    private String oneTimeCode() {
        // The entry is keyed by user and card as 1001:OL46, and its verifycode and otp are
        // appended to the fixed prefix.
        JsonObject otp = server.state.getAsJsonObject("card_codes").getAsJsonObject("1001:OL46");
        return "c1:1001:tok-1001-demo:46:" + otp.get("verifycode").getAsString() + ":" + otp.get("otp").getAsString();
    }

    @Test
    public void offlineCodeFirstThenTheOneTimeCodeAndATapCloses() throws Exception {
        server = signedIn();
        CardHomeActivity home = open(CardHomeActivity.class,
                new Intent(app(), CardHomeActivity.class).putExtra("card_id", "OL46").putExtra("tab_id", 4));
        PointList points = open(PointList.class, started(home, PointList.class).intent);
        points.findViewById(R.id.point_point).performClick();
        Intent intent = started(points, OnlineCardImageActivity.class).intent;
        assertEquals("OL46", intent.getStringExtra("cardid"));

        ActivityController<OnlineCardImageActivity> screen = Robolectric.buildActivity(OnlineCardImageActivity.class, intent).create();
        OnlineCardImageActivity card = screen.get();
        ImageView qr = card.findViewById(R.id.card_full_qr);
        TextView code = card.findViewById(R.id.card_full_qr_indicator);
        // Right after create, before start, the QR already holds text while the indicator is still
        // empty.
        assertEquals("c0:1001:tok-1001-demo:46", qrText(qr)); // before the server's reply
        assertEquals("", code.getText().toString());
        screen.start().resume().visible();
        assertEquals("demo@example.com", ((TextView) card.findViewById(R.id.card_full_detail_username_text)).getText().toString());

        StandInApp.waitFor(() -> code.getText().length() > 0);
        assertEquals("00001001", code.getText().toString());
        assertEquals(oneTimeCode(), qrText(qr));

        // back from another screen: the code is renewed
        screen.pause();
        // The stored code is removed while paused, so the check after resume passes only if a new
        // code was requested.
        server.state.getAsJsonObject("card_codes").remove("1001:OL46");
        screen.resume();
        StandInApp.waitFor(() -> server.state.getAsJsonObject("card_codes").has("1001:OL46") && oneTimeCode().equals(qrText(qr)));

        // failed replies (10 s apart, the clock run 2.5 times as fast): the offline code once the code is 30 s old
        server.state.getAsJsonObject("users").getAsJsonObject("1001").addProperty("token", "expired");
        // Each turn sleeps 100 ms of real time and moves the main looper 250 ms ahead; at 400
        // turns, about 100 s of looper time, the test fails.
        for (int i = 0; !"c0:1001:tok-1001-demo:46".equals(qrText(qr)); i++) {
            assertTrue(i < 400);
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        // One more idle lets a layout pass queued by the fallback run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(code.isLayoutRequested()); // made on the UI thread, the fallback is laid out and shown

        // A tap on the card view closes the screen.
        card.findViewById(R.id.card).performClick();
        assertTrue(card.isFinishing());
    }
}
