/*
 * Fetches one page of coupons with getCoupons and inserts the rows into the valid or the invalid
 * coupon table, chosen by isvalid. It clears the card's rows in that table first when the page
 * starts from the newest. It also tracks the smallest received time on the page, so the caller can
 * ask for the next, older page.
 */
package app.task;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.synera.cards.client.models.Response;
import com.synera.cards.client.providers.CardProvider;

/**
 * Fetches a page of a card's coupons (input: card_id, from, to, isvalid) and keeps them in the card
 * store: the valid ones (isvalid 1) or all of them, used and expired too (2). A fetch from the newest
 * (to 0) replaces the card's coupons of that kind. The result (task "getcoupons") holds status,
 * valid, "to" (where the next page starts) and length (the number of coupons fetched).
 */
public class CouponLoadTask extends BundleApiTask<Bundle> {

    /**
     * Only these keys are copied from each coupon object, through FeedLoadTask.toValues; other
     * keys are dropped.
     */
    static final String[] COUPON_COLUMNS = {"feed_id", "card_id", "detail", "expired", "created", "updated",
            "image", "source_id", "link", "pin", "image_url", "status", "type", "readed", "used", "limit_no",
            "limited", "useflag", "begin_date", "total", "avaiable", "pass_code", "use_date", "duration",
            "duration_type", "live_begin", "received"};

    public CouponLoadTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        String cardId = params[0].getString("card_id");
        long from = params[0].getLong("from");
        long to = params[0].getLong("to");
        int valid = params[0].getInt("isvalid");

        Response response = api.getCoupons(cardId, from, to, valid);
        Bundle bundle = new Bundle();
        bundle.putString("task", "getcoupons");
        bundle.putBoolean("status", response.status);
        bundle.putString("msg", response.msg);
        bundle.putInt("valid", valid);
        long oldest = to;
        int length = 0;
        if (response.status && response.data instanceof JsonArray) {
            // Any isvalid other than 1 goes to the invalid table.
            Uri uri = valid == 1 ? CardProvider.couponFeedsValidUri : CardProvider.couponFeedsInvalidUri;
            ContentResolver resolver = context.getContentResolver();
            if (to == 0) {
                // Only the first page clears the table; later pages add to the rows already there.
                resolver.delete(uri, "card_id like ?", new String[]{cardId});
            }
            for (JsonElement element : (JsonArray) response.data) {
                JsonObject row = element.getAsJsonObject();
                ContentValues values = FeedLoadTask.toValues(row, COUPON_COLUMNS);
                resolver.insert(uri, values);
                if (row.has("received")) {
                    long received = row.get("received").getAsLong();
                    // oldest starts from the request's to. Example: to 0 with received 500 then
                    // 300 gives 300; to 400 with only 500 keeps 400.
                    if (oldest == 0 || received < oldest) {
                        oldest = received;
                    }
                }
                length++;
            }
        }
        // An empty or failed page returns the request's to unchanged, with length 0.
        bundle.putLong("to", oldest);
        bundle.putInt("length", length);
        return bundle;
    }
}
