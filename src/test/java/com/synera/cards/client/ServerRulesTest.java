/*
 * Feeds point tickets to the card home screen as scanner results and checks the toast shown for
 * each refusal. Between tickets, the server's JSON state is changed to produce each case: an
 * unknown ticket, a ticket for another card, one already used by another user, a user no longer on
 * the card, and finally a stopped server. The last check is that none of these attempts marked
 * ticket PT46-0001 as used.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.client.providers.CardProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import stubs.server.StandInServer;

/** The server's answers the point-ticket job rests on, as the app shows them. */
@RunWith(RobolectricTestRunner.class)
public class ServerRulesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
    }

    @After
    public void stopServer() {
        server.stop();
    }

    private JsonObject state(String key) {
        // Changes made to the returned object go straight into what the server answers with.
        return server.state.getAsJsonObject(key);
    }

    /** A point ticket typed into the scanner on the card's home: each refusal is shown. */
    @Test
    public void pointTicketsTheServerRefuses() {
        ContentValues card = new ContentValues();
        card.put("card_id", "OL46");
        card.put("name", "Coral Bakery");
        app.getContentResolver().insert(CardProvider.cardsUri, card);
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class,
                new Intent(app, CardHomeActivity.class).putExtra("card_id", "OL46")).setup().get();
        state("tickets").add("PT45-0009", JsonParser.parseString("{\"card_id\":\"OL45\",\"points\":5,\"used_by\":null}"));
        state("tickets").getAsJsonObject("PT46-0002").addProperty("used_by", "1002");
        // Order matters: the membership removal and the server stop both stay in effect for later
        // entries, so the two PT46-0001 cases run last, the offline one at the very end.
        String[][] refused = {{"PT46-9999", "Invalid ticket"}, {"PT45-0009", "This ticket is not for this card"},
                {"PT46-0002", "This ticket has already been used"}, {"PT46-0001", "You are not member of this card."},
                {"PT46-0001", "No connection"}};
        for (String[] ticket : refused) {
            // The expected text picks the setup: "You" drops the first entry of user 1001's cards,
            // and "No" stops the server.
            if (ticket[1].startsWith("You")) {
                state("users").getAsJsonObject("1001").getAsJsonArray("cards").remove(0);
            } else if (ticket[1].startsWith("No")) {
                server.stop();
            }
            // Reset, so the wait cannot match the previous ticket's toast.
            ShadowToast.reset();
            // as the scanner returns a typed code
            home.onActivityResult(13320, Activity.RESULT_OK, new Intent().putExtra("result", "").putExtra("code", ticket[0]));
            StandInApp.waitFor(() -> ticket[1].equals(ShadowToast.getTextOfLatestToast()));
        }
        assertTrue(state("tickets").getAsJsonObject("PT46-0001").get("used_by").isJsonNull());
    }
}
