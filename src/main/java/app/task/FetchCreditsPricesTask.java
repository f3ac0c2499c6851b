/*
 * Fetches the buyable packages for one credit of a card with getCreditsPrices and reports to
 * FetchCreditsCallback. It calls createProgress before the call, then either dismisProgress and
 * the price list, or showError with the reply's msg.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.client.models.CreditsPriceResponse;

import java.util.List;

/**
 * Loads the packages of one credit (cdId) of a card that the user can buy.
 */
public class FetchCreditsPricesTask extends AsyncTask<Integer, Integer, CreditsPriceResponse> {

    /** What the buy screen does with the result. */
    public interface FetchCreditsCallback {
        void createProgress();

        void dismisProgress();

        void showCreditsPrices(List<CreditsPrice> prices);

        void showError(String message);
    }

    private final SessionStore api;
    private final String cardId;
    private final String cdId;
    private final FetchCreditsCallback callback;

    /**
     * The callback is used without a null check at every step, so one must be given.
     */
    public FetchCreditsPricesTask(Context context, String cardId, String cdId, FetchCreditsCallback callback) {
        this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        this.cardId = cardId;
        this.cdId = cdId;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        callback.createProgress();
    }

    @Override
    protected CreditsPriceResponse doInBackground(Integer... params) {
        // cardId and cdId come from the constructor; the Integer params are unused.
        return api.getCreditsPrices(cardId, cdId);
    }

    @Override
    protected void onPostExecute(CreditsPriceResponse response) {
        // A success flag with null data takes the error branch.
        if (response.status && response.data != null) {
            callback.dismisProgress();
            callback.showCreditsPrices(response.data);
        } else {
            callback.showError(response.msg);
        }
    }
}
