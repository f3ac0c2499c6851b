/*
 * Shows a paged list of branches fetched through a loader under the fixed id 1100, and opens a map
 * screen for the branch the user taps. The loading flag ties the pieces together. loadBranches and
 * onCreateView set it before asking for data, and onLoadFinished clears it and drops results that
 * arrive while it is false. The error paths set it again, so no new request starts until a
 * reconnect handler clears it. The first result creates the adapter, and later results either
 * update it, mark it empty, or show the in-list error and reconnect views.
 */
package app.cards.screens;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.LocationReceiver;
import app.cards.adapters.BranchAdapter;
import app.cards.loaders.BranchLoader;
import com.synera.cards.client.MapActivity;
import com.synera.cards.client.models.Branch;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.coral.R;

import java.util.ArrayList;

public class BranchListFragment extends BaseFragment implements
        LoaderManager.LoaderCallbacks, BranchAdapter.LoadMoreListener,
        LocationReceiver.Listener {
    private LoaderManager loaderManager;
    BranchAdapter adapter;
    MyRecyclerView branchList;
    OnlineCardListener listener;
    /**
     * True from when a request is issued until its result is handled, and left true after a failed
     * load; no new request starts while it is set.
     */
    boolean loading = false;
    /**
     * Offset of the latest request made through loadBranches; the first request from onCreateView
     * sends 0 without touching this field.
     */
    int offset = 0;
    /**
     * Set by setFilter and passed to every new loader as its last argument, separate from the
     * per-request keyword carried in the bundle.
     */
    private String keyword = null;
    private View progressLayout, progressIndicator, errorView, reconnectView;
    private ProgressBar storeProgress;
    private TextView storeMessage;
    private Button storeReconnectButton;
    private String cardId;

    /**
     * Gives the progress row its loading look: row and spinner shown, error and reconnect hidden.
     * Before onCreateView progressLayout is null, so the call does nothing.
     */
    final void showListProgress() {
        if (progressLayout != null)
        {
            progressLayout.setVisibility(View.VISIBLE);
            if (reconnectView != null)
            {
                reconnectView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
            if (progressIndicator != null)
            {
                progressIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Before the first result creates the adapter, the call is ignored.
     */
    public void filterList(String keyword)
    {
        if (adapter != null)
            adapter.filter(keyword);
    }

    /**
     * Maps 0, 1 and 2 to the loading, loaded and error looks of the top-level progress, message
     * and reconnect views; any other value changes nothing. The views are assigned in
     * onCreateView, so this is only valid after it.
     */
    public void setViewState(int viewType)
    {
        switch (viewType)
        {
            case 0://loading
            {
                storeProgress.setVisibility(View.VISIBLE);
                storeMessage.setVisibility(View.GONE);
                storeReconnectButton.setVisibility(View.GONE);
                break;
            }
            case 1://loaded
            {
                storeProgress.setVisibility(View.GONE);
                storeMessage.setVisibility(View.GONE);
                storeReconnectButton.setVisibility(View.GONE);
                break;
            }
            case 2://error
            {
                storeProgress.setVisibility(View.GONE);
                storeMessage.setVisibility(View.VISIBLE);
                storeReconnectButton.setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Only stores the values; they take effect on the next loader created or the next item tap.
     */
    public void setFilter(String keyword, String cardId)
    {
        this.keyword = keyword;
        this.cardId = cardId;
    }

    public void loadBranches(int offset, String keyword)
    {
        if (!loading)
        {
            this.offset = offset;
            loading = true;
            final Bundle bundle = new Bundle();
            bundle.putInt("offset", offset);
            // A null keyword leaves the key out, so onCreateLoader reads it back as null.
            if (keyword !=null) bundle.putString("keyword",keyword);
            if (branchList != null)
                showListProgress();
            if(loaderManager==null)
                loaderManager = getLoaderManager();
            // Unlike initLoader, restartLoader replaces any loader already under 1100, so the new
            // offset and keyword are used; loadBranches(20, "cafe") sends offset 20 and keyword
            // cafe.
            loaderManager.restartLoader(1100, bundle, this);
        }
    }

    @Override
    public void onLocationChanged(double lat, double lng)
    {

    }

    /**
     * The host activity must implement this; it declares no methods.
     */
    public interface OnlineCardListener {
    }

    /**
     * Throws a ClassCastException naming the activity when the host does not implement
     * OnlineCardListener.
     */
    @Override
    public void onAttach(final Activity activity) {
        super.onAttach(activity);
        try {
            listener = (OnlineCardListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public Loader<ArrayList<Branch>> onCreateLoader(final int id,
                                                     final Bundle bundle) {
        // Null when the request carried no keyword, as with the first request from onCreateView.
        String keyword = bundle.getString("keyword");
        return new BranchLoader(getActivity(),
                bundle.getInt("offset"), keyword, this.keyword);
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
                             final Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.fragment_branches, container, false);
        branchList = view.findViewById(R.id.fragment_onlinecard);
        // Inflated against the list for its layout parameters but not attached to it here.
        progressLayout = inflater.inflate(R.layout.list_progress, branchList, false);
        progressIndicator = progressLayout.findViewById(R.id.list_progress);
        errorView = progressLayout.findViewById(R.id.list_error);
        reconnectView = progressLayout.findViewById(R.id.activity_onlinecard_reconnect);
        reconnectView.setOnClickListener(new ResetClickListener(this));
        storeProgress = view.findViewById(R.id.activity_store_progress);
        storeMessage=view.findViewById(R.id.activity_store_msg);
        storeReconnectButton=view.findViewById(R.id.activity_store_reconnect);
        storeReconnectButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Cleared first because a failed first load leaves loading true, and loadBranches
                // would otherwise ignore the call; it then restarts from offset 0 with no keyword.
                BranchListFragment.this.loading = false;
                setViewState(0);
                loadBranches(0,null);
            }
        });

        if(loaderManager==null)
            loaderManager = getLoaderManager();
        // initLoader reuses an existing loader 1100 if there is one, so recreating the view does
        // not start a second request. A view made again once branches are loaded (e.g. back from
        // the back stack) shows the adapter it already has.
        if (adapter != null) {
            setViewState(1);
            branchList.setVisibility(View.VISIBLE);
            branchList.setAdapter(adapter);
        } else if(!loading) {
            // Set before initLoader so the result is not dropped by the check in onLoadFinished.
            loading = true;
            setViewState(0);
            final Bundle bundle = new Bundle();
            bundle.putString("keyword", null);
            bundle.putInt("offset", 0);
            loaderManager.initLoader(1100, bundle, this);
        }
        // Opens MapActivity with the card id and the tapped branch's id; any exception while
        // reading the item or starting the activity is printed and the tap does nothing more.
        branchList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long id) {
                try {
                    Branch branch;
                    branch = (Branch) adapter.getItem(position);
                    final Intent mapIntent = new Intent(getActivity(), MapActivity.class);
                    mapIntent.putExtra("cardid", cardId);
                    mapIntent.putExtra("ooi_arg", branch.id);
                    startActivity(mapIntent);
                } catch (final Exception e) {
                    e.printStackTrace();
                }
            }
        });
        return view;
    }

    @Override
    public void onLoadFinished(final Loader loader, final Object data) {
        @SuppressWarnings("unchecked") final ArrayList<Branch> branches = (ArrayList<Branch>) data;
        // Null data counts as a failure and an empty list as the end of the data; results arriving
        // while no request is pending are ignored.
        if(!loading) { return; }
        loading = false;
        if (adapter == null) {
            // First load
            if (branches != null) {
                setViewState(1);
                branchList.setVisibility(View.VISIBLE);
                adapter = new BranchAdapter(getActivity(),
                            cardId, branches, this);
                branchList.setAdapter(adapter);
            }
            else
            {
                // Stays true after a failed first load, so only the store reconnect button, which
                // clears it, starts a new request.
                loading = true;
                setViewState(2);
            }
        }
        else {
            // The card id comes from the loader that produced this result, not from the fragment's
            // field.
            String cardId= ((BranchLoader)loader).cardId;
            // Load more branches
            if (branches != null && branches.size() == 0)
            {
                // An empty page marks the adapter empty for this card and hides the progress row.
                adapter.setEmpty(true,cardId);
                if (progressLayout != null) progressLayout.setVisibility(View.GONE);
            }
            else if (branches == null) {
                loading = false;
                if (progressLayout != null) {
                    progressLayout.setVisibility(View.VISIBLE);
                    if (reconnectView != null)
                    {
                        reconnectView.setVisibility(View.VISIBLE);
                        errorView.setVisibility(View.VISIBLE);
                    }
                    if (progressIndicator != null)
                        progressIndicator.setVisibility(View.GONE);
                }
                // After a failed later page, loading ends up true, so loadBranches is blocked; the
                // row shows error and reconnect with the spinner hidden.
                loading = true;
            }
            else
            {
                adapter.update(branches, cardId);
            }
            // Runs after each of the three later-page outcomes.
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onLoaderReset(final Loader loader) {

    }
}
