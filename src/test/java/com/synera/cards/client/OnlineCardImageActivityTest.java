package com.synera.cards.client;

import static com.synera.cards.client.CardExtrasArea.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.synera.cards.client.newhome.PointList;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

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

    @Test
    public void offlineCodeFirstThenTheOneTimeCodeAndATapCloses() throws Exception {
        server = signedIn();
        CardHomeActivity home = open(CardHomeActivity.class,
                new Intent(app, CardHomeActivity.class).putExtra("card_id", "OL46").putExtra("tab_id", 4));
        PointList points = open(PointList.class, started(home, PointList.class).intent);
        points.findViewById(R.id.point_point).performClick();
        Intent intent = started(points, OnlineCardImageActivity.class).intent;
        assertEquals("OL46", intent.getStringExtra("cardid"));

        OnlineCardImageActivity card = open(OnlineCardImageActivity.class, intent);
        ImageView qr = card.findViewById(R.id.card_full_qr);
        TextView code = card.findViewById(R.id.card_full_qr_indicator);
        assertEquals("c0:1001:tok-1001-demo:46", qrText(qr));
        assertEquals("", code.getText().toString());
        assertEquals("demo@example.com", ((TextView) card.findViewById(R.id.card_full_detail_username_text)).getText().toString());

        StandInApp.waitFor(() -> code.getText().length() > 0);
        assertEquals("00001001", code.getText().toString());
        JsonObject otp = server.state.getAsJsonObject("card_codes").getAsJsonObject("1001:OL46");
        assertEquals("c1:1001:tok-1001-demo:46:" + otp.get("verifycode").getAsString() + ":" + otp.get("otp").getAsString(), qrText(qr));

        card.findViewById(R.id.card).performClick();
        assertTrue(card.isFinishing());
    }
}
