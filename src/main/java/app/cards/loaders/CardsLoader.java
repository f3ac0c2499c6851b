/*
 * Fetches one page of online cards on a background thread through the support loader framework. It
 * keeps the last page so that a restart redelivers it instead of calling the server again. onReset
 * drops that copy, and a null page from a failed load is never reused.
 */
package app.cards.loaders;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.models.Response;

import java.util.ArrayList;

import app.api.SessionStore;
import app.api.Urls;

/**
 * Loads a page of the store's online cards: the featured ones (showingAll) or the full list, from
 * the offset (-1: the top cards), with the keyword in their name. null when the server could not
 * be asked or refused; empty when nothing more matches.
 */
public class CardsLoader extends AsyncTaskLoader<ArrayList<OnlineCard>> {

    /** The keyword of the search this page belongs to (null: no search). */
    public String keyword;
    private final int offset;
    private final String filter;
    private final boolean showingAll;
    private ArrayList<OnlineCard> result;

    public CardsLoader(Activity context, int offset, String keyword, String filter, boolean showingAll) {
        super(context);
        this.offset = offset;
        this.keyword = keyword;
        this.filter = filter;
        this.showingAll = showingAll;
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
    public ArrayList<OnlineCard> loadInBackground() {
        // A new SessionStore is made for each load, pointed at the client JSON endpoint.
        Response response = new SessionStore(getContext(), Urls.CLIENT_JSON_URL).getOnlineCards(offset, keyword, filter, showingAll);
        if (!response.status) {
            return null;
        }
        // A successful reply with null data becomes an empty list, which callers read as no more
        // matches. The cast assumes the data is a list of OnlineCard.
        return response.data == null ? new ArrayList<OnlineCard>() : (ArrayList<OnlineCard>) response.data;
    }

    @Override
    public void deliverResult(ArrayList<OnlineCard> data) {
        result = data;
        // Handed on only while started; otherwise it is kept for onStartLoading.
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
