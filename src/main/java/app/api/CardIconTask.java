/*
 * Builds a density-aware icon URL for one card and loads it through Glide into a
 * NotificationIconTarget, which reposts the given notification with that bitmap as its large icon.
 * The URL comes from the card's row in the online-cards provider or, when no row is found, from a
 * fallback built from the card id.
 */
package app.api;

import android.app.NotificationManager;
import android.content.Context;
import android.database.Cursor;

import androidx.core.app.NotificationCompat;

import com.synera.cards.client.providers.CardProvider;

class CardIconTask implements Runnable {
    final Context context;
    final String cardId;
    final int notificationId;
    final NotificationManager notificationManager;
    final NotificationCompat.Builder builder;

    CardIconTask(Context context, String cardId, int notificationId, NotificationManager notificationManager, NotificationCompat.Builder builder) {
        this.context = context;
        this.cardId = cardId;
        this.notificationId = notificationId;
        this.notificationManager = notificationManager;
        this.builder = builder;
    }

    public void run() {
        float density = context.getResources().getDisplayMetrics().density;
        // density bucket used in the icon URL
        int bucket;
        // The comparisons are strict, so density 2.625 gives bucket 3 and density exactly 3.0 also
        // gives 3, not 4.
        if (density > 3.0f) {
            bucket = 4;
        } else if (density > 2.0f) {
            bucket = 3;
        } else if (density > 1.0f) {
            bucket = 2;
        } else {
            bucket = 1;
        }
        Cursor cursor;
        String imageUrl;
        // Columns are read by index in projection order: image, img_updated, level, level_id. Only
        // the first matching row is used.
        if( (cursor = context.getContentResolver().query(CardProvider.cardsOnlineUri, new String[]{"image", "img_updated", "level", "level_id"}, "_id like ?", new String[]{cardId}, null)) != null && cursor.getCount() > 0 ) {
            cursor.moveToFirst();
            // Each "full" or "crop" in the image path becomes "icon". For example, path "a/full"
            // with bucket 2 and stamp "5" gives HOST_URL + "a/icon/2/5".
            imageUrl = Urls.HOST_URL + cursor.getString(0).replace("full", "icon").replace("crop", "icon") + "/" + bucket + "/" + cursor.getString(1);
            String cardLevel = cursor.getString(2);
            String levelId = cursor.getString(3);
            // The query parameter carries level_id, but it is added only when the level column is
            // non-empty.
            if (cardLevel != null && !cardLevel.isEmpty()) {
                imageUrl += "?level=" + levelId;
            }
            cursor.close();
        } else {
            if (cursor != null) {
                cursor.close();
            }
            // Every "OL" occurrence is stripped from the id, not just a prefix.
            imageUrl = Urls.BASE_URL + "client/getcardimg/" + cardId.replace("OL", "") + "/icon/" + bucket + "/";
        }
        // The icon is 64 dp in pixels, so density 2.0 requests a 128×128 bitmap.
        int size = Math.round(64.0f * context.getResources().getDisplayMetrics().density);
        GlideHelper.getRequestManager(context.getApplicationContext())
                .asBitmap()
                .load(imageUrl)
                .override(size, size)
                .into(new NotificationIconTarget(builder, notificationManager, notificationId));
    }
}
