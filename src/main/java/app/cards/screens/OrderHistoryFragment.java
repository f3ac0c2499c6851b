/*
 * Shows the order history held by the shared OrderHistoryViewmodel instance. Two observers bound
 * to the view lifecycle react to the list and to errors. A null list shows loading and an empty
 * list a no-orders message. A non-empty list fills the RecyclerView, creating the adapter on the
 * first data and updating it afterwards. A broadcast receiver, registered in onResume and removed
 * in onDetach, asks the view model to reload when an order status update arrives, and the new list
 * comes back through the same list observer.
 */
package app.cards.screens;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.cards.adapters.OrderHistoryAdapter;

import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.coral.R;

import java.util.List;

public class OrderHistoryFragment extends BaseFragment {

    RecyclerView recyclerView;
    TextView emptyText;
    ImageView emptyImage;
    OrderHistoryViewmodel viewModel;
    Context context;
    View progressView;
    OrderHistoryAdapter.OnOrderClickListener listener;
    OrderHistoryAdapter adapter;
    BroadcastReceiver receiver;
    View rootView;

    /**
     * Keeps the attaching context for registering and unregistering the receiver. If it does not
     * implement OnOrderClickListener, the cast throws, the exception is ignored and listener keeps
     * its previous value (null on a new fragment). That value is what the adapter receives.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (OrderHistoryAdapter.OnOrderClickListener) context;
        } catch (ClassCastException e) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstance) {
        // adapter is reset to null for every new view, so the first non-empty list builds an
        // adapter for this view's RecyclerView instead of reusing one from an earlier view.
        View root = inflater.inflate(R.layout.fragment_order_history, parent, false);
        rootView = root;
        // save content view
        emptyText = root.findViewById(R.id.nocontent_text);
        progressView = root.findViewById(R.id.progress);
        emptyImage = root.findViewById(R.id.nocontent_image);
        // The title is set only when the host is OrderHistoryActivity.
        if (getContext() instanceof OrderHistoryActivity) {
            OrderHistoryActivity activity = (OrderHistoryActivity) getContext();
            activity.setTitle("My Orders");
        }
        // setup list
        adapter = null;
        recyclerView = root.findViewById(R.id.order_list);
        // register observer for data and error
        viewModel = OrderHistoryViewmodel.getInstance();

        // Both observers are bound to this view's lifecycle, so they stop receiving updates
        // once it is destroyed.
        viewModel.getError().observe(getViewLifecycleOwner(), new OrderErrorObserver(this));

        viewModel.getOrderHistory().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                List purchases = (List) o;
                // Both branches show the same loading and empty states. They differ only for a
                // non-empty list, which either builds the adapter with a LinearLayoutManager or
                // passes the new list to updateOrders. Example: null, then [], then three orders
                // moves from the spinner and loading text, to the no-orders image and text, to the
                // list.
                if (adapter == null) { // first load, create new adapter
                    if (purchases == null) { // retrieving data
                        progressView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        emptyText.setText(R.string.loading);
                    } else {
                        if (purchases.isEmpty()) { // empty list
                            progressView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyImage.setVisibility(View.VISIBLE);
                            emptyText.setText(R.string.no_orders);
                        } else {
                            progressView.setVisibility(View.GONE);
                            adapter = new OrderHistoryAdapter(getContext(), purchases, listener);
                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
                            recyclerView.setAdapter(adapter);
                            emptyText.setVisibility(View.GONE);
                            emptyImage.setVisibility(View.GONE);
                        }
                    }
                } else { // adapter already set
                    if (purchases == null) {
                        progressView.setVisibility(View.VISIBLE);
                        emptyText.setVisibility(View.VISIBLE);
                        emptyImage.setVisibility(View.GONE);
                        emptyText.setText(R.string.loading);
                    } else {
                        if (purchases.isEmpty()) {
                            progressView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.VISIBLE);
                            emptyImage.setVisibility(View.VISIBLE);
                            emptyText.setText(R.string.no_orders);
                        } else {
                            progressView.setVisibility(View.GONE);
                            emptyText.setVisibility(View.GONE);
                            emptyImage.setVisibility(View.GONE);
                            adapter.updateOrders(purchases);
                        }
                    }
                }
            }
        });

        return root;
    }

    @Override
    public void onDetach() {
        // unregisterReceiver uses the same stored context the receiver was registered with.
        // receiver is then set to null so onResume registers a new one after a later attach.
        if (receiver != null) {
            if (context != null) {
                context.unregisterReceiver(receiver);
            }
            receiver = null;
        }
        super.onDetach();
    }

    @Override
    public void onResume() {
        // register only once; the receiver is released in onDetach
        if (context != null && receiver == null) {
            // The receiver gets only intents that carry action updateorderstatus and the category
            // from R.string.account_authority.
            IntentFilter filter = new IntentFilter();
            filter.addAction("updateorderstatus");
            filter.addCategory(getString(R.string.account_authority));
            receiver = new OrderStatusReceiver();
            context.registerReceiver(receiver, filter);
        }
        super.onResume();
    }

    /**
     * Runs on order status broadcasts while registered. reloadOrderHistory is given the receiving
     * context, and the result arrives through the list observer.
     */
    private class OrderStatusReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context c, Intent intent) {
            if (intent.getAction().contentEquals("updateorderstatus")) {
                // viewModel is set in onCreateView, so a broadcast before that does nothing.
                if (viewModel != null) { // initialized
                    viewModel.reloadOrderHistory(c);
                }
            }
        }
    }

    /**
     * Holds the fragment explicitly and reads its views and viewModel. It is observed with the
     * view lifecycle owner, so it receives updates only while that view exists.
     */
    static class OrderErrorObserver implements Observer {

        final OrderHistoryFragment fragment;

        OrderErrorObserver(OrderHistoryFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        public void onChanged(@Nullable Object object) {
            ResultResponse response = (ResultResponse) object;
            // A null response is ignored, and so is code -2. Any other code writes msg into the
            // empty-state text, shows both empty views and offers a RETRY snackbar, then resets
            // the error in the view model.
            if (response != null) {
                switch (response.code) {
                    case -2:
                        break;
                    default: // real error
                        fragment.emptyText.setVisibility(View.VISIBLE);
                        fragment.emptyImage.setVisibility(View.VISIBLE);
                        fragment.emptyText.setText(response.msg);
                        AppUtils.showSnackbar(fragment.rootView, response.msg, "RETRY", new OrderHistoryRetryClickListener(this));

                        fragment.viewModel.resetError();
                        break;
                }
            }
        }
    }
}
