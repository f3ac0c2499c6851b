/*
 * Fetches a card's credits with getCredits off the main thread and reports to CreditsCallbacks. It
 * calls createProgress before the call and dismisProgress after it, then passes on either the
 * credit list or a message. callbacks is used without a null check, so one must be given.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;

import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;

import java.util.ArrayList;

/**
 * Loads the credits the user holds on a card. The callbacks show progress while it runs, then get
 * the credits, or the reply's code and message when the server refuses (252: not a member of the
 * card).
 */
public class CreditFetchTask extends AsyncTask<Integer, Integer, CreditResponse> {

    /** What a screen showing a card's credits does with the result. */
    public interface CreditsCallbacks {
        void createProgress();

        void dismisProgress();

        void onCreditsLoaded(ArrayList<Credit> credits);

        void showMessage(int code, String msg);
    }

    private final SessionStore api;
    private final String cardId;
    private final CreditsCallbacks callbacks;

    public CreditFetchTask(Context context, String cardId, CreditsCallbacks callbacks) {
        this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        this.cardId = cardId;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        callbacks.createProgress();
    }

    @Override
    protected CreditResponse doInBackground(Integer... params) {
        // cardId is fixed at construction; the Integer params are ignored.
        return api.getCredits(cardId);
    }

    @Override
    protected void onPostExecute(CreditResponse response) {
        callbacks.dismisProgress();
        // A success flag with null data is treated like a refusal: the reply's code and msg go to
        // showMessage.
        if (response.status && response.data != null) {
            callbacks.onCreditsLoaded(response.data);
        } else {
            callbacks.showMessage(response.code, response.msg);
        }
    }
}
