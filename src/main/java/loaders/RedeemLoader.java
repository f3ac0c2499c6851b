/*
 * Asks the server to spend points for one item on a loader thread and caches the returned Bundle,
 * so a restarted loader redelivers it rather than spending again. A reset clears the cache. The
 * fields are final, so a retry with the ID and card numbers needs a new loader made with them.
 */
package loaders;

import android.content.Context;
import android.os.Bundle;

import androidx.loader.content.AsyncTaskLoader;

import app.api.SessionStore;
import app.api.Urls;

/**
 * Spends a card's points on a reward or a point product. The result Bundle holds "status" (true
 * when spent), "id" (the transaction id), "addin" (true when the server first needs the holder's
 * ID number and masked card number, sent with the next try) and "msg".
 */
public class RedeemLoader extends AsyncTaskLoader<Bundle> {

    private final String itemId;
    private final String cardId;
    private final String idNumber;
    private final String cardNumber;
    private Bundle result;

    public RedeemLoader(Context context, String itemId, String cardId, String idNumber, String cardNumber) {
        super(context);
        this.itemId = itemId;
        this.cardId = cardId;
        this.idNumber = idNumber;
        this.cardNumber = cardNumber;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @Override
    public Bundle loadInBackground() {
        // All four values pass to the server as given, and the Bundle is returned just as
        // SessionStore.redeemPoints builds it.
        return new SessionStore(getContext(), Urls.CLIENT_JSON_URL).redeemPoints(itemId, cardId, idNumber, cardNumber);
    }

    @Override
    public void deliverResult(Bundle data) {
        result = data;
        if (isStarted()) {
            super.deliverResult(data);
        }
    }

    @Override
    protected void onReset() {
        super.onReset();
        result = null;
    }
}
