/*
 * Binds a paged list of Order items using OrderListAdapter.DIFF, so items are compared by product
 * id. Each holder keeps its bound order, so clicks report what the row shows now; a placeholder
 * (null) item leaves the views untouched and disables clicks. After every new paged list, the
 * listener's onListChanged is called once the superclass has recorded the list.
 */
package app.cards.adapters;

import android.content.Context;
import android.graphics.Paint;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.paging.PagedList;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.GlideHelper;
import app.api.Urls;
import app.cards.listeners.OrderActionListener;

import com.synera.cards.client.models.Order;
import com.synera.cards.coral.R;

/**
 * A paged list of shop products: image, name, description, price (with the pre-discount price
 * struck through when there is one) and an action button, "Try" for products with a try-on and
 * "Buy" for products that can be bought (none otherwise). Tapping the row asks the listener to
 * open the detail, tapping the button to act on the product.
 */
public class OrderAdapter extends PagedListAdapter<Order, OrderAdapter.OrderHolder> {

    private final Context context;
    private final LayoutInflater inflater;
    private final OrderActionListener listener;

    public OrderAdapter(Context context, OrderActionListener listener) {
        // Uses the same diff callback as OrderListAdapter, so updates match products by
        // credit_product_id.
        super(OrderListAdapter.DIFF);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    @NonNull
    @Override
    public OrderHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new OrderHolder(inflater.inflate(R.layout.item_shop_order, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull OrderHolder holder, int position) {
        Order order = getItem(position);
        // Stored even when null, so a click on a placeholder row does nothing.
        holder.order = order;
        if (order == null) {
            // A null item is a paging placeholder; returning leaves the views as they were.
            return;
        }
        // Names and descriptions arrive as HTML; toString drops the markup and keeps plain text.
        holder.name.setText(order.product_name == null ? "" : Html.fromHtml(order.product_name).toString());
        holder.description.setText(order.description == null ? "" : Html.fromHtml(order.description).toString());
        holder.price.setText(AppUtils.formatPrice(context, order.product_price, order.currency));
        // A small threshold is used instead of > 0, so that rounding noise around zero counts as
        // no discount. For example, 0.0000001 hides the old price and 0.01 shows it.
        if (order.product_price_beforediscount > 1e-06) {
            holder.priceBefore.setVisibility(View.VISIBLE);
            holder.priceBefore.setText(AppUtils.formatPrice(context, order.product_price_beforediscount, order.currency));
        } else {
            holder.priceBefore.setVisibility(View.GONE);
        }
        // "Try" takes precedence over "Buy": a product with both shows "Try", and a tap on the
        // button still goes to onAddOrder.
        if (order.hasTry) {
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setText(R.string.order_action_try);
        } else if (order.canbuy) {
            holder.action.setVisibility(View.VISIBLE);
            holder.action.setText(R.string.order_action_buy);
        } else {
            holder.action.setVisibility(View.GONE);
        }
        // The image path is always appended to the base URL, and the placeholder shows until it
        // loads.
        GlideHelper.getRequestManager(context)
                .load(Urls.BASE_URL + order.image)
                .placeholder(R.drawable.post_load_icon)
                .into(holder.image);
    }

    @Override
    public void onCurrentListChanged(@Nullable PagedList<Order> previousList, @Nullable PagedList<Order> currentList) {
        // Calls the superclass first, so the new list is current before the listener reacts.
        super.onCurrentListChanged(previousList, currentList);
        if (listener != null) {
            listener.onListChanged();
        }
    }

    class OrderHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView name;
        final TextView description;
        final TextView price;
        final TextView priceBefore;
        final Button action;
        Order order;

        OrderHolder(View view) {
            super(view);
            image = view.findViewById(R.id.order_image);
            name = view.findViewById(R.id.order_name);
            description = view.findViewById(R.id.order_description);
            price = view.findViewById(R.id.order_price);
            priceBefore = view.findViewById(R.id.order_price_before);
            // The strike-through is set once per holder, because the flag stays on the view
            // through recycling.
            priceBefore.setPaintFlags(priceBefore.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
            action = view.findViewById(R.id.order_action);
            view.setOnClickListener(this);
            action.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (order == null || listener == null) {
                return;
            }
            // The button and the row share this listener, and the view id tells them apart.
            if (v.getId() == R.id.order_action) {
                listener.onAddOrder(order);
            } else {
                listener.openOrderDetail(order);
            }
        }
    }
}
