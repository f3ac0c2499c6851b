/*
 * Loads a card's rewards on a loader thread and caches them across restarts until a reset. A
 * failed load returns null, which is not cached: the next onStartLoading finds no result and asks
 * the server again.
 */
package loaders;

import android.content.Context;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.Response;
import com.synera.cards.client.models.Rewards;

import java.util.ArrayList;

import app.api.SessionStore;
import app.api.Urls;

/** Loads the rewards of a card; null when the server could not be asked or refused. */
public class RewardsLoader extends AsyncTaskLoader<ArrayList<Rewards>> {

    private final String cardId;
    private ArrayList<Rewards> result;

    public RewardsLoader(Context context, String cardId) {
        super(context);
        this.cardId = cardId;
    }

    @Override
    protected void onStartLoading() {
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<Rewards> loadInBackground() {
        Response response = new SessionStore(getContext(), Urls.CLIENT_JSON_URL).getRewards(cardId);
        if (!response.status) {
            return null;
        }
        // An accepted reply with no data becomes an empty list, so null only ever means failure;
        // otherwise the data is cast as it stands to the rewards list.
        return response.data == null ? new ArrayList<Rewards>() : (ArrayList<Rewards>) response.data;
    }

    @Override
    public void deliverResult(ArrayList<Rewards> data) {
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
