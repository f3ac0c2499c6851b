/*
 * Shows a plain List of CartOrder in a RecyclerView; each row has a title, an update time, a
 * coloured status and an icon. updateOrders replaces the whole list and redraws every row. Binding
 * pushes each order's values into the OrderViewHolder setters. The holder keeps the listener and
 * the order id, so its tap handler reports the order it currently shows.
 */
package app.cards.adapters;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.ImageLoader;
import app.api.Urls;

import com.synera.cards.client.models.CartOrder;
import com.synera.cards.coral.R;

import java.util.List;

/**
 * Lists cart orders. A click on a row reports that row's order id to the listener.
 */
public class OrderHistoryAdapter extends RecyclerView.Adapter {

    /**
     * May be null, in which case getItemCount reports no rows and onBindViewHolder is never
     * reached.
     */
    private List<CartOrder> orders;
    private LayoutInflater inflater;
    private OnOrderClickListener listener;

    public interface OnOrderClickListener {
        void onOrderClick(String id);
    }


    public OrderHistoryAdapter(Context context, List<CartOrder> orders, OnOrderClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
        this.orders = orders;
        notifyDataSetChanged();
    }

    public void updateOrders(List<CartOrder> data){
        // The list reference is kept as it is, so later changes to that list show only after
        // another notify.
        this.orders = data;
        notifyDataSetChanged();
    }
    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return orders != null ? orders.size() : 0;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        OrderViewHolder orderHolder = (OrderViewHolder) holder;
        final CartOrder order = orders.get(position);
        // For example, id "1042" gives the title "Order ID: 1042".
        orderHolder.setTitle("Order ID: "+ order.id);
        orderHolder.setTime(order.update_date);
        orderHolder.setStatus(order.status_name, order.status);
        orderHolder.loadIcon(order.image);
        // The listener and id are rebound on every bind, so a recycled holder reports its current
        // order.
        orderHolder.setListener(listener, order.id);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Every row uses this one layout; viewType is ignored.
        View view = inflater.inflate(R.layout.item_order, parent, false);
        return new OrderViewHolder(view);
    }

    class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private ImageView iconView;
        private TextView titleView;
        private TextView timeView;
        private TextView statusView;
        private ImageLoader imageLoader;
        /**
         * Set again on every bind through setListener, so it always matches the order this holder
         * shows.
         */
        private OnOrderClickListener listener;
        private String orderId;

        public OrderViewHolder(View view) {
            super(view);
            iconView = view.findViewById(R.id.order_icon);
            titleView = view.findViewById(R.id.order_title);
            timeView = view.findViewById(R.id.order_time);
            statusView = view.findViewById(R.id.order_status);
            // Only the item_click child handles taps, not the whole row.
            view.findViewById(R.id.item_click).setOnClickListener(this);
            // Each holder creates its own ImageLoader.
            imageLoader = new ImageLoader(view.getContext());
        }

        public void setListener(OnOrderClickListener l, String id){
            listener = l;
            orderId = id;
        }

        public void loadIcon(String path){
            // The path is joined to the base URL as it is.
            String url = Urls.BASE_URL + path;
            // The waiting cover shows until the image loads.
            imageLoader.displayImage(url, iconView, R.drawable.ic_cover_waiting,
                    0, 0, 0);
        }

        public void setStatus(String statusString, String statusCode) {
            statusView.setText(statusString);
            if (statusCode.contentEquals("P")) {
                statusView.setTextColor(Color.parseColor("#63a2eb"));
            } else if (statusCode.contentEquals("N")) {
                statusView.setTextColor(Color.parseColor("#fb4a4a"));
            } else if (statusCode.contentEquals("C")) {
                statusView.setTextColor(Color.parseColor("#42b88e"));
            } else if (statusCode.contentEquals("R")) {
                statusView.setTextColor(Color.parseColor("#F5a623"));
            } else if (statusCode.contentEquals("I")) {
                statusView.setTextColor(Color.parseColor("#9b9b9b"));
            } else {
                statusView.setTextColor(ResourcesCompat.getColor(
                        statusView.getResources(), R.color.accent, null));
            }
        }

        public void setTime(long time) {
            // Formatted in the locale that AppUtils.getDisplayLocale picks for this view's
            // context.
            timeView.setText(AppUtils.formatDate((int) time, AppUtils.getDisplayLocale(timeView.getContext())));
        }

        public void setTitle(String s) {
            // The title passes through Html.fromHtml, so entities in the id show as plain text.
            // For example, "&amp;" appears as "&".
            titleView.setText(Html.fromHtml(s).toString());
        }

        @Override
        public void onClick(View v) {
            // A tap before the first bind finds no listener and is ignored.
            if(listener != null){
                listener.onOrderClick(orderId);
            }
        }
    }
}
