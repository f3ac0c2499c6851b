/*
 * Checks that the help desk screen loads a card's messages one page at a time, newest first, with
 * older pages fetched when the list is scrolled to the top. The test appends messages to the
 * server's thread for card OL46 and stores the card in CardProvider before the screen is built. It
 * then compares the rows the RecyclerView shows with the messages stored in the provider's message
 * table. Each scroll to position 0 should bring the next older page, until nothing older is left.
 */
package com.synera.cards.client.newhome;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.database.Cursor;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.providers.CardProvider;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.cards.screens.HelpDeskFragment;
import stubs.server.StandInServer;

/** A card's help desk: the messages are loaded page by page (20 a page), older ones from the top. */
@RunWith(RobolectricTestRunner.class)
public class HelpdeskListTest {

    private StandInServer server;

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Counts the message rows for card OL46 in the provider, which is how many messages the screen
     * has fetched so far; try-with-resources closes the cursor.
     */
    private static int stored() {
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(CardProvider.msgsUri,
                new String[]{"msg"}, "card_id LIKE ?", new String[]{"OL46"}, "timestamp asc")) {
            return c.getCount();
        }
    }

    @Test
    public void messagesLoadPageByPageUntilTheOldest() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // The thread holds at least one message here, because the first one is copied as a
        // template; with the 24 added below, the later checks expect 25 messages in all.
        JsonArray thread = server.state.getAsJsonObject("messages").getAsJsonArray("OL46");
        for (int i = 1; i <= 24; i++) {
            JsonObject m = thread.get(0).getAsJsonObject().deepCopy();
            // Ids run M46-11 to M46-124, so no two copies share an id.
            m.addProperty("msg_id", "M46-1" + i);
            // The copies are one minute apart, so their time order follows i.
            m.addProperty("timestamp", 1700000000L + 60 * i);
            m.addProperty("msg", "Answer " + i);
            // Even copies are marked M and odd ones C, so both kinds of row appear in the list.
            m.addProperty("user_type", i % 2 == 0 ? "M" : "C");
            thread.add(m);
        }
        android.content.ContentValues card = new android.content.ContentValues(); // the card, as the card list stores it
        card.put("card_id", "OL46");
        card.put("name", "Coral Bakery");
        // The card row must exist before the screen is built, since the screen reads the card when
        // it starts.
        RuntimeEnvironment.getApplication().getContentResolver().insert(CardProvider.cardsUri, card);
        HelpdeskList list = Robolectric.buildActivity(HelpdeskList.class,
                new Intent().putExtra("card_id", "OL46")).setup().get();
        // The message list is the fragment the screen adds under the tag "mytags".
        HelpDeskFragment messages = (HelpDeskFragment) list.getSupportFragmentManager().findFragmentByTag("mytags");
        RecyclerView shown = messages.getView().findViewById(com.synera.cards.coral.R.id.card_list);
        // The first page is 20 messages plus the loading row above them, which makes 21 rows.
        StandInApp.waitFor(() -> shown.getAdapter().getItemCount() == 21); // the newest page, the loading row above it
        // Only the first page has been fetched and stored.
        assertEquals(20, stored());

        shown.scrollToPosition(0); // the top, where the oldest message is: the older page
        // The older page holds the remaining 5 messages, so 25 messages plus the loading row make
        // 26 rows.
        StandInApp.waitFor(() -> shown.getAdapter().getItemCount() == 26);
        assertEquals(25, stored());
        shown.scrollToPosition(0); // and again: nothing older, no loading row
        // Here ref is -1 because no older page is left, and the row count drops to 25 once the
        // loading row is removed.
        StandInApp.waitFor(() -> messages.ref == -1 && shown.getAdapter().getItemCount() == 25);
    }
}
