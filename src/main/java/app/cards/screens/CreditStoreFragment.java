/*
 * Shows one credit's balance and transaction history. onCreateView reads the arguments, binds the
 * list and reload views and starts a HistoryTask; the task fetches through SessionStore in the
 * background and passes the Response to showHistory on the main thread. showHistory either turns
 * the reload layout into an error panel or fills the CreditHistoryAdapter, then passes the figures
 * up to a CreditsActivity host. The task reads cardId and cdId from the fragment at run time, so
 * they must be set before any refresh.
 */
package app.cards.screens;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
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
import app.api.SessionStore;
import app.api.Urls;
import app.cards.adapters.CreditHistoryAdapter;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.CreditHistory;
import com.synera.cards.client.models.Response;
import com.synera.cards.coral.R;

/**
 * One credit (args cardid, cdid, name, unit) of a card in CreditsActivity: its balance and its
 * transactions, fetched on creation, swipe, retry and onRefresh. The host is told the credit's
 * balance, name, unit and whether more can be bought.
 */
public class CreditStoreFragment extends BaseFragment implements SwipeRefreshLayout.OnRefreshListener, View.OnClickListener {

    private String cardId;
    private String cdId;
    /**
     * Starts as the "unit" argument and is replaced by the server's credit_unit whenever a
     * response carries one.
     */
    private String unit;
    private SwipeRefreshLayout swipeLayout;
    private RecyclerView recyclerView;
    private View loadingLayout;
    private TextView messageText;
    private Button retryButton;
    private ProgressBar progressBar;
    /**
     * Built on the first successful response; later ones only replace its transactions and
     * balance.
     */
    private CreditHistoryAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_credit_store, container, false);
        Bundle args = getArguments();
        cardId = args.getString("cardid");
        cdId = args.getString("cdid");
        unit = args.getString("unit");

        recyclerView = rootView.findViewById(R.id.listview);
        // The layout manager is set once here; the adapter is attached only on the first success.
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        swipeLayout = rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setColorSchemeColors(getResources().getColor(R.color.accent));
        loadingLayout = rootView.findViewById(R.id.reload_layout);
        messageText = rootView.findViewById(R.id.reload_msg);
        retryButton = rootView.findViewById(R.id.reload_reconnect);
        retryButton.setOnClickListener(this);
        progressBar = rootView.findViewById(R.id.reload_progress);

        showLoading();
        // Starts the first fetch at once, so every new view triggers a load.
        onRefresh();
        return rootView;
    }

    private void showLoading() {
        recyclerView.setVisibility(View.GONE);
        loadingLayout.setVisibility(View.VISIBLE);
        retryButton.setVisibility(View.GONE);
        // Puts the loading text back, overwriting any error message from an earlier failure.
        messageText.setText(R.string.loading);
        progressBar.setVisibility(View.VISIBLE);
    }

    /** Fetches the credit again. */
    @Override
    public void onRefresh() {
        // A new task each time, since an AsyncTask runs only once; on the shared pool, overlapping
        // refreshes each deliver their own result to showHistory.
        new HistoryTask(this).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onClick(View view) {
        showLoading();
        onRefresh();
    }

    void showHistory(Response response) {
        // A result that arrives after the view is gone is dropped, so the view fields are never
        // touched without a layout.
        if (getView() == null) {
            return;
        }
        swipeLayout.setRefreshing(false);
        // A null data is treated like a failed status below.
        CreditHistory history = (CreditHistory) response.data;
        if (!response.status || history == null) {
            recyclerView.setVisibility(View.GONE);
            loadingLayout.setVisibility(View.VISIBLE);
            retryButton.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.GONE);
            messageText.setText(response.msg);
            return;
        }
        if (history.credit_unit != null) {
            unit = history.credit_unit;
        }
        // The adapter gets the formatted balance text, while the host activity gets the raw
        // amount.
        String balance = AppUtils.formatAmount(getContext(), history.amount);
        if (adapter == null) {
            adapter = new CreditHistoryAdapter(getContext(), history.transactions, balance, unit, cardId);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.updateTransactions(history.transactions, balance);
        }
        recyclerView.setVisibility(View.VISIBLE);
        loadingLayout.setVisibility(View.GONE);
        // Only a CreditsActivity host receives the figures, with the unit resolved above.
        if (getActivity() instanceof CreditsActivity) {
            ((CreditsActivity) getActivity()).setCreditInfo(history.amount, history.now, history.credit_name, unit, history.canbuy);
        }
    }

    /** Loads the credit's balance and transactions. */
    static class HistoryTask extends AsyncTask<Void, Void, Response> {
        private final CreditStoreFragment fragment;
        private final SessionStore api;

        HistoryTask(CreditStoreFragment fragment) {
            this.fragment = fragment;
            // The fragment's context is read once, when the task is built on the main thread.
            Context context = fragment.getContext();
            this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        }

        @Override
        protected Response doInBackground(Void... params) {
            // Runs off the main thread and reads the fragment's ids directly; onPostExecute
            // delivers the result on the main thread.
            return api.getCreditHistory(fragment.cardId, fragment.cdId);
        }

        @Override
        protected void onPostExecute(Response response) {
            fragment.showHistory(response);
        }
    }
}
