/*
 * Shared helpers for the shop-area tests. start clears the card store, starts StandInServer, signs
 * in the demo user and, when asked, runs WelcomeActivity until card OL46 is synced. Every screen
 * opened through open is recorded in a static list, and close destroys them and stops the server
 * at the end of a test. The started helpers read Robolectric's record of started activities. page,
 * row and texts wait until fragments and list rows exist, then read their views.
 */
package com.synera.cards.client.newhome;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.WelcomeActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import java.util.ArrayList;
import java.util.List;

import stubs.server.StandInServer;

/** The shop area's tests: the demo user signed in with the cards synced, the screens opened, what they show. */
final class ShopArea {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }
    /**
     * Every controller created by open goes in here so close can destroy it. The list is static
     * and is shared by all tests in the JVM until close clears it.
     */
    private static final List<ActivityController<?>> opened = new ArrayList<>();

    private ShopArea() {
    }

    /**
     * The stand-in and the demo user signed in, no card on the device (the card store outlives a test);
     * with sync, the app's start puts the user's card OL46 on the device.
     */
    static StandInServer start(boolean sync) throws Exception {
        // Every card row is deleted first, since the provider's data can carry over from an
        // earlier test.
        app().getContentResolver().delete(CardProvider.cardsUri, null, null);
        StandInServer server = StandInApp.start();
        StandInApp.signIn("demo@example.com", "demo1234");
        if (sync) {
            // WelcomeActivity is opened through open, so it is recorded and destroyed by close
            // like any other screen.
            open(WelcomeActivity.class, null);
            StandInApp.waitFor(() -> onDevice("OL46"));
        }
        return server;
    }

    /**
     * The id contains no wildcards, so LIKE matches only that exact card id; a null cursor counts
     * as not on the device.
     */
    static boolean onDevice(String cardId) {
        try (Cursor c = app().getContentResolver().query(CardProvider.cardsUri, new String[]{"name"},
                "card_id LIKE ?", new String[]{cardId}, null)) {
            return c != null && c.getCount() > 0;
        }
    }

    /** Closes the screens opened (their view models end with them) and stops the stand-in. */
    static void close(StandInServer server) {
        // Pending work is settled before teardown, so nothing runs against screens that are being
        // destroyed.
        StandInApp.settle();
        for (ActivityController<?> c : opened) {
            // Screens that are already destroyed are skipped rather than driven through their
            // lifecycle again.
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        opened.clear();
        // Null when the test failed before a server was started.
        if (server != null) {
            server.stop();
        }
    }

    /**
     * setup() runs the activity through create, start and resume before the controller is
     * recorded.
     */
    static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent).setup();
        opened.add(c);
        return c;
    }

    /** The card's home opened on a tab of its bottom bar; it hands on to the tab's list screen. */
    static Intent fromCardHome(int tabId, Class<?> screen) {
        Intent home = new Intent(app(), CardHomeActivity.class).putExtra("card_id", "OL46").putExtra("tab_id", tabId);
        // Waits until the card home starts the given screen and returns that intent, so a test can
        // open the screen it would lead to.
        return started(open(CardHomeActivity.class, home).get(), screen);
    }

    /** The shop, as the card home's shop tab opens it. */
    static ActivityController<ShopList> shop() {
        // Tab 6 of the card home is the shop tab.
        return open(ShopList.class, fromCardHome(6, ShopList.class));
    }

    /** The next screen `from` started of that class (others are passed over). */
    static Intent started(Activity from, Class<?> target) {
        return startedForResult(from, target).intent;
    }

    /**
     * Drains the activity's queue of started activities until one targets the given class. The
     * ones passed over are taken off the queue and are gone for later checks. Intents with no
     * component, such as a browser ACTION_VIEW, never match. The array serves as a holder the
     * lambda can write to.
     */
    static IntentForResult startedForResult(Activity from, Class<?> target) {
        IntentForResult[] found = new IntentForResult[1];
        StandInApp.waitFor(() -> {
            for (IntentForResult i = shadowOf(from).getNextStartedActivityForResult(); i != null;
                 i = shadowOf(from).getNextStartedActivityForResult()) {
                if (i.intent.getComponent() != null && i.intent.getComponent().getClassName().equals(target.getName())) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The view of the screen's fragment of that class, once it is shown. */
    static View page(FragmentActivity activity, Class<? extends Fragment> type) {
        // If several fragments of the type have views, the last one in the manager's list wins.
        View[] found = new View[1];
        StandInApp.waitFor(() -> {
            for (Fragment f : activity.getSupportFragmentManager().getFragments()) {
                if (type.isInstance(f) && f.getView() != null) {
                    found[0] = f.getView();
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    /** The row view at the position, once the list shows that many rows. */
    static View row(RecyclerView list, int position) {
        // Waits until the adapter exists and has a row at that position.
        StandInApp.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > position);
        // Measures and lays out the list at an exact 4000 by 4000 size, so the list binds the rows
        // and the view holder for the position can be found.
        list.measure(View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 4000, 4000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The texts the list's rows show in that view, once it shows rows. */
    static List<String> texts(RecyclerView list, int id) {
        // Waits for at least one row, so an empty result is not read while the list is still
        // loading.
        row(list, 0);
        List<String> texts = new ArrayList<>();
        // Calls row for each position, so each row is laid out and read in turn.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            texts.add(text(row(list, i).findViewById(id)));
        }
        return texts;
    }

    /** The product names the search screen's results show. */
    static List<String> results(ShopSearch search) {
        // The results are the order_name texts of the list in the search screen's
        // ShopProductListFragment.
        return texts(page(search, app.cards.screens.ShopProductListFragment.class).findViewById(R.id.list), R.id.order_name);
    }

    /**
     * Fails with a ClassCastException if the view is not a TextView.
     */
    static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
