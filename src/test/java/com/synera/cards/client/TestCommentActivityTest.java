/*
 * Opens card OL46's feed on the StandInServer, taps a post's comment button and runs the comments
 * screen it starts. A comment seeded in the server state is listed, a text is sent, then a picked
 * image is sent without text. Each result is checked both in the list and in the server's JSON.
 * signedIn, open, started and app come from CardExtrasArea.
 */
package com.synera.cards.client;

import static com.synera.cards.client.CardExtrasArea.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.synera.cards.coral.R;
import com.synera.imagepickercropper.PickActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.io.File;
import java.nio.file.Files;


import app.cards.screens.FeedFragment;
import stubs.server.StandInServer;

/** The comments of a feed post: the list, a text, an image alone, the keyboard the comment button asks for. */
@RunWith(RobolectricTestRunner.class)
public class TestCommentActivityTest {

    /**
     * Stays null if the test fails before signedIn returns, which is why stopServer checks it.
     */
    private StandInServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Builds a fresh row view from the adapter for the position, independent of what the ListView
     * has laid out, and returns the text of the given view in it.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void commentsOfAPostThenATextAndAnImageAlone() throws Exception {
        server = signedIn();
        // The seeded comment from user 1002 on post F46-0001 exists before the screen loads, so
        // the list starts with one row.
        server.state.getAsJsonArray("comments").add(JsonParser.parseString("{\"id\":\"1\",\"uid\":\"1002\",\"card_id\":\"OL46\","
                + "\"feed_id\":\"F46-0001\",\"msg\":\"Still warm at 8!\",\"image\":\"\",\"created\":1700001500}"));
        CardHomeActivity home = open(CardHomeActivity.class,
                new Intent(app(), CardHomeActivity.class).putExtra("card_id", "OL46").putExtra("tab_id", FeedFragment.TAB_ID));
        RecyclerView feed = home.findViewById(R.id.card_list);
        // Position 1 is the post under the cover, so at least two children must be laid out before
        // it is looked up.
        StandInApp.waitFor(() -> feed.getAdapter() != null && feed.getChildCount() > 1);
        feed.getLayoutManager().findViewByPosition(1).findViewById(R.id.feed_comment_button).performClick(); // under the cover
        Intent intent = started(home, TestCommentActivity.class).intent;
        assertEquals("F46-0001", intent.getStringExtra("pid"));

        TestCommentActivity comments = open(TestCommentActivity.class, intent);
        EditText box = comments.findViewById(R.id.comment_input);
        // The box starts unfocused; focus arrives only after the comments load, as the wait below
        // checks.
        assertFalse(box.hasFocus());
        assertEquals("Coral Bakery", comments.getSupportActionBar().getTitle().toString());
        ListView list = comments.findViewById(R.id.comment_list);
        StandInApp.waitFor(() -> list.getAdapter().getCount() == 1);
        assertEquals("Facebook User", row(list, 0, R.id.comment_name));
        assertEquals("Still warm at 8!", row(list, 0, R.id.comment_text));
        StandInApp.waitFor(box::hasFocus); // showkeyarg: the comment box is focused for the keyboard

        View send = comments.findViewById(R.id.comment_send);
        // Send stays disabled while there is neither text nor image.
        assertFalse(send.isEnabled());
        box.setText("See you at 7");
        send.performClick();
        StandInApp.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals("See you at 7", row(list, 1, R.id.comment_text));
        // After a send, the box is cleared and send is disabled again.
        assertEquals("", box.getText().toString());
        assertFalse(send.isEnabled());

        comments.findViewById(R.id.comment_attach).performClick();
        IntentForResult pick = started(comments, PickActivity.class);
        File picked = new File(app().getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), "a photo".getBytes());
        // the picked file as a path Uri (ImageView can't decode file:// Uris under Robolectric; the app reads the path)
        shadowOf(comments).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse(picked.getPath())));
        // An image alone is enough to enable send.
        assertTrue(send.isEnabled());
        send.performClick();
        StandInApp.waitFor(() -> list.getAdapter().getCount() == 3);
        JsonArray stored = server.state.getAsJsonArray("comments");
        // The third stored comment is the image one, with an empty msg and an image path on the
        // server.
        JsonObject image = stored.get(2).getAsJsonObject();
        assertEquals("", image.get("msg").getAsString());
        assertEquals("client/getcommentimg/3", image.get("image").getAsString());
        assertEquals(View.VISIBLE, list.getAdapter().getView(2, null, list).findViewById(R.id.comment_image).getVisibility());
        // The first OL46 feed entry on the server must now report a comment_count of 2.
        assertEquals(2, server.state.getAsJsonObject("feeds").getAsJsonArray("OL46").get(0).getAsJsonObject().get("comment_count").getAsInt());
    }
}
