/*
 * Helpers shared by the rewards, try-on, card QR, comment and photo-card tests. They start the
 * server and sign in, wait for started screens and new dialogs, reset FileProvider's cached roots,
 * read a QR code back out of an ImageView, and add up a card's points from the server's JSON
 * state. Background work is awaited by polling with StandInApp.waitFor, and started intents and
 * dialogs are read through Robolectric shadows. signedIn must run first, because the other helpers
 * read server state or card rows that only exist after it.
 */
package com.synera.cards.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import androidx.core.content.FileProvider;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.synera.cards.client.providers.CardProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.Map;

import stubs.server.StandInServer;

/** Support of the rewards, try-on, card QR, comment and photo-card tests. */
final class CardExtrasArea {

    /** The application of the running test (each test has its own). */
    static Application app() {
        // Read on every call rather than cached, so each caller gets the current test's
        // application.
        return RuntimeEnvironment.getApplication();
    }

    /**
     * No instances: every member is static.
     */
    private CardExtrasArea() {
    }

    /** The stand-in, the demo user signed in, and the app's start having put the user's card OL46 on the device. */
    static StandInServer signedIn() throws Exception {
        // The order matters: the server must run before signing in, and WelcomeActivity's setup is
        // what starts the sync that stores the card rows.
        StandInServer server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        Robolectric.buildActivity(WelcomeActivity.class).setup();
        // Polls the card provider until a row with card_id OL46 exists. A LIKE pattern with no
        // wildcards matches only that id.
        StandInApp.waitFor(() -> {
            // The try-with-resources block closes each poll's cursor, so repeated polling leaks
            // none.
            try (Cursor c = app().getContentResolver().query(CardProvider.cardsUri, new String[]{"name"},
                    "card_id LIKE ?", new String[]{"OL46"}, null)) {
                return c.getCount() > 0;
            }
        });
        return server;
    }

    static <T extends Activity> T open(Class<T> type, Intent intent) {
        // setup() takes the activity through create, start, postCreate, resume and visible before
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen `from` started of that class (others are passed over). */
    static IntentForResult started(Activity from, Class<?> target) {
        // A one-element array, because the lambda may only capture effectively final locals.
        IntentForResult[] found = new IntentForResult[1];
        StandInApp.waitFor(() -> {
            // Every call takes an entry off the shadow's queue. Non-matching screens are therefore
            // consumed and lost to later callers, which is what "passed over" means.
            for (IntentForResult i = shadowOf(from).getNextStartedActivityForResult(); i != null;
                 i = shadowOf(from).getNextStartedActivityForResult()) {
                // Intents with no component (implicit ones) are skipped rather than dereferenced.
                if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(target.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The dialog shown last, once one other than `before` shows. */
    static Dialog dialogAfter(Dialog before) {
        // The dialog is compared by reference to `before`, and it must also be showing. A dialog
        // created but not yet shown keeps the poll waiting.
        StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** FileProvider keeps the roots of the first data folder it saw in a static map; each test has its own folder. */
    static void freshFileProviderRoots() throws Exception {
        // Reflection on FileProvider's private static "sCache" map. Clearing it makes the next
        // lookup read the roots from the current test's data folder. It must run before the test's
        // code asks FileProvider for a URI.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
    }

    /** The text of the QR code the image view shows (a whole, unrotated code: without the hint some codes don't decode). */
    static String qrText(ImageView view) {
        // Assumes the view holds a BitmapDrawable; any other drawable makes the cast throw
        // ClassCastException.
        Bitmap qr = ((BitmapDrawable) view.getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        // Copies the ARGB pixels row by row, with the stride equal to the width, into the array
        // that RGBLuminanceSource reads.
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        try {
            // HybridBinarizer turns luminance into black and white. The PURE_BARCODE hint tells
            // the reader that the image holds only the code.
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                    new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels))),
                    Collections.singletonMap(DecodeHintType.PURE_BARCODE, Boolean.TRUE)).getText();
        } catch (Exception e) {
            // Any decode failure (not found, checksum or format) becomes an AssertionError, so the
            // calling test fails instead of handling a checked exception.
            throw new AssertionError(e);
        }
    }

    /** The user's balance of the card on the server. */
    static int balance(StandInServer server, String cardId) {
        // Adds up the signed point rows. For example, rows of 100 and -30 for the same user and
        // card give 70. No matching rows gives 0.
        int sum = 0;
        for (JsonElement e : server.state.getAsJsonArray("points")) {
            JsonObject row = e.getAsJsonObject();
            // Only rows with uid "1001" count. A row that lacks "uid" or "card_id" makes row.get
            // return null and throws a NullPointerException.
            if ("1001".equals(row.get("uid").getAsString()) && cardId.equals(row.get("card_id").getAsString())) {
                sum += row.get("point").getAsInt();
            }
        }
        return sum;
    }
}
