/*
 * Sends the answer on a loader thread and caches the server's reply. After delivery, a restart
 * returns the cached value instead of sending the answer again; only onReset clears it, so a later
 * start sends anew.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import app.api.SessionStore;
import app.api.Urls;

/**
 * Sends the user's answer to a merchant's request to use the card's points (the request's
 * transaction id, and "1" to accept or "-1" to decline); true when the server took it.
 */
public class PointUseAnswerLoader extends AsyncTaskLoader<Boolean> {

    private final String transactionId;
    private final String answer;
    private Boolean result;

    public PointUseAnswerLoader(Context context, String transactionId, String answer) {
        super(context);
        this.transactionId = transactionId;
        this.answer = answer;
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
    public Boolean loadInBackground() {
        // The transaction id and the answer go to the server unchanged; this loader adds no check
        // of the answer's value.
        return new SessionStore(getContext(), Urls.CLIENT_JSON_URL).confirmPointUse(transactionId, answer);
    }

    @Override
    public void deliverResult(Boolean data) {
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
