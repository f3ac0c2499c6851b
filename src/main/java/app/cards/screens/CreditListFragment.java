/*
 * Lists a card's credits in a swipe-refreshable RecyclerView, fed by a CreditFetchTask that
 * reports back through the CreditsCallbacks methods. createProgress and dismisProgress toggle the
 * loading layout, onCreditsLoaded fills the list or shows the empty view, and showMessage turns
 * the loading layout into an error panel. Every callback touches view fields, so onCreateView must
 * have run before any result arrives. The instance is retained, so cardId, the activity and the
 * adapter survive activity recreation while the views are looked up again in each onCreateView.
 */
package app.cards.screens;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.api.AppUtils;
import app.cards.adapters.CreditAdapter;
import app.task.CreditFetchTask;

import com.synera.cards.client.models.Credit;
import com.synera.cards.client.models.CreditResponse;
import com.synera.cards.coral.R;

import java.util.ArrayList;

/**
 * Shows the credits for the card given by the "cardid" argument. The list is fetched again on
 * every resume, swipe refresh and retry click.
 */
public class CreditListFragment extends BaseFragment implements CreditFetchTask.CreditsCallbacks, SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {
    /**
     * All view fields are assigned in onCreateView and used unchecked by the callbacks below.
     */
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private View loadingLayout;
    private TextView messageText;
    private Button retryButton;
    private ProgressBar progressBar;
    /**
     * Built on the first non-empty result and reused afterwards; being retained, it outlives
     * recreated views.
     */
    private CreditAdapter adapter;
    private String cardId;
    private Activity activity;
    private View emptyView;
    private String tag="mymy";

    public CreditListFragment() {

    }

    /**
     * Loading state: list hidden, reload layout with message and spinner shown, retry hidden; used
     * at view creation and before a retry.
     */
    private void showLoading() {
        Log.d(tag, "setLoading: ");
        recyclerView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        messageText.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * A new CreditFetchTask is made for every call. An IllegalStateException from starting it is
     * only logged.
     */
    private void loadCredits() {
        // A fresh instance is needed because an AsyncTask can be executed only once; executing the
        // same instance again throws IllegalStateException.
        AsyncTask<Integer, Integer, CreditResponse> task = new CreditFetchTask(getContext(), cardId, this);
        try {
            // On the shared thread pool several loads, such as resume plus a swipe, can run at
            // once, and each reports through the callbacks.
            task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, android.R.attr.data);
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAttach(Context context) {
        Log.d(tag, "onAttach: ");
        super.onAttach(context);
        // The activity is kept only when the context is one, and showError needs it for code 252.
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void createProgress() {
        showLoading();
    }

    @Override
    public void dismisProgress() {
        // Only swaps the reload layout for the list; the empty view and retry button keep their
        // current visibility.
        recyclerView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * credits must be non-null. The adapter is created once and then updated with each new list.
     * An empty list shows emptyView in place of the list.
     */
    @Override
    public void onCreditsLoaded(ArrayList<Credit> credits) {

        Log.d(tag, "getCreditsSuccess: " + credits.size());
        swipeLayout.setRefreshing(false);

        // Example: 3 credits build or update the adapter and show the list; 0 credits hide both
        // the list and the loading layout and show emptyView.
        if (credits.size() > 0) {
            if (this.adapter == null) {
                this.adapter = new CreditAdapter(getContext(), credits, this.cardId);
            } else {
                this.adapter.setCredits(credits);
            }

            recyclerView.setVisibility(View.VISIBLE);
            loadingLayout.setVisibility(View.GONE);
            emptyView.setVisibility(View.GONE);

            // A new layout manager and setAdapter run on every non-empty result, which also binds
            // the adapter to a RecyclerView inflated after the view was recreated.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
            recyclerView.setLayoutManager(layoutManager);
            recyclerView.setAdapter(this.adapter);
        } else {
            emptyView.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void showMessage(int errorCode, String errorMsg) {
        // Code 252 shows a message and finishes the host activity. Any other code shows errorMsg
        // with the retry button.
        if (errorCode == 252) {
            // Without a stored activity, code 252 changes nothing on screen, not even the swipe
            // spinner.
            if (this.activity != null) {
                AppUtils.showMessage("You are not member of this card.", this.activity);
                this.activity.finish();
            }
        } else {
            // Error panel: spinner hidden, errorMsg in the message text, retry shown, swipe
            // spinner stopped.
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            messageText.setVisibility(View.VISIBLE);
            messageText.setText(errorMsg);
            progressBar.setVisibility(View.GONE);
            swipeLayout.setRefreshing(false);
        }
    }

    @Override
    public void onClick(View view) {
        // The retry button is the only view with this listener, so every click is a retry: loading
        // state first, then a new fetch.
        this.showLoading();
        this.loadCredits();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(tag, "onCreate: ");
        super.onCreate(savedInstanceState);
        // Keeps this instance with its fields across activity recreation; onAttach and
        // onCreateView still run again for the new activity.
        setRetainInstance(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.fragment_credits, container, false);

        // Arguments are required, and they supply the card whose credits are loaded.
        Bundle extras = this.getArguments();
        this.cardId = extras.getString("cardid");

        Log.d("mymy initView", "init");

        this.recyclerView = rootView.findViewById(R.id.listview);

        swipeLayout = rootView.findViewById(R.id.swipe_container);

        swipeLayout.setOnRefreshListener(this);

        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.accent));

        if (recyclerView == null) {
            Log.d("mymy initView", "init null");
        } else {
            Log.d("mymy initView", "init not null");
        }

        this.loadingLayout = rootView.findViewById(R.id.reload_layout);
        this.messageText = rootView.findViewById(R.id.reload_msg);
        this.retryButton = rootView.findViewById(R.id.reload_reconnect);
        this.retryButton.setOnClickListener(this);
        this.progressBar = rootView.findViewById(R.id.reload_progress);
        this.emptyView = rootView.findViewById(R.id.feed_empty);

        // The screen opens in loading state; the first fetch comes from onResume, not from here.
        this.showLoading();

        return rootView;
    }

    @Override
    public void onRefresh() {
        // A swipe fetches without showLoading, so the current list stays visible while the swipe
        // spinner turns.
        this.loadCredits();
    }

    @Override
    public void onResume() {
        Log.d(tag, "onResume: ");
        super.onResume();
        // Fetches on every resume, the first one included, so returning to this screen always
        // reloads the credits.
        this.loadCredits();
    }

}
