/*
 * Calls api.getCardCode for params[0]'s CardID and tags the returned Bundle, so a callback shared
 * by several tasks can tell this result apart.
 */
package app.task;

import android.content.Context;
import android.os.Bundle;

/**
 * Fetches a fresh code for the card's QR code (args "CardID"). The result, tagged task "otp",
 * carries "status", "msg", "displaycode", "verifycode" and "otp" (empty for cards without
 * one-time codes).
 */
public class CardCodeTask extends BundleApiTask<Bundle> {
    public CardCodeTask(Context context, TaskCallback callback) {
        super(context, callback);
    }

    @Override
    protected Bundle doInBackground(Bundle... params) {
        // params[0] must be present; the Bundle from the api is returned as it is, with task
        // added.
        Bundle bundle = api.getCardCode(params[0].getString("CardID"));
        bundle.putString("task", "otp");
        return bundle;
    }
}
