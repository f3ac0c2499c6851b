/*
 * Covers two screens of the card area. The first test checks that a point update broadcast makes
 * the points screen reload its balance, whether or not the screen is in front, without registering
 * more receivers. The second checks where each news item leads when clicked. A web link opens a
 * view intent for its address. A card link opens InformationActivity while the card is not on the
 * device, and the card's home on tab 9 once the card row has been stored. Both tests use the
 * ShopArea helpers to open screens, wait for them and close them.
 */
package com.synera.cards.client.newhome;

import static com.synera.cards.client.newhome.ShopArea.app;
import static com.synera.cards.client.newhome.ShopArea.open;
import static com.synera.cards.client.newhome.ShopArea.page;
import static com.synera.cards.client.newhome.ShopArea.started;
import static com.synera.cards.client.newhome.ShopArea.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.JsonParser;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.InformationActivity;
import com.synera.cards.client.NewsActivity;
import com.synera.cards.client.StandInApp;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import app.api.AppUtils;
import app.api.NewsItem;
import app.cards.screens.PointHistoryFragment;
import stubs.server.StandInServer;

/** The points screen's reload on a point update, and where the news grid's items lead. */
@RunWith(RobolectricTestRunner.class)
public class PointsAndNewsTest {

    private StandInServer server;

    /**
     * Destroys every screen the test opened and stops the server.
     */
    @After
    public void close() {
        ShopArea.close(server);
    }

    /**
     * Points received elsewhere (a point update broadcast) show on the points screen, also when the
     * update comes while another screen is on top (as the rewards screen sends it); one receiver per screen.
     */
    @Test
    public void pointUpdateReloadsThePoints() throws Exception {
        // The card is synced first, because the points screen belongs to card OL46.
        server = ShopArea.start(true);
        // Tab 4 of the card home starts PointList, and that intent is what opens the points screen
        // here.
        ActivityController<PointList> screen = open(PointList.class, ShopArea.fromCardHome(4, PointList.class));
        PointList points = screen.get();
        View balance = page(points, PointHistoryFragment.class).findViewById(R.id.point_point);
        StandInApp.waitFor(() -> text(balance).equals("100"));
        // The current receiver count is the baseline; the reload must not register more receivers.
        int receivers = shadowOf(app()).getRegisteredReceivers().size();

        // The screen is stopped, so the first update arrives while another screen would be on top.
        screen.pause().stop();
        // A new 20-point transaction for user 1001 on OL46 takes the balance from 100 to 120.
        server.state.getAsJsonArray("points").add(JsonParser.parseString("{\"uid\":\"1001\",\"card_id\":\"OL46\","
                + "\"transaction_id\":\"T46-0008\",\"name\":\"Welcome back\",\"point\":20,\"at\":1700000400}"));
        AppUtils.notifyUpdate(app(), "updatepoint");
        // The reload must show up after the screen comes back to the front.
        screen.start().resume();
        StandInApp.waitFor(() -> text(balance).equals("120"));
        // The receiver count equals the baseline, so coming back did not register a second
        // receiver.
        assertEquals(receivers, shadowOf(app()).getRegisteredReceivers().size());

        // This time the screen is resumed; 30 more points take the balance from 120 to 150.
        server.state.getAsJsonArray("points").add(JsonParser.parseString("{\"uid\":\"1001\",\"card_id\":\"OL46\","
                + "\"transaction_id\":\"T46-0009\",\"name\":\"Birthday points\",\"point\":30,\"at\":1700000500}"));
        AppUtils.notifyUpdate(app(), "updatepoint");
        StandInApp.waitFor(() -> text(balance).equals("150"));
    }

    /** The item of the news grid that has that link. */
    private static View newsItem(ListView grid, String link) {
        for (int row = 0; row < grid.getAdapter().getCount(); row++) {
            ViewGroup items = (ViewGroup) grid.getAdapter().getView(row, null, grid);
            for (int i = 0; i < items.getChildCount(); i++) {
                if (link.equals(((NewsItem) items.getChildAt(i).getTag()).link)) {
                    return items.getChildAt(i);
                }
            }
        }
        throw new AssertionError("no news item " + link);
    }

    /** A web link opens the browser; a card link opens the card's news tab, or its information while the card is not on the device. */
    @Test
    public void newsLinksOpenTheBrowserOrTheCard() throws Exception {
        // No sync, so OL46 is not on the device at first; the card-link case depends on that.
        server = ShopArea.start(false);
        // Adds a second news item whose link points to card OL46, next to the one at the web
        // address.
        server.state.getAsJsonArray("news").add(JsonParser.parseString("{\"news_id\":\"N46-0002\",\"card_id\":\"OL46\","
                + "\"card_name\":\"Coral Bakery\",\"img_path\":\"client/getcardimg/46/full\",\"link\":\"synera://card/OL46\","
                + "\"size\":\"half\",\"type\":\"image\",\"created\":1700000200}"));
        NewsActivity news = open(NewsActivity.class, new Intent(app(), NewsActivity.class)).get();
        ListView grid = news.findViewById(R.id.activity_news_listview);
        StandInApp.waitFor(() -> grid.getAdapter() != null);
        // The grid adapter reports two rows.
        assertEquals(2, grid.getAdapter().getCount());

        // A web link starts a plain ACTION_VIEW intent for that address.
        newsItem(grid, "https://app-host.example/news/N46-0001").performClick();
        Intent browser = org.robolectric.Shadows.shadowOf(news).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("https://app-host.example/news/N46-0001"), browser.getData());

        // While the card is not stored, a card link opens InformationActivity for it, with the id
        // in the "cardid" extra.
        newsItem(grid, "synera://card/OL46").performClick();
        assertEquals("OL46", started(news, InformationActivity.class).getStringExtra("cardid"));
        ContentValues card = new ContentValues();
        card.put("card_id", "OL46");
        card.put("name", "Coral Bakery");
        // Storing the card row turns the same link into a jump to the card's home.
        app().getContentResolver().insert(CardProvider.cardsUri, card);
        newsItem(grid, "synera://card/OL46").performClick();
        Intent home = started(news, CardHomeActivity.class);
        assertEquals("OL46", home.getStringExtra("card_id"));
        // The default of 0 means that a missing tab_id extra also fails this check.
        assertEquals(9, home.getIntExtra("tab_id", 0));
    }
}
