/*
 * Tests editing a photo card that exists only because setup writes it into CardProvider: one card
 * row and one image row for card 9001, pointing at an image address on the StandInServer. Deleting
 * clears both tables and sends a finish result that the card's home acts on. Saving with no photos
 * still sends the new name, and backing out with discard leaves both the provider and the server
 * unchanged. Dialog buttons are pressed through tap, which idles the main looper so the click's
 * handler runs before the next assertion.
 */
package com.synera.cards.client;

import static com.synera.cards.client.CardExtrasArea.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.EditText;

import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import stubs.server.StandInServer;

/** A sent photo card edited from its home: deleted, or changed and the changes discarded. */
@RunWith(RobolectricTestRunner.class)
public class PhotoCardEditTest {

    private StandInServer server;

    @Before
    public void sentPhotoCard() throws Exception {
        // The server starts first because the image row's img_url is built from its baseUrl.
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        ContentValues card = new ContentValues();
        card.put("card_id", "9001");
        card.put("name", "Gym photo");
        app().getContentResolver().insert(CardProvider.cardsUri, card);
        ContentValues image = new ContentValues();
        image.put("card_id", "9001");
        image.put("image_id", "L1");
        image.put("fid", "77");
        image.put("status", "N");
        image.put("img_url", server.baseUrl() + "client/getphotocardimg/77/full");
        app().getContentResolver().insert(CardProvider.imagesRealUri, image);
    }

    @After
    public void stopServer() {
        // Setup always starts the server, so unlike the other tests there is no null check here.
        StandInApp.settle();
        server.stop();
    }

    private static int rows(android.net.Uri table) {
        // Counts rows of one table for card 9001 only; LIKE without wildcards matches that id, and
        // try-with-resources closes the cursor.
        try (Cursor c = app().getContentResolver().query(table, null, "card_id LIKE ?", new String[]{"9001"}, null)) {
            return c.getCount();
        }
    }

    /** The card's home opens the editor for a result; returns that request. */
    private static IntentForResult editFromHome(CardHomeActivity home) {
        shadowOf(home).clickMenuItem(R.id.action_edit);
        IntentForResult edit = started(home, PhotoCardEdit.class);
        // The home must start the editor for a result with request code 10220, and the delete test
        // feeds the editor's result back with the same intent.
        assertEquals(10220, edit.requestCode);
        return edit;
    }

    private static void tap(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
    }

    @Test
    public void deletedCardLeavesThePhoneAndClosesItsHome() {
        CardHomeActivity home = open(CardHomeActivity.class, new Intent(app(), CardHomeActivity.class).putExtra("card_id", "9001"));
        IntentForResult edit = editFromHome(home);
        PhotoCardEdit editor = open(PhotoCardEdit.class, edit.intent);
        assertEquals("Gym photo", ((EditText) editor.findViewById(R.id.photocard_name)).getText().toString());
        shadowOf(editor).clickMenuItem(R.id.action_photocard_delete);
        // Before Yes both rows still exist, one card and one image, so the sum is 2.
        assertEquals(2, rows(CardProvider.cardsUri) + rows(CardProvider.imagesRealUri));
        tap(DialogInterface.BUTTON_POSITIVE);
        assertTrue(editor.isFinishing());
        assertEquals(0, rows(CardProvider.cardsUri) + rows(CardProvider.imagesRealUri));
        assertTrue(shadowOf(editor).getResultIntent().getBooleanExtra("finish", false));
        // Robolectric does not pass results between activities, so the editor's code and intent
        // are handed to the home by hand, and the finish extra makes the home close.
        shadowOf(home).receiveResult(edit.intent, shadowOf(editor).getResultCode(), shadowOf(editor).getResultIntent());
        assertTrue(home.isFinishing());
    }

    /** The card's last photo gone, a new name saved from its home's editor still reaches the server. */
    @Test
    public void renamedCardWithoutPhotosIsSent() {
        // Deleting every image row leaves the card with no photos, while the server is given a
        // photocards entry for 9001 at version 1, owned by uid 1001, with an empty images array.
        app().getContentResolver().delete(CardProvider.imagesRealUri, null, null);
        server.state.add("photocards", com.google.gson.JsonParser.parseString("{\"9001\":{\"uid\":\"1001\",\"version\":1,\"images\":[]}}"));
        CardHomeActivity home = open(CardHomeActivity.class, new Intent(app(), CardHomeActivity.class).putExtra("card_id", "9001"));
        PhotoCardEdit editor = open(PhotoCardEdit.class, editFromHome(home).intent);
        ((EditText) editor.findViewById(R.id.photocard_name)).setText("Leg day");
        shadowOf(editor).clickMenuItem(R.id.action_photocard_save);
        // The editor may finish after the click returns, so the test waits before reading the
        // server's title.
        StandInApp.waitFor(editor::isFinishing);
        assertEquals("Leg day", server.state.getAsJsonObject("photocards").getAsJsonObject("9001").get("title").getAsString());
    }

    @Test
    public void changesDiscardedOnBackAreNotStored() {
        PhotoCardEdit editor = open(PhotoCardEdit.class, new Intent(app(), PhotoCardEdit.class).putExtra("card_id", "9001"));
        ((EditText) editor.findViewById(R.id.photocard_name)).setText("Leg day");
        // With an unsaved name, back asks first instead of finishing.
        editor.onBackPressed();
        assertFalse(editor.isFinishing());
        assertEquals("Save your changes to this card?", shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
        // The negative button discards, so the editor closes and the provider keeps the old name.
        tap(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(editor.isFinishing());
        try (Cursor c = app().getContentResolver().query(CardProvider.cardsUri, new String[]{"name"}, "card_id LIKE ?", new String[]{"9001"}, null)) {
            c.moveToFirst();
            assertEquals("Gym photo", c.getString(0));
        }
        // photocards may be missing from server state altogether, and either way no card may be
        // stored there.
        assertEquals(0, server.state.has("photocards") ? server.state.getAsJsonObject("photocards").size() : 0);
    }
}
