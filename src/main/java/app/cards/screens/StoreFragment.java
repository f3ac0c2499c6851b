/*
 * Shows the card store as a list in two modes: a featured view that loads one page of cards and,
 * on narrow screens, a top-three strip from a second loader, and an all-cards view that pages in
 * further results. onCreateView wires the views and calls reloadList, which starts a CardsLoader
 * under loaderId. Results reach InitialLoaderCallbacks (featured view) or the fragment's own
 * onLoadFinished, which builds a StoreAdapter or appends pages through updateCards. The shared
 * loading flag blocks overlapping requests, and setViewState and showListProgress switch between
 * spinner, list and retry views.
 */
package app.cards.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import app.api.AppUtils;
import app.api.LocationReceiver;
import app.api.SessionStore;
import app.api.Urls;
import app.cards.adapters.StoreAdapter;
import app.cards.loaders.CardsLoader;
import app.task.CardLoadTask;
import app.task.SubscribeCardTask;

import com.synera.cards.client.StoreActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.view.MyRecyclerView;
import com.synera.cards.coral.R;

import java.util.ArrayList;

/**
 * Acts as its own loader callbacks for the all-cards list and for reconnect reloads, and as the
 * adapter's paging and subscribe callbacks; the host activity must implement OnlineCardListener.
 */
public class StoreFragment extends BaseFragment implements LoaderManager.LoaderCallbacks,
        StoreAdapter.LoadMoreListener, SubscribeCardTask.StoreCallbacks, LocationReceiver.Listener {

    private OnlineCardListener listener;
    private MyRecyclerView recyclerView;
    private View progressLayout;
    private View progressView;
    private View reconnectView;

    /**
     * True while a list request is pending; loadMore, loadNearby and the fragment's onLoadFinished
     * all check it, and the failure paths set it back to true, so paging stays blocked until a
     * reload or retry.
     */
    boolean loading = false;
    /**
     * Last page offset requested by either paging path; written by loadMore and by
     * SearchLoaderCallbacks.loadMore.
     */
    int offset = 0;
    /**
     * Passed unchanged as the filter to every CardsLoader this fragment creates.
     */
    private String filter = "0";
    /**
     * True for the featured view and false for the all-cards list opened from its show-all item;
     * it selects the callbacks reloadList uses and is forwarded to the adapter.
     */
    private boolean showingAll = true;
    /**
     * Id of the current list loader; each reload increments it so a fresh id is used, while paging
     * restarts the loader under the same id.
     */
    private int loaderId = 0;
    private String keyword = null;
    /**
     * Set while the top-cards request runs; onCreateLoader then picks the offset -1 loader for
     * near requests, and the fragment's onLoadFinished skips appending.
     */
    private boolean nearby = false;
    /**
     * Id of the top-cards loader, derived from loaderId; 0 means none has been started.
     */
    int nearLoaderId = 0;
    private View errorView;

    private ProgressDialog progressDialog;
    private LoaderManager loaderManager;
    private StoreAdapter adapter;

    private Context context;

    private ProgressBar progressBar;
    private TextView msgText;
    private Button reconnectButton;

    public StoreFragment() {
    }

    @Override
    public void onResume() {
        Log.d("onfragment resume", "isfeature" + isShowingAll());
        super.onResume();
    }

    /**
     * Switches the list footer to its loading form: spinner shown, reconnect and error views
     * hidden. Does nothing until onCreateView has inflated the footer.
     */
    void showListProgress() {
        Log.d("mymy", "show reconnect");
        if (progressLayout != null) {
            progressLayout.setVisibility(View.VISIBLE);
            if (reconnectView != null) {
                reconnectView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
            }
            if (progressView != null) {
                progressView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Delegates to the adapter; does nothing before the first page has loaded.
     */
    public void refreshCards() {
        if (adapter != null) {
            adapter.refresh();
        }
    }

    public boolean isShowingAll() {
        return showingAll;
    }

    /**
     * Runs only in the featured view and only when no other request is pending. It marks the
     * request as nearby, shows the footer spinner and replaces any earlier top-cards loader,
     * sending the results to TopCardsLoaderCallbacks.
     */
    public void loadNearby() {

        if (!showingAll || loading) {
            return;
        }
        loading = true;

        nearby = true;
        Bundle extras = new Bundle();
        extras.putString("near", "yo");
        if (recyclerView != null) {
            showListProgress();
        }
        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }
        if (nearLoaderId != 0) {
            loaderManager.destroyLoader(nearLoaderId);
        }
        // Offsets the id from the list loader's id so the two cannot collide; for example,
        // loaderId 1 gives 10001.
        nearLoaderId = loaderId + 10000;
        loaderManager.initLoader(nearLoaderId, extras, new TopCardsLoaderCallbacks());
    }

    /**
     * Receives the top-cards result: clears nearby, shows the list and gives the adapter at most
     * the first three cards, so a list of 5 becomes items 0 to 2. A null result leaves the strip
     * unchanged.
     */
    class TopCardsLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<OnlineCard>> {

        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            // Builds the offset -1 loader with no keyword in every case, ignoring the id and the
            // args.
            return new CardsLoader(getActivity(), -1, null, filter, false);
        }

        @Override
        public void onLoadFinished(Loader<ArrayList<OnlineCard>> loader, final ArrayList<OnlineCard> data) {
            nearby = false;

            setViewState(1);

            if (adapter != null && data != null) {
                ArrayList<OnlineCard> top = data;
                if (data.size() > 3)
                    top = new ArrayList<OnlineCard>(data.subList(0, 3));
                adapter.setTopCards(top);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Uses request code 200; onActivityResult matches that code to mark the returned card as
     * subscribed.
     */
    public void openWebPage(String id) {
        Intent intent = new Intent(context, WebActivity.class);
        intent.putExtra("extra.id", id);
        startActivityForResult(intent, 200);
    }

    /**
     * Drops the adapter and hides the list behind the full-screen spinner, then starts a
     * first-page load under a new loader id, destroying the previous loader when an id is set. The
     * featured view routes results to InitialLoaderCallbacks and the all-cards view to this
     * fragment. The method needs the views and loaderManager bound in onCreateView.
     */
    public void reloadList() {

        adapter = null;
        progressBar.setVisibility(View.VISIBLE);
        msgText.setVisibility(View.GONE);
        reconnectButton.setVisibility(View.GONE);
        recyclerView.setVisibility(View.GONE);
        loading = true;
        Bundle args;

        args = new Bundle();
        args.putString("keyword", keyword);
        args.putInt("offset", 0);

        if (loaderId != 0)
            loaderManager.destroyLoader(loaderId);

        loaderId++;

        if (showingAll) {
            loaderManager.initLoader(loaderId, args, new InitialLoaderCallbacks( getActivity(), this));
        } else {
            loaderManager.initLoader(loaderId, args, this);
        }
    }

    /**
     * Also forwards the mode to the adapter when one exists; it must be set before the fragment is
     * shown so that reloadList picks the right callbacks.
     */
    public void setShowingAll(boolean show) {
        showingAll = show;
        if (adapter != null) {
            adapter.setShowingAll(show);
        }
    }

    public void setKeyword(String keyword) {
        this.keyword = keyword;
        if (adapter != null) {
            adapter.setKeyword(keyword);
        }
    }

    /**
     * Sets the starting id. reloadList destroys any loader under this id and then increments it,
     * so the 789123 set by the show-all click gives a first loader id of 789124.
     */
    public void setLoaderId(int loaderId) {
        this.loaderId = loaderId;
    }

    /**
     * State 0 shows only the full-screen spinner. State 1 shows the list and hides the spinner,
     * message and retry button. State 2 shows the message and retry button only when no adapter
     * exists, so a loaded list stays as it is. Any other value changes nothing.
     */
    public void setViewState(int state) {
        switch (state) {
            case 0:
                progressBar.setVisibility(View.VISIBLE);
                msgText.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                break;
            case 1:
                recyclerView.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                msgText.setVisibility(View.GONE);
                reconnectButton.setVisibility(View.GONE);
                break;
            case 2:
                if (adapter == null) {
                    progressBar.setVisibility(View.GONE);
                    msgText.setVisibility(View.VISIBLE);
                    reconnectButton.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    /**
     * Paging callbacks that the featured view's adapter uses. Its own keyword and loading fields
     * shadow the fragment's, so keyword searches here run apart from the fragment's loading flag;
     * offset is still written back to the fragment.
     */
    class SearchLoaderCallbacks implements LoaderManager.LoaderCallbacks, StoreAdapter.LoadMoreListener {

        String keyword = null;
        boolean loading = false;
        LoaderManager loaderManager;

        @Override
        public void loadMore(int offset, String keyword) {
            if (loading) {
                return;
            }
            if (keyword == null) {
                return;
            }
            this.keyword = keyword;
            StoreFragment.this.offset = offset;
            loading = true;

            Bundle args = new Bundle();
            args.putInt("offset", offset);
            args.putString("keyword", keyword);

            if (StoreFragment.this.recyclerView != null) {
                StoreFragment.this.showListProgress();
            }

            Log.d("mymy keyword0", "a:" + keyword);
            // Every call restarts the loader so the new offset and keyword take effect; the first
            // one too, since the featured list's loader holds the same id.
            if (loaderManager == null) {
                loaderManager = getLoaderManager();
                loaderManager.restartLoader(loaderId, args, this);
            } else {
                loaderManager.restartLoader(loaderId, args, this);
            }

        }

        /**
         * Rebuilds the loader from the restart args, passing in the fragment's filter and
         * showingAll.
         */
        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            String keyword = args.getString("keyword");
            int offset = args.getInt("offset");
            return new CardsLoader(getActivity(), offset, keyword, StoreFragment.this.filter, StoreFragment.this.showingAll);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {
            ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
            this.loading = false;
            if (this.keyword != null && !this.keyword.isEmpty()) {

                setViewState(1);
                recyclerView.setVisibility(View.VISIBLE);

                StoreFragment.this.updateCards(cards, this.keyword);

            } else {
                setKeyword(null);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {
        }
    }

    /**
     * Passes subscribed true with state 2 to the adapter; does nothing before the adapter exists.
     */
    public void markSubscribed(final String cardId) {
        if (adapter != null) {
            adapter.setSubscribeState(cardId, true, 2);
        }
    }

    /**
     * Counterpart of markSubscribed: passes subscribed false with state 0.
     */
    public void markUnsubscribed(final String cardId) {
        if (adapter != null) {
            adapter.setSubscribeState(cardId, false, 0);
        }
    }

    /**
     * Applies one page to the existing adapter. An empty list marks an empty result for the
     * keyword and hides the footer; null shows the footer's reconnect and error views; any other
     * list is appended. The adapter must already exist because every case notifies it. After a
     * null result, loading ends as true, which blocks further paging until a retry.
     */
    public void updateCards(ArrayList<OnlineCard> cards, String keyword) {

        if (cards != null && cards.size() == 0) {
            adapter.setEmptyResult(true, keyword);

            if (progressLayout != null) {
                progressLayout.setVisibility(View.GONE);
            }

        } else if (cards == null) {
            loading = false;

            Log.d("mymy", "show reconnect");

            if (progressLayout != null) {
                progressLayout.setVisibility(View.VISIBLE);

                Log.d("mymy1", "show reconnect");
                if (reconnectView != null) {
                    Log.d("mymy2", "show reconnect");

                    reconnectView.setVisibility(View.VISIBLE);
                    errorView.setVisibility(View.VISIBLE);
                }
                if (progressView != null)
                    progressView.setVisibility(View.GONE);
            }
            loading = true;

        } else {

            adapter.addCards(cards, keyword);
        }

        adapter.notifyDataSetChanged();
    }

    @Override
    public void confirmSMS(final String id, final String tariff, final String message, final String sendTo) {
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.MSG_SMS_CONFIRM_TITLE))
                .setMessage(getString(R.string.MSG_SMS_CONFIRM_MSG, message))
                .setPositiveButton(getString(R.string.ok), new ConfirmSmsListener(StoreFragment.this, id, tariff, message, sendTo))
                .setNegativeButton(getString(R.string.cancel), new CancelSmsListener(getActivity(), id, tariff, message, sendTo, StoreFragment.this))
                .show();
    }

    @Override
    public void createProgress() {
        progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.onlinecard_progress));
    }

    @Override
    public void dismisProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    @Override
    public void watingSMS(final String id, final String tariff, final String message) {
        AppUtils.startSmsWaiting(getActivity());
        try {
            StoreActivity act = (StoreActivity) getActivity();
            act.setPendingPayment(id, tariff, message);
        } catch (ClassCastException e) {
        }
    }

    @Override
    public void showConsent(final String id) {
    }


    @Override
    public void onLocation(double latitude, double longitude) {

    }

    @Override
    public void loadSubscribeSuccess(String id, String title) {
        if (adapter != null) {
            adapter.setSubscribeState(id, true, 2);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 200 && data != null) {
            Bundle extras = data.getExtras();
            if (extras != null) {
                loadSubscribeSuccess(extras.getString("cardid"), "");
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Cancel action of the SMS dialog: a click dismisses the progress dialog through the callback.
     */
    class CancelSmsListener implements DialogInterface.OnClickListener {
        Context context;
        String id, tariff, message, sendTo;
        SubscribeCardTask.StoreCallbacks callback;

        public CancelSmsListener(Context ctx, String id, String tariff, String message, String sendTo, SubscribeCardTask.StoreCallbacks cb) {
            this.id = id;
            this.tariff = tariff;
            this.message = message;
            this.sendTo = sendTo;
            this.callback = cb;
            this.context = ctx;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            callback.dismisProgress();
        }
    }

    /**
     * OK action of the SMS dialog: sends the SMS for the stored card id, tariff, recipient and
     * message, and reports back to the callback.
     */
    class ConfirmSmsListener implements DialogInterface.OnClickListener {
        String id, tariff, message, sendTo;
        SubscribeCardTask.StoreCallbacks callback;

        public ConfirmSmsListener(SubscribeCardTask.StoreCallbacks cb, String id, String tariff, String message, String sendTo) {
            this.id = id;
            this.tariff = tariff;
            this.message = message;
            this.sendTo = sendTo;
            this.callback = cb;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            new SessionStore(getActivity(), Urls.BASE_URL).sendSms(callback, id, tariff, sendTo, message);
        }
    }

    /**
     * Result handler for the featured view's first page. It owns the SearchLoaderCallbacks that
     * the adapter uses for keyword paging, and passes the fragment as the subscribe callbacks.
     */
    class InitialLoaderCallbacks implements LoaderManager.LoaderCallbacks {
        SubscribeCardTask.StoreCallbacks listener;
        Activity activity;
        SearchLoaderCallbacks keywordCallbacks = null;

        public InitialLoaderCallbacks(Activity activity, SubscribeCardTask.StoreCallbacks cb) {
            this.activity = activity;
            this.listener = cb;
            keywordCallbacks = new SearchLoaderCallbacks();
        }

        @Override
        public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
            // Loads offset 0 with no keyword in featured mode in every case, ignoring the args.
            return new CardsLoader(getActivity(), 0, null, StoreFragment.this.filter, true);
        }

        @Override
        public void onLoadFinished(Loader loader, Object data) {

            ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
            loading = false;

            if (cards != null) {

                setViewState(1);
                recyclerView.setVisibility(View.VISIBLE);

                adapter = new StoreAdapter(activity, cards, keywordCallbacks, listener, showingAll);
                recyclerView.setAdapter(adapter);
                if (AppUtils.getScreenWidth(getContext()) < 900)
                    loadNearby();

            } else {
                loading = true;
                if (adapter == null)
                    loader.reset();

                setViewState(2);
            }
        }

        @Override
        public void onLoaderReset(Loader loader) {

        }
    }

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        ArrayList<OnlineCard> cards = (ArrayList<OnlineCard>) data;
        if (loading) {
            loading = false;
            if (this.adapter != null && this.recyclerView.getAdapter() == this.adapter) {
                if (!nearby) {
                    setViewState(1);
                    this.recyclerView.setVisibility(View.VISIBLE);
                    updateCards(cards, ((CardsLoader) loader).keyword);
                }
            } else if (cards != null) {
                setViewState(1);
                this.recyclerView.setVisibility(View.VISIBLE);
                this.adapter = new StoreAdapter(getActivity(), cards, this, StoreFragment.this, showingAll);
                this.recyclerView.setAdapter(this.adapter);
                if (AppUtils.getScreenWidth(getContext()) < 900)
                    loadNearby();
            } else {
                loading = true;
                if (this.adapter == null)
                    loader.reset();

                setViewState(2);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader loader) {

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.context = activity;
        try {
            this.listener = (OnlineCardListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnlineCardListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void loadMore(int offset, String keyword) {

        Log.d("mymy loadNext", offset + ";" + keyword);

        if (showingAll||loading) {
            return;
        }
        this.offset = offset;
        loading = true;
        Bundle args = new Bundle();
        args.putInt("offset", offset);
        if (keyword != null) {
            args.putString("keyword", keyword);
        }

        if (recyclerView != null) {
            showListProgress();
        }
        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }
        Log.d("mymy keyword0", "a:" + keyword);
        loaderManager.restartLoader(loaderId, args, this);
    }

    @Override
    public Loader<ArrayList<OnlineCard>> onCreateLoader(int id, Bundle args) {
        Log.d("mymy loader", "load");
        String keyword = args.getString("keyword");
        Log.d("mymy keyword1", "a:" + keyword);
        if (!args.getString("near", "").isEmpty()) {
            if (nearby) {
                return new CardsLoader(getActivity(), -1, keyword, filter, false);
            }
            return new CardsLoader(getActivity(), 0, keyword, filter, showingAll);
        }
        int offset = args.getInt("offset");
        return new CardsLoader(getActivity(), offset, keyword, filter, showingAll);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        Log.d("mymy","onCreateView");

        View view = inflater.inflate(R.layout.fragment_store, container, false);
        // Keeps this instance across configuration changes, so loader ids and flags carry over.
        setRetainInstance(true);

        recyclerView = view.findViewById(R.id.fragment_onlinecard);

        progressLayout = inflater.inflate(R.layout.list_progress, recyclerView, false);
        progressView = progressLayout.findViewById(R.id.list_progress);

        errorView = progressLayout.findViewById(R.id.list_error);

        reconnectView = progressLayout.findViewById(R.id.activity_onlinecard_reconnect);

        reconnectView.setOnClickListener(new StoreRetryClickListener(this));

        progressBar = view.findViewById(R.id.activity_store_progress);
        msgText = view.findViewById(R.id.activity_store_msg);
        reconnectButton = view.findViewById(R.id.activity_store_reconnect);
        reconnectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry starts a fresh first page under a new loader id with this fragment as the
                // callbacks, in either view mode.
                loading = false;
                setViewState(0);
                if (loaderManager != null) {
                    if (loaderManager == null) {
                        loaderManager = getLoaderManager();
                    }
                    Bundle args = new Bundle();
                    args.putString("keyword", null);
                    args.putInt("offset", 0);
                    loaderId++;
                    loading = true;
                    loaderManager.restartLoader(loaderId, args, StoreFragment.this);
                }
            }
        });

        if (loaderManager == null) {
            loaderManager = getLoaderManager();
        }

        // In the featured view, the show-all item pushes an all-cards StoreFragment onto the back
        // stack. Any other click opens a subscribed card's web page, or starts CardLoadTask for an
        // unsubscribed card.
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {

                int viewId = view.getId();

                if (showingAll && viewId == R.id.showall) {
                    FragmentManager fm = ((StoreActivity) getActivity()).getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.addToBackStack(null);
                    StoreFragment fragment = new StoreFragment();
                    fragment.setShowingAll(false);
                    fragment.setLoaderId(789123);
                    ft.replace(R.id.store_container, fragment, "allfragment");
                    ft.commit();
                } else {
                    final OnlineCard card = (OnlineCard) adapter.getItem(pos);
                    if (card.isSubscribed) {
                        openWebPage(card.id);
                    } else
                        new CardLoadTask(getActivity(), card.id, card.selfSubscribe, "normal", card).execute(0);
                }
            }
        });

        this.reloadList();

        return view;
    }

    /**
     * Marker interface that the host activity must implement; onAttach enforces it.
     */
    public interface OnlineCardListener {
    }
}
