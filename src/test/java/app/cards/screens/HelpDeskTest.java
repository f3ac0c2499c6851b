/*
 * Opens HelpdeskList for card OL46 and drives its HelpDeskFragment against the server OrderArea
 * signs in to. It compares the screen with the card's message thread in server.state, read through
 * thread(). Sending text or a picked image must append to that thread and show in the list with
 * the customer's layout. A send refused after the screen was recreated, and a text passed in at
 * open, are covered too. After each test OrderArea closes and HelpDeskFragment's cache is cleared,
 * so one test's messages do not appear in the next.
 */
package app.cards.screens;

import static app.cards.screens.OrderArea.open;
import static app.cards.screens.OrderArea.row;
import static app.cards.screens.OrderArea.server;
import static app.cards.screens.OrderArea.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.newhome.HelpdeskList;
import com.synera.cards.coral.R;
import com.synera.imagepickercropper.PickActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The help desk of card OL46: its messages, sending text and an image. */
@RunWith(RobolectricTestRunner.class)
public class HelpDeskTest {

    @After
    public void close() {
        OrderArea.close();
        HelpDeskFragment.clearCache();
    }

    private static JsonArray thread() {
        // Returns the live server array, so each call sees the messages added since the last one.
        return server.state.getAsJsonObject("messages").getAsJsonArray("OL46");
    }

    @Test
    public void messagesLoadAndTextAndImagesAreSent() throws Exception {
        OrderArea.signedIn();
        ActivityController<HelpdeskList> screen = open(HelpdeskList.class, new Intent().putExtra("card_id", "OL46"));
        HelpdeskList desk = screen.get();
        RecyclerView list = OrderArea.view(desk, R.id.card_list);
        StandInApp.waitFor(() -> list.getAdapter().getItemCount() == 1); // no older messages: no footer spinner
        // The seeded welcome message is drawn with item_helpdesk_m; the adapter uses the layout id
        // as its view type.
        assertEquals("Welcome to Coral Bakery! Ask us anything here.", text(row(list, 0).findViewById(R.id.item_feed_detail)));
        assertEquals(R.layout.item_helpdesk_m, list.getAdapter().getItemViewType(0));
        // The chat fragment is found by its tag mytags.
        HelpDeskFragment chat = (HelpDeskFragment) desk.getSupportFragmentManager().findFragmentByTag("mytags");
        assertNotNull(chat.sendButton.getDrawable()); // the send button shows

        chat.commentText.setText("Are you open on Sunday?");
        chat.sendButton.performClick();
        // The wait needs both the count of 2 and the sent text in row 1, so the new row is known
        // to be bound.
        StandInApp.waitFor(() -> list.getAdapter().getItemCount() == 2
                && "Are you open on Sunday?".equals(text(row(list, 1).findViewById(R.id.item_feed_detail))));
        // On the server the message carries the text and user_type C. The list draws it with
        // item_helpdesk_c, and the input is cleared.
        JsonObject sent = thread().get(1).getAsJsonObject();
        assertEquals("Are you open on Sunday?", sent.get("msg").getAsString());
        assertEquals("C", sent.get("user_type").getAsString());
        assertEquals(R.layout.item_helpdesk_c, list.getAdapter().getItemViewType(1));
        assertEquals("", text(chat.commentText));

        chat.addImageButton.performClick();
        // Picking an image is played by returning a file URI in the cache dir as PickActivity's
        // result. A few written bytes are enough, since the test only compares them back.
        IntentForResult pick = OrderArea.startedForResult(desk, PickActivity.class.getName());
        File photo = new File(desk.getCacheDir(), "photo.png");
        byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Files.write(photo.toPath(), png);
        shadowOf(desk).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // With an image attached, send is enabled even though the text field is empty.
        assertTrue(chat.sendButton.isEnabled());
        chat.sendButton.performClick();
        // The image becomes message 3 and is served back byte for byte at its path. Message 2 is a
        // text with no image, so its image path returns 404.
        StandInApp.waitFor(() -> thread().size() == 3);
        assertEquals("client/getmsgimg/M46-0003", thread().get(2).getAsJsonObject().get("image").getAsString());
        assertArrayEquals(png, new URL(server.baseUrl() + "client/getmsgimg/M46-0003").openStream().readAllBytes());
        assertEquals(404, ((HttpURLConnection) new URL(server.baseUrl() + "client/getmsgimg/M46-0002").openConnection()).getResponseCode());

        // a message refused after the screen was made again (turned) reaches the old screen, whose page is gone
        server.state.getAsJsonObject("users").getAsJsonObject("1001").addProperty("token", "revoked");
        // Holding the AsyncTasks in a list lets the screen be recreated before the send runs.
        // Running them afterwards delivers the refusal for the revoked token to the old fragment,
        // and the thread stays at 3.
        List<Runnable> sending = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(sending::add);
        chat.commentText.setText("And on Monday?");
        chat.sendButton.performClick();
        screen.recreate();
        sending.forEach(Runnable::run);
        StandInApp.settle();
        assertEquals(3, thread().size());
    }

    /** Opened with a text, the help desk sends it; closed and opened again with another text, it sends that one. */
    @Test
    public void openedWithATextSendsThatText() throws Exception {
        OrderArea.signedIn();
        // Each pass opens the desk with initstring and waits until that text is the thread's last
        // message. Settling before destroy lets the send finish. One welcome plus two sent texts
        // make 3, so neither text was sent twice.
        for (String text : new String[]{"Is the cake ready?", "Thank you!"}) {
            ActivityController<HelpdeskList> desk = open(HelpdeskList.class, new Intent().putExtra("card_id", "OL46").putExtra("initstring", text));
            StandInApp.waitFor(() -> text.equals(thread().get(thread().size() - 1).getAsJsonObject().get("msg").getAsString()));
            StandInApp.settle();
            desk.pause().stop().destroy();
        }
        assertEquals(3, thread().size());
    }
}
