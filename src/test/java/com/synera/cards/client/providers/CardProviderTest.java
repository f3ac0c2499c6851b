/*
 * Writes and reads the card store only through the application's ContentResolver under
 * Robolectric, so every call passes through the provider's URI matching and SQL as the app's own
 * calls do. One test walks a card row through insert, update, query and delete, and one checks the
 * type reported for item URIs. The last applies ContentProviderOperation batches, showing that one
 * failed operation rolls back its whole batch, then reads a feed and its card back through the
 * joined feed URI.
 */
package com.synera.cards.client.providers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;



import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** The local card store as the screens use it: through a ContentResolver on the app's authority. */
@RunWith(RobolectricTestRunner.class)
public class CardProviderTest {

    private final ContentResolver resolver =
            RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * Counts the rows a query matches; try-with-resources closes the cursor before the count is
     * returned, and a null cursor would throw here rather than give 0.
     */
    private int count(android.net.Uri uri, String selection, String... args) {
        try (Cursor c = resolver.query(uri, null, selection, args, null)) {
            return c.getCount();
        }
    }

    @Test
    public void storesReadsUpdatesAndDeletesCards() {
        ContentValues card = new ContentValues();
        card.put("card_id", "OL42");
        card.put("name", "Coffee");
        resolver.insert(CardProvider.cardsUri, card);

        ContentValues pin = new ContentValues();
        pin.put("pin", 1);
        // update returns the number of rows it changed, so 1 means the selection matched exactly
        // the one card inserted above.
        assertEquals(1, resolver.update(CardProvider.cardsUri, pin, "card_id=?", new String[]{"OL42"}));
        try (Cursor c = resolver.query(CardProvider.cardsUri, new String[]{"name", "pin", "has_comment"},
                "card_id=?", new String[]{"OL42"}, null)) {
            // The indexes below follow the projection: 0 is name, 1 is pin, and 2 is has_comment,
            // which the insert never set.
            c.moveToFirst();
            assertEquals("Coffee", c.getString(0));
            assertEquals(1, c.getInt(1));
            assertEquals(1, c.getInt(2)); // schema default
        }

        // delete also reports its row count; the count that follows shows the row is really gone.
        assertEquals(1, resolver.delete(CardProvider.cardsUri, "card_id=?", new String[]{"OL42"}));
        assertEquals(0, count(CardProvider.cardsUri, "card_id=?", "OL42"));
    }

    /** An item's URI reads the same table as its list's URI. */
    @Test
    public void itemUrisReadTheirListsTable() {
        // getType here answers with the table name, not a MIME type: the news URI with "/3"
        // appended still gives "news".
        assertEquals("news", resolver.getType(android.net.Uri.withAppendedPath(CardProvider.newsUri, "3")));
        assertEquals("feedscoupon", resolver.getType(android.net.Uri.withAppendedPath(CardProvider.couponFeedsUri, "3")));
    }

    @Test
    public void batchWritesMessagesInOneTransaction() throws Exception {
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        for (String id : new String[]{"m1", "m2"}) {
            ops.add(ContentProviderOperation.newInsert(CardProvider.msgsUri)
                    .withValue("card_id", "OL1").withValue("msg_id", id).withValue("msg", "hi").build());
        }
        // a later operation may refer back to an earlier one's result
        ops.add(ContentProviderOperation.newInsert(CardProvider.msgsUri).withValue("card_id", "OL1")
                .withValue("msg_id", "m3").withValueBackReference("timestamp", 0).build());
        // The third insert's timestamp is filled from operation 0's result, which for an insert is
        // the id at the end of the URI it returned, so m3 gets m1's row id.
        resolver.applyBatch("com.synera.cards.coral", ops);
        // m1, m2 and m3 all belong to card OL1.
        assertEquals(3, count(CardProvider.msgsUri, "card_id=?", "OL1"));
        // an operation that fails fails the whole batch, and nothing of it is kept
        ops.clear();
        ops.add(ContentProviderOperation.newInsert(CardProvider.msgsUri).withValue("card_id", "OL1").withValue("msg_id", "m4").build());
        ops.add(ContentProviderOperation.newUpdate(CardProvider.msgsUri).withValue("msg", "x")
                .withSelection("msg_id=?", new String[]{"m9"}).withExpectedCount(1).build());
        // The update matches no row with msg_id m9, 0 against the expected 1, so applyBatch throws
        // and the m4 insert made before it in the batch is undone too.
        assertThrows(OperationApplicationException.class, () -> resolver.applyBatch("com.synera.cards.coral", ops));
        // Still 3, not 4: m4 was rolled back with the failed update.
        assertEquals(3, count(CardProvider.msgsUri, "card_id=?", "OL1"));
        // a feed row and its card, read back through the join the feed list uses
        ContentValues card = new ContentValues();
        card.put("card_id", "OL1");
        card.put("name", "Tea");
        resolver.insert(CardProvider.cardsUri, card);
        ContentValues feed = new ContentValues();
        feed.put("feed_id", "f1");
        feed.put("card_id", "OL1");
        resolver.insert(CardProvider.feedsUri, feed);
        // The selection names feeds.card_id because the card table joined to the feed also has a
        // card_id column.
        assertEquals(1, count(CardProvider.feedsJoinUri, "feeds.card_id=?", "OL1"));
    }
}
