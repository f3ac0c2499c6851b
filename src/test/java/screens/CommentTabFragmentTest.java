/*
 * Posts a note from the comment tab of CardHomeActivity and checks it at both ends: in the
 * server's comments list and in the tab's RecyclerView. The test seeds one photo card twice, in
 * the server's JSON state under its id and as a row in the local card store, and then opens the
 * card home on CommentTabFragment.TAB_ID. Views fill in off the test thread, so each step waits
 * with StandInApp.waitFor.
 */
package screens;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonObject;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.server.StandInServer;

/** The notes tab of the user's own photo card: fetched and posted on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class CommentTabFragmentTest {

    /**
     * Null until the test starts the server, which is why stopServer checks it first.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void noteIsPostedThenFetchedIntoTheTab() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        // A photo card as its sync leaves it: on the server under its id, and on the device.
        JsonObject photo = new JsonObject();
        photo.addProperty("uid", "1001");
        JsonObject photocards = new JsonObject();
        photocards.add("9001", photo);
        // server.state is the JSON the server's routes read, so from this line on the card exists
        // on the server side.
        server.state.add("photocards", photocards);
        ContentValues card = new ContentValues();
        card.put("card_id", "9001");
        card.put("name", "My photo card");
        card.put("card_type", 1);
        card.put("status", "A");
        RuntimeEnvironment.getApplication().getContentResolver().insert(CardProvider.cardsUri, card);

        // tab_id picks the tab the card home opens on, here the comment tab.
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class,
                new Intent().putExtra("card_id", "9001").putExtra("tab_id", CommentTabFragment.TAB_ID)).setup().get();
        // Polled because the send button belongs to the tab's view, which may not exist yet when
        // setup returns.
        StandInApp.waitFor(() -> home.findViewById(R.id.msg_send_button) != null);
        assertNotNull(((android.widget.ImageButton) home.findViewById(R.id.msg_send_button)).getDrawable()); // the send button shows
        ((TextView) home.findViewById(R.id.msg_comment_text)).setText("Lunch at the Ari branch");
        home.findViewById(R.id.msg_send_button).performClick();
        RecyclerView notes = home.findViewById(R.id.card_list);
        // Rows appear only after the post, and the fetch that follows it, have both been answered.
        StandInApp.waitFor(() -> notes.getChildCount() > 0);
        // The server stored the posted text as the first entry of its comments array.
        assertEquals("Lunch at the Ari branch", server.state.getAsJsonArray("comments").get(0).getAsJsonObject().get("msg").getAsString());
        assertEquals("Lunch at the Ari branch", ((TextView) notes.getChildAt(0).findViewById(R.id.item_feed_detail)).getText().toString());
        assertEquals(1, notes.getAdapter().getItemCount()); // a fetch brings every note: no loading row fetches them again and again
    }
}
