/*
 * Calls unsubscribe for one card. When the server agrees, it deletes that card's rows from the
 * local card table on the background thread. The listener is taken from the Context itself, so
 * only a screen implementing UnsubscribeListener sees progress and the message. The message is
 * shown in every case.
 */
package app.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.providers.CardProvider;

/**
 * Takes a card away from the user again (the card an SMS payment added): the server ends the
 * user's membership, and the card leaves the local card store. A context that is an
 * UnsubscribeListener is shown the progress and the server's message.
 */
public class UnsubscribeCardTask extends AsyncTask<Integer, Integer, Bundle> {

    /** A screen that runs card tasks: shows their progress and messages. */
    public interface UnsubscribeListener {
        void createProgress();

        void dismisProgress();

        /**
         * Empty by default, so a listener that only shows progress need not handle the message.
         */
        default void onPaymentMessage(String message) {
        }
    }

    private final Context context;
    private final String cardId;
    private final SessionStore api;
    private final UnsubscribeListener listener;

    public UnsubscribeCardTask(Context context, String cardId) {
        this.context = context;
        this.cardId = cardId;
        this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        // The listener is null when the context does not implement UnsubscribeListener, which is
        // why the pre- and post-execute steps check it.
        this.listener = context instanceof UnsubscribeListener ? (UnsubscribeListener) context : null;
    }

    @Override
    protected void onPreExecute() {
        if (listener != null) {
            listener.createProgress();
        }
    }

    @Override
    protected Bundle doInBackground(Integer... params) {
        Bundle result = api.unsubscribeCard(cardId);
        if (result.getBoolean("status")) {
            // The delete runs only when status is true, so a refused unsubscribe keeps the card on
            // the device. The card id is matched with like.
            context.getContentResolver().delete(CardProvider.cardsUri, "card_id like ?", new String[]{cardId});
        }
        return result;
    }

    @Override
    protected void onPostExecute(Bundle result) {
        if (listener != null) {
            listener.dismisProgress();
            // The listener gets the same msg that is then shown to everyone below.
            listener.onPaymentMessage(result.getString("msg"));
        }
        AppUtils.showMessage(result.getString("msg"), context);
    }
}
