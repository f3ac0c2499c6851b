/*
 * Reads the card and image tables through the app's content provider for one card id and never
 * writes them. getImageRows shapes the rows to upload, and hasPendingChanges tells whether an
 * upload is needed at all; both match the card id with like and a single selection argument.
 */
package app.api;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.synera.cards.client.providers.CardProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The local images of one photo card (table image), as CardSyncTask sends them. An image row's
 * status says what the server still has to learn of it: "N" is in step with the server, "D" is
 * deleted here but known there, "DU" is deleted before it was ever sent.
 */
public class PhotoCardStore {

    /**
     * getImageRows reads columns by position, so each key here must stay at the index of its
     * column in the query.
     */
    private static final String[] IMAGE_COLUMNS = {"fid", "local_id", "status", "img_order", "defaultOrder", "img_url"};

    private final Context context;
    private final String cardId;

    public PhotoCardStore(Context context, String cardId) {
        this.context = context;
        this.cardId = cardId;
    }

    /**
     * The card's images to send, in display order, one map per row with the keys fid, local_id,
     * status, img_order, defaultOrder and img_url (the local file to send; null for an image the
     * server has). Images deleted before they were sent (DU) are left out.
     */
    public List<HashMap<String, String>> getImageRows() {
        ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
        // DU rows are left out in the query itself, and img_order ascending gives display order; a
        // row with another status, e.g. D, is still sent so the server hears of the deletion.
        Cursor cursor = context.getContentResolver().query(CardProvider.imagesRealUri, IMAGE_COLUMNS,
                "card_id like ? and status not like 'DU'", new String[]{cardId}, "img_order asc");
        if (cursor == null) {
            // A null cursor gives an empty list, the same as a card without images.
            return rows;
        }
        while (cursor.moveToNext()) {
            HashMap<String, String> row = new HashMap<String, String>();
            for (int i = 0; i < IMAGE_COLUMNS.length; i++) {
                row.put(IMAGE_COLUMNS[i], cursor.getString(i));
            }
            // An image the server has already (its http address) is not sent again as a file.
            if (row.get("img_url") != null && row.get("img_url").startsWith("http")) {
                row.put("img_url", null);
            }
            rows.add(row);
        }
        cursor.close();
        return rows;
    }

    /**
     * Whether the card has something the server does not know yet: a card made here ("TMP" id,
     * never sent), a name or category changed since the last send (the card's "changed" time,
     * which a send sets back to 0) or an image row that is not in step ("N").
     */
    public boolean hasPendingChanges() {
        // Stops at the first true, so a TMP id needs no query; e.g. a card with changed 0 and all
        // images N gives false.
        return cardId.startsWith("TMP")
                || hasRows(CardProvider.cardsUri, "card_id like ? and changed > 0")
                || hasRows(CardProvider.imagesRealUri, "card_id like ? and status not like 'N'");
    }

    /** Whether the table has a row of this card that the selection matches. */
    private boolean hasRows(Uri table, String selection) {
        Cursor cursor = context.getContentResolver().query(table, null, selection, new String[]{cardId}, null);
        if (cursor == null) {
            return false;
        }
        // Only the count is used; the rows are never read, and the cursor is closed before
        // returning.
        boolean pending = cursor.getCount() > 0;
        cursor.close();
        return pending;
    }
}
