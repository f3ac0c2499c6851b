/*
 * Runs the subscribe call off the main thread with the card's id, price and password, then turns
 * the reply into a single callback. Progress opens in onPreExecute and is always dismissed first
 * in onPostExecute. A false status only shows the server's message. Otherwise the reply's action
 * picks consent, SMS confirmation or success.
 */
package app.task;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

/**
 * Subscribes the user to an online card. The server answers with the next step: the card is
 * subscribed (loadSubscribeSuccess), the user must consent first (showConsent), or the card must be
 * paid by SMS (confirmSMS with the SMS number, the card's name, its price and the confirm code).
 */
public class SubscribeCardTask extends AsyncTask<Integer, Void, Bundle> {

    /** The screen that subscribes (a store list, a card's home, the payment flow). */
    public interface StoreCallbacks {
        void confirmSMS(String number, String cardName, String price, String confirmCode);

        void createProgress();

        void dismisProgress();

        void loadSubscribeSuccess(String cardId, String message);

        void showConsent(String cardId);

        void watingSMS(String cardId, String cardName, String paymentNumber);
    }

    private final Activity activity;
    private final String id;
    /**
     * name is sent nowhere; it only goes back to confirmSMS. id and price go to the server and
     * also come back in callbacks.
     */
    private final String name;
    private final String price;
    private final String password;
    private final StoreCallbacks callbacks;

    public SubscribeCardTask(Activity activity, String id, String name, String price, String password, StoreCallbacks callbacks) {
        this.activity = activity;
        this.id = id;
        this.name = name;
        this.price = price;
        this.password = password;
        this.callbacks = callbacks;
    }

    @Override
    protected void onPreExecute() {
        callbacks.createProgress();
    }

    @Override
    protected Bundle doInBackground(Integer... params) {
        // A new store is built on the background thread for each run. The Integer params are
        // unused.
        return new SessionStore(activity, Urls.BASE_URL).subscribeCard(id, price, password);
    }

    @Override
    protected void onPostExecute(Bundle result) {
        callbacks.dismisProgress();
        if (!result.getBoolean("status")) {
            AppUtils.showMessage(result.getString("msg"), activity);
            return;
        }
        // A reply without an action counts as subscribed, so any action other than consent or sms
        // also ends in loadSubscribeSuccess. Example: action "sms" with sms_number and
        // confirm_code calls confirmSMS with those two values plus this task's own name and price.
        String action = result.getString("action", "subscribed");
        if (action.contentEquals("consent")) {
            callbacks.showConsent(id);
        } else if (action.contentEquals("sms")) {
            callbacks.confirmSMS(result.getString("sms_number"), name, price, result.getString("confirm_code"));
        } else {
            callbacks.loadSubscribeSuccess(id, result.getString("msg"));
        }
    }
}
