/*
 * Runs the branch request on a background thread through the support loader framework and caches
 * the result, so a restarted loader hands back the last page instead of asking again. cardId is
 * filled in during the load and is read after delivery.
 */
package app.cards.loaders;

import android.app.Activity;

import androidx.loader.content.AsyncTaskLoader;

import com.synera.cards.client.models.Branch;
import com.synera.cards.client.models.Response;

import java.util.ArrayList;

import app.api.SessionStore;
import app.api.Urls;

/**
 * Loads a page of the branches that carry the tags, from the offset, with the keyword in their
 * name or address. null when the server could not be asked or refused; empty at the end.
 */
public class BranchLoader extends AsyncTaskLoader<ArrayList<Branch>> {

    /** The card the loaded branches belong to (known once loaded). */
    public String cardId;
    private final int offset;
    private final String keyword;
    private final String tags;
    private ArrayList<Branch> result;

    public BranchLoader(Activity context, int offset, String keyword, String tags) {
        super(context);
        this.offset = offset;
        this.keyword = keyword;
        this.tags = tags;
    }

    @Override
    protected void onStartLoading() {
        // A failed load leaves result null, so the next start asks the server again rather than
        // redelivering the failure.
        if (result != null) {
            deliverResult(result);
        } else {
            forceLoad();
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ArrayList<Branch> loadInBackground() {
        Response response = new SessionStore(getContext(), Urls.CLIENT_JSON_URL).getBranches(offset, keyword, tags);
        if (!response.status) {
            return null;
        }
        // The cast assumes the reply's data is a list of Branch.
        ArrayList<Branch> branches = response.data == null ? new ArrayList<Branch>() : (ArrayList<Branch>) response.data;
        if (!branches.isEmpty()) {
            // Taken from the first branch, so an empty page leaves cardId as it was.
            cardId = branches.get(0).card_id;
        }
        return branches;
    }

    @Override
    public void deliverResult(ArrayList<Branch> data) {
        // Cached even while stopped; onStartLoading delivers it at the next start.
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
