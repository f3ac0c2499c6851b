/*
 * Shared helpers for the order screen tests. signedIn starts the server, signs the demo user in
 * and stores one card row on the device. cart then writes that user's cart straight into the
 * server's state. open builds screens and records them, so close can end them and stop the server.
 * The static server and opened list persist between tests, so close must run after each one. The
 * waiting helpers poll through StandInApp.waitFor, and dialog relies on it throwing AssertionError
 * when it gives up.
 */
package app.cards.screens;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.providers.CardProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/** The order area's tests: the signed-in user on the stand-in, the screens opened, what they show. */
final class OrderArea {

    /**
     * The Robolectric application; the card row goes into its content resolver and the package
     * into its package manager.
     */
    static final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by signedIn and cleared by close. cart writes into this server's state, so it needs
     * signedIn first or it throws NullPointerException.
     */
    static StandInServer server;
    /**
     * Every controller built through open, in order of opening, so close can end those still
     * alive.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private OrderArea() {
    }

    /** The stand-in, the demo user signed in, and card OL46 (the one the user holds) on the device. */
    static StandInServer signedIn() throws Exception {
        server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        ContentValues card = new ContentValues();
        card.put("card_id", "OL46");
        card.put("name", "Coral Bakery");
        card.put("has_shop_buy", 1);
        // Inserted through CardProvider's cards URI, so the card is on the device before any
        // screen opens.
        app.getContentResolver().insert(CardProvider.cardsUri, card);
        return server;
    }

    /** The demo user's cart in card OL46's shop on the stand-in: product ids, each with its count. */
    static void cart(Object... productAndCount) {
        // Arguments alternate id then count: cart("P1", 2, "P2", 1) gives two items. An odd count
        // of arguments throws ArrayIndexOutOfBoundsException on the missing count, and a wrong
        // type throws ClassCastException.
        JsonArray items = new JsonArray();
        for (int i = 0; i < productAndCount.length; i += 2) {
            JsonObject item = new JsonObject();
            item.addProperty("credit_product_id", (String) productAndCount[i]);
            item.addProperty("numorder", (Integer) productAndCount[i + 1]);
            items.add(item);
        }
        JsonObject cart = new JsonObject();
        cart.add("items", items);
        cart.addProperty("address", "");
        // The key joins user id 1001 and the card id with a colon; add replaces any cart already
        // under that key.
        server.state.getAsJsonObject("carts").add("1001:OL46", cart);
    }

    /** LINE, of a version that can pay, on the device (the app hands payments to it). */
    static void lineInstalled() {
        PackageInfo line = new PackageInfo();
        line.packageName = "jp.naver.line.android";
        line.versionCode = 230;
        shadowOf(app.getPackageManager()).installPackage(line);
    }

    /** Closes the screens opened (their view models end with them) and stops the stand-in. */
    static void close() {
        // Settling first lets pending work finish before the screens go down and the server stops
        // under it.
        StandInApp.settle();
        for (ActivityController<?> c : opened) {
            // Skips screens a test already destroyed itself.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
        // The null check lets close run even when signedIn never ran or failed before assigning
        // the server.
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        // setup runs the screen through create, start, resume and visible, so it is showing when
        // this returns; recording it is what lets close end it.
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    /** The next screen `from` started for a result, of that class name or action (others are passed over). */
    static IntentForResult startedForResult(Activity from, String target) {
        // A one-slot array, because the lambda cannot assign a local variable.
        IntentForResult[] found = new IntentForResult[1];
        StandInApp.waitFor(() -> {
            // Each read consumes an entry, so non-matching intents are dropped for good and a
            // later call only sees screens started after this one.
            for (IntentForResult i = shadowOf(from).getNextStartedActivityForResult(); i != null;
                    i = shadowOf(from).getNextStartedActivityForResult()) {
                // Explicit intents match on class name and implicit ones on action, so target may
                // be either.
                if (target.equals(i.intent.getComponent() != null ? i.intent.getComponent().getClassName() : i.intent.getAction())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** Waits for a dialog showing that message. */
    static Dialog dialog(String message) {
        try {
            // Only the latest dialog counts: an older dialog with the same message does not match
            // once a newer one is up.
            StandInApp.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                    && message.equals(text(ShadowDialog.getLatestDialog().findViewById(android.R.id.message))));
        } catch (AssertionError e) {
            // Rethrown with the latest dialog's message, or null, so a failing test shows what was
            // on screen instead.
            Dialog latest = ShadowDialog.getLatestDialog();
            throw new AssertionError("no dialog \"" + message + "\"; latest: "
                    + (latest == null ? null : text(latest.findViewById(android.R.id.message))));
        }
        return ShadowDialog.getLatestDialog();
    }

    static void press(Dialog dialog, int which) {
        // Covers both the platform and the AndroidX AlertDialog; any other Dialog throws
        // ClassCastException.
        Button b = dialog instanceof android.app.AlertDialog ? ((android.app.AlertDialog) dialog).getButton(which)
                : ((androidx.appcompat.app.AlertDialog) dialog).getButton(which);
        b.performClick();
        // Idling the main looper runs what the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View view) {
        // A null view gives null, which dialog's message check and error text rely on; a view that
        // is not a TextView throws ClassCastException.
        return view == null ? null : ((TextView) view).getText().toString();
    }

    /** The screen's view of that id, once it is there. */
    static <T extends View> T view(Activity activity, int id) {
        StandInApp.waitFor(() -> activity.findViewById(id) != null);
        return activity.findViewById(id);
    }

    /** The row view at the position, once the list shows that many rows. */
    static View row(RecyclerView list, int position) {
        StandInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Measuring and laying out at 480 by 4000 pixels makes the list bind holders for the rows
        // that fit; a position past that height has no holder, and the next line throws
        // NullPointerException.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }
}
