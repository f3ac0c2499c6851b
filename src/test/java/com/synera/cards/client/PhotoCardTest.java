/*
 * Drives the photo card screens under Robolectric against a StandInServer that is started and
 * signed into before each test, then checks both the server's JSON state and the local
 * CardProvider rows. Each test first seeds provider rows, or server state, so that the screen has
 * a card to open, and addPhotoAndSave then walks the editor through picking a file and saving. The
 * After method lets pending server calls deliver their results before the server stops, so that no
 * callback lands in the next test's setup.
 */
package com.synera.cards.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.widget.EditText;

import com.google.gson.JsonObject;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;

import stubs.server.StandInServer;

/** The user's photo cards: made and sent from the phone, then commented on, on the stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCardTest {

    /**
     * Its content resolver serves every provider insert and query in these tests.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private StandInServer server;

    @Before
    public void signIn() throws Exception {
        // Each test gets a new server on a free port with the app pointed at it; the sign-in must
        // follow, since the second test shows that with no account the card is not sent.
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
    }

    @After
    public void stopServer() {
        // settle must run before stop, or a server call still in flight would report back during
        // the next test's start.
        StandInApp.settle();
        server.stop();
    }

    /** Adds a picked photo on the edit screen and saves: the card is sent; returns the screen. */
    private PhotoCardEdit addPhotoAndSave(Intent edit) throws Exception {
        // setup takes the activity through create, start and resume, so its views and menu exist
        // before the clicks below.
        PhotoCardEdit editor = Robolectric.buildActivity(PhotoCardEdit.class, edit).setup().get();
        editor.findViewById(R.id.photocard_add).performClick();
        // The add button starts an activity for a result; the test answers that request itself
        // with a file URI, and no picker ever runs.
        IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        File photo = File.createTempFile("photo", ".jpg");
        // Four known bytes, so that the copy the server serves can be compared byte for byte at
        // the end.
        Files.write(photo.toPath(), new byte[]{1, 2, 3, 4});
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        shadowOf(editor).clickMenuItem(R.id.action_photocard_save);
        // The send runs off the main thread; waitFor keeps the main looper running, for up to 30
        // seconds, until the editor finishes.
        StandInApp.waitFor(editor::isFinishing);
        return editor;
    }

    /**
     * Counts image rows: cardId is bound as the LIKE argument, so "%" matches every card, while
     * selection is pasted in as raw SQL text; the cursor is closed by try-with-resources.
     */
    private int images(String cardId, String selection) {
        try (Cursor c = app.getContentResolver().query(CardProvider.imagesRealUri, null,
                "card_id LIKE ? AND " + selection, new String[]{cardId}, null)) {
            return c.getCount();
        }
    }

    private JsonObject serverCard(String id) {
        // getAsJsonObject gives null for a missing id, so an unknown card ends in a
        // NullPointerException in the caller's next call.
        return server.state.getAsJsonObject("photocards").getAsJsonObject(id);
    }

    /** A new photo card is sent with its photo; a photo added later is sent too. */
    @Test
    public void photoCardIsSentAndSentAgainWithANewPhoto() throws Exception {
        ContentValues card = new ContentValues(); // a new photo card, as the store's "add photo" makes it
        card.put("card_id", "TMP1700000000000");
        card.put("name", "Gym photo");
        card.put("unique_id", 1700000000000L);
        app.getContentResolver().insert(CardProvider.cardsUri, card);
        ContentValues deleted = new ContentValues(); // an image deleted here (D): it goes with the send
        deleted.put("card_id", "TMP1700000000000");
        deleted.put("image_id", "L70");
        deleted.put("fid", "70");
        deleted.put("local_id", 70);
        deleted.put("status", "D");
        deleted.put("img_order", 5);
        deleted.put("img_url", server.baseUrl() + "client/getphotocardimg/70/full");
        app.getContentResolver().insert(CardProvider.imagesRealUri, deleted);
        // The editor opens on the temporary id; after the save, both the server and the local
        // image rows know the card as 9001 instead.
        Intent edit = new Intent(app, PhotoCardEdit.class).putExtra("card_id", "TMP1700000000000");
        addPhotoAndSave(edit);
        // One image on the server, the picked photo; the row marked D is not among them.
        assertEquals(1, serverCard("9001").getAsJsonArray("images").size());
        String url = server.baseUrl() + "client/getphotocardimg/";
        assertEquals(1, images("9001", "status = 'N' AND img_url LIKE '" + url + "%'"));
        // The deleted row is gone from every card, since "%" matches any card_id.
        assertEquals(0, images("%", "fid = '70'"));

        // A second round on the server's id adds one more photo to the same card.
        PhotoCardEdit editor = addPhotoAndSave(new Intent(app, PhotoCardEdit.class).putExtra("card_id", "9001"));
        // The default of true makes this fail if the result lacks the finish extra, so the editor
        // must set it to false explicitly.
        assertEquals(false, shadowOf(editor).getResultIntent().getBooleanExtra("finish", true));
        assertEquals(2, serverCard("9001").getAsJsonArray("images").size());
        assertEquals(2, serverCard("9001").get("version").getAsInt());
        // Both local rows now carry status N and point at the server's image address.
        assertEquals(2, images("9001", "status = 'N' AND img_url LIKE '" + url + "%'"));
        // The image address built from the card id must serve the same four bytes written in
        // addPhotoAndSave.
        assertArrayEquals(new byte[]{1, 2, 3, 4}, new URL(url + "9001-1-0/full").openStream().readAllBytes());
    }

    /** With no account left the card is not sent: it stays here as it was, and the user is told. */
    @Test
    public void photoCardWithoutAnAccountStaysUnsent() throws Exception {
        AccountManager accounts = AccountManager.get(app);
        // Removes every account of the app's type, so the save finds none.
        for (Account account : accounts.getAccountsByType(app.getString(R.string.account_type))) {
            accounts.removeAccountExplicitly(account);
        }
        ContentValues card = new ContentValues();
        card.put("card_id", "TMP1700000000000");
        card.put("name", "Gym photo");
        app.getContentResolver().insert(CardProvider.cardsUri, card);
        addPhotoAndSave(new Intent(app, PhotoCardEdit.class).putExtra("card_id", "TMP1700000000000"));
        assertEquals(app.getString(R.string.photocard_not_sent), ShadowToast.getTextOfLatestToast());
        // The picked image stays as one local row with status A under the temporary id.
        assertEquals(1, images("TMP1700000000000", "status = 'A'"));
    }

    /** A note posted on a photo card's home reaches the server. */
    @Test
    public void noteOnAPhotoCardIsPosted() {
        // Seeds card 9001 directly in the server's JSON state, with no images, so no send is
        // needed first.
        server.state.add("photocards", com.google.gson.JsonParser.parseString(
                "{\"9001\":{\"uid\":\"1001\",\"version\":1,\"images\":[]}}"));
        ContentValues card = new ContentValues();
        card.put("card_id", "9001");
        card.put("name", "Gym photo");
        app.getContentResolver().insert(CardProvider.cardsUri, card);
        CardHomeActivity home = Robolectric.buildActivity(CardHomeActivity.class,
                new Intent(app, CardHomeActivity.class).putExtra("card_id", "9001")).setup().get();
        EditText input = home.findViewById(R.id.msg_comment_text);
        input.setText("Leg day done");
        home.findViewById(R.id.msg_send_button).performClick();
        // Polls the server state while the main looper runs, which lets the post's callback
        // execute.
        StandInApp.waitFor(() -> server.state.getAsJsonArray("comments").size() == 1);
        JsonObject note = server.state.getAsJsonArray("comments").get(0).getAsJsonObject();
        assertEquals("9001", note.get("card_id").getAsString());
        assertEquals("Leg day done", note.get("msg").getAsString());
        StandInApp.waitFor(() -> input.getText().length() == 0); // the post went through: the input is reset
    }
}
