/*
 * Opens a credit purchase for the chosen price and hands the returned payment URL to the callback;
 * adding the credits happens elsewhere. The callback's progress is shown before the call and
 * dismissed when it returns. After that, exactly one of launchLinePay or showError follows.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.models.CreditsPrice;

/**
 * Starts buying a credit package with LINE Pay: the server opens a payment for the package and
 * answers with the LINE Pay payment URL, which the callback opens. The credits are added only when
 * LINE Pay reports the payment paid to the server (the app then hears of it by push).
 */
public class PurchaseCreditsTask extends AsyncTask<Integer, Integer, Bundle> {

    /** What the buy screen does while the payment is opened. */
    public interface PurchaseCreditsCallback {
        void createProgress();

        void dismisProgress();

        void showError(String message);

        /** Opens the payment page (url) of the payment (tag: its transaction id). */
        void launchLinePay(String tag, String url);
    }

    private final SessionStore api;
    private final CreditsPrice price;
    private final PurchaseCreditsCallback callback;

    public PurchaseCreditsTask(Context context, CreditsPrice price, PurchaseCreditsCallback callback) {
        // The store is built in the constructor, so the task needs a Context even though
        // doInBackground takes none. The Integer params are ignored; only price.id is sent.
        this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        this.price = price;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.createProgress();
    }

    @Override
    protected Bundle doInBackground(Integer... params) {
        return api.purchaseCredits(price.id);
    }

    @Override
    protected void onPostExecute(Bundle result) {
        callback.dismisProgress();
        // A true status without a url still goes to showError with the server's msg. The
        // transaction id travels to the callback as the tag, alongside the page to open.
        if (result.getBoolean("status") && result.getString("url") != null) {
            callback.launchLinePay(result.getString("transaction_id"), result.getString("url"));
        } else {
            callback.showError(result.getString("msg"));
        }
    }
}
