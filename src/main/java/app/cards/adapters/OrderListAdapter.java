/*
 * Binds a paged list of Order items to a row layout that can be changed, and exposes DIFF, the
 * diff rules OrderAdapter also uses. Each holder remembers its bound order, so a tap opens the
 * detail of what the row shows. Placeholder rows, which are null items, ignore taps.
 */
package app.cards.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.paging.PagedListAdapter;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.GlideHelper;
import app.api.Urls;
import app.cards.listeners.OrderActionListener;

import com.synera.cards.client.models.Order;
import com.synera.cards.coral.R;

/**
 * A paged strip or grid of shop products (image, name, price). Tapping a product asks the
 * listener to open its detail. The row layout can be changed with setItemLayout (before the rows
 * are created); it must hold order_image, order_name and order_price.
 */
public class OrderListAdapter extends PagedListAdapter<Order, OrderListAdapter.ProductHolder> {

    /** Products are the same when their product ids are. */
    static final DiffUtil.ItemCallback<Order> DIFF = new DiffUtil.ItemCallback<Order>() {
        @Override
        public boolean areItemsTheSame(@NonNull Order a, @NonNull Order b) {
            // A null id never matches, so products without an id always count as different items.
            return a.credit_product_id != null && a.credit_product_id.equals(b.credit_product_id);
        }

        @Override
        public boolean areContentsTheSame(@NonNull Order a, @NonNull Order b) {
            // String.valueOf turns a null name into "null", so two null names compare as equal.
            // Only price, numorder and name count as content; when these and the id are equal, the
            // row is kept as it was bound.
            return areItemsTheSame(a, b) && a.product_price == b.product_price
                    && a.numorder == b.numorder && String.valueOf(a.product_name).equals(String.valueOf(b.product_name));
        }
    };

    private final Context context;
    private final LayoutInflater inflater;
    private final OrderActionListener listener;
    @LayoutRes
    private int itemLayout = R.layout.item_orders_ng;

    public OrderListAdapter(Context context, OrderActionListener listener) {
        super(DIFF);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setItemLayout(@LayoutRes int itemLayout) {
        // No refresh happens here: holders already inflated keep their layout, and only new
        // holders use this one.
        this.itemLayout = itemLayout;
    }

    @NonNull
    @Override
    public ProductHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // viewType is ignored; every new row uses the current layout.
        return new ProductHolder(inflater.inflate(itemLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ProductHolder holder, int position) {
        Order order = getItem(position);
        // Kept even when null, so taps on a placeholder row are ignored.
        holder.order = order;
        if (order == null) {
            return;
        }
        holder.name.setText(order.product_name == null ? "" : Html.fromHtml(order.product_name).toString());
        // Formatted by AppUtils with the order's own currency.
        holder.price.setText(AppUtils.formatPrice(context, order.product_price, order.currency));
        GlideHelper.getRequestManager(context)
                .load(Urls.BASE_URL + order.image)
                .placeholder(R.drawable.post_load_icon)
                .into(holder.image);
    }

    class ProductHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView image;
        final TextView name;
        final TextView price;
        Order order;

        ProductHolder(View view) {
            super(view);
            image = view.findViewById(R.id.order_image);
            name = view.findViewById(R.id.order_name);
            price = view.findViewById(R.id.order_price);
            // The whole row is the tap target.
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (order != null && listener != null) {
                listener.openOrderDetail(order);
            }
        }
    }
}
