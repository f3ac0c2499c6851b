package com.synera.cards.client;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.ViewModelProviders;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import app.cards.adapters.OrderHistoryAdapter;
import app.cards.screens.OrderHistoryFragment;

import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderHistoryViewmodel;
import com.synera.cards.client.view.ToolAppActivity;
import com.synera.cards.coral.R;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The user's orders in a card's shop (extra arg_cardid), in OrderHistoryFragment. An order (extra
 * arg_orderid, or a tapped row) is shown in a dialog with its status and lines; arg_showdialog
 * marks an order just placed. "Order again" puts an order's products back into the cart and returns
 * result code 2 with the cart update as "data", which the caller takes to checkout.
 */
public class OrderHistoryActivity extends ToolAppActivity implements OrderHistoryAdapter.OnOrderClickListener {

    /** The result code that sends the caller to checkout. */
    public static final int RESULT_REORDER = 2;

    private String cardId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_history);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        Bundle extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();
        cardId = extras.getString("arg_cardid");
        OrderHistoryViewmodel viewModel = ViewModelProviders.of(this).get(OrderHistoryViewmodel.class);
        viewModel.init(this, cardId);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.order_history_container, new OrderHistoryFragment()).commit();
            String orderId = extras.getString("arg_orderid");
            if (orderId != null) {
                showOrder(orderId, extras.getBoolean("arg_showdialog", false));
            }
        }
    }

    @Override
    public void onOrderClick(String id) {
        showOrder(id, false);
    }

    /** Fetches the order and shows it; placed: the order was just placed. */
    void showOrder(String orderId, boolean placed) {
        new OrderTask(this, orderId, placed).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    void onOrderLoaded(Bundle order, final boolean placed) {
        if (isFinishing()) {
            return;
        }
        if (!order.getBoolean("status")) {
            AppUtils.showMessage(order.getString("msg"), this);
            return;
        }
        final String orderId = order.getString("id");
        String currency = order.getString("currency");
        StringBuilder text = new StringBuilder();
        text.append(order.getString("status_name")).append("\n\n");
        try {
            JSONArray items = new JSONArray(order.getString("items"));
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                text.append(item.getInt("numorder")).append(" × ").append(item.getString("product_name")).append("\n");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (order.get("fee") instanceof Number && ((Number) order.get("fee")).doubleValue() > 0) {
            text.append("Delivery ").append(AppUtils.formatPrice(this, ((Number) order.get("fee")).floatValue(), currency)).append("\n");
        }
        if (order.get("total") instanceof Number) {
            text.append(getString(R.string.total_price, AppUtils.formatPrice(this, ((Number) order.get("total")).floatValue(), currency)));
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(placed ? "Thank you for your order " + orderId : "Order " + orderId)
                .setMessage(text.toString())
                .setNegativeButton("Close", null);
        if (!placed) {
            builder.setPositiveButton("Order again", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new ReorderTask(OrderHistoryActivity.this, orderId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }
        builder.show();
    }

    void onReordered(CartUpdateResponse response) {
        if (isFinishing()) {
            return;
        }
        if (response.status) {
            Intent data = new Intent();
            data.putExtra("data", response);
            setResult(RESULT_REORDER, data);
            finish();
        } else {
            AppUtils.showMessage(response.msg, this);
        }
    }

    /** Loads one order. */
    static class OrderTask extends AsyncTask<Void, Void, Bundle> {
        private final OrderHistoryActivity activity;
        private final SessionStore api;
        private final String orderId;
        private final boolean placed;

        OrderTask(OrderHistoryActivity activity, String orderId, boolean placed) {
            this.activity = activity;
            this.api = new SessionStore(activity, Urls.CLIENT_JSON_URL);
            this.orderId = orderId;
            this.placed = placed;
        }

        @Override
        protected Bundle doInBackground(Void... params) {
            return api.getOrder(orderId);
        }

        @Override
        protected void onPostExecute(Bundle order) {
            activity.onOrderLoaded(order, placed);
        }
    }

    /** Puts an order's products back into the cart. */
    static class ReorderTask extends AsyncTask<Void, Void, CartUpdateResponse> {
        private final OrderHistoryActivity activity;
        private final SessionStore api;
        private final String orderId;

        ReorderTask(OrderHistoryActivity activity, String orderId) {
            this.activity = activity;
            this.api = new SessionStore(activity, Urls.CLIENT_JSON_URL);
            this.orderId = orderId;
        }

        @Override
        protected CartUpdateResponse doInBackground(Void... params) {
            return api.reorder(orderId);
        }

        @Override
        protected void onPostExecute(CartUpdateResponse response) {
            activity.onReordered(response);
        }
    }
}
