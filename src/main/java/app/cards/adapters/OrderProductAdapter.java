/*
 * Shows the products of a list of orders as image rows, with one row selected at a time. The
 * adapter keeps the selected position and the view currently drawn as selected. Binding highlights
 * the row at the selected position, and a tap moves the selection and reports the order to the
 * listener. Each row's position is kept in its view tag for the click handler.
 */
package app.cards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.GlideHelper;
import app.api.Urls;

import com.synera.cards.client.LongTryActivity;
import com.synera.cards.client.models.Order;
import com.synera.cards.coral.R;

import java.util.List;

public class OrderProductAdapter extends RecyclerView.Adapter {



    /**
     * Declares no methods; when a row is tapped, a non-null listener is cast to LongTryActivity,
     * so any other implementation throws ClassCastException.
     */
    public interface ProductSelectionListener {
    }

    List<Order> orders;
    private LayoutInflater inflater;
    private Context context;
    /**
     * Index into orders of the selected product; it starts at defaultSelection.
     */
    private int selectedPosition = 0;
    /**
     * The row view now drawn as selected, or null, so a tap can clear the old highlight without
     * rebinding.
     */
    View selectedView = null;
    private ProductSelectionListener listener;

    public OrderProductAdapter(Context context, List<Order> orders,
                               int defaultSelection,
                               ProductSelectionListener listener) {
        this.orders = orders;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.selectedPosition = defaultSelection;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        // orders must not be null.
        return orders.size();
    }


    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ProductViewHolder productHolder = (ProductViewHolder) holder;
        Order order = orders.get(position);

        String imagePath = order.image;
        imagePath = Urls.BASE_URL + imagePath;
        // The last path segment is replaced by the density scale, so "img/p/a.png" becomes
        // "img/p/2" after BASE_URL on a density-2 screen.
        imagePath = imagePath.substring(0, imagePath.lastIndexOf('/')) + "/" + productHolder.imageScale;
        GlideHelper.getRequestManager(productHolder.context).load(imagePath)
                .placeholder(R.drawable.post_load_icon)
                .into(productHolder.imageView);

        // Rebinding refreshes the tag, so a recycled view reports its current position when
        // tapped.
        productHolder.rowView.setTag(position);

        if (position==this.selectedPosition){
            productHolder.rowView.setSelected(true);
            this.selectedView=productHolder.rowView;
        } else {
            // A recycled view that was the selected one now shows another position, so the
            // reference is dropped and a later tap does not clear the wrong row.
            if (productHolder.rowView==this.selectedView){
                this.selectedView=null;
            }
            productHolder.rowView.setSelected(false);
        }
    }


    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_longtong, parent, false);
        return new ProductViewHolder(this.context, view);
    }

    class ProductViewHolder extends RecyclerView.ViewHolder {

        Context context;
        View rowView;
        ImageView imageView;
        /**
         * Defaults to 2; densities above 2 are rounded up, so 2.625 gives 3 and 3.5 gives 4.
         */
        int imageScale = 2;

        public ProductViewHolder(Context context, View view) {
            super(view);
            rowView = view;
            imageView = view.findViewById(R.id.image_product);
            final float scale = context.getResources().getDisplayMetrics().density;

            if (scale > 2) {
                this.imageScale = (int) Math.ceil(scale);
            }

            this.context = context;

            rowView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap reads its position from the tag and swaps the highlight between the
                    // two views directly, without notifying the adapter.
                    selectedPosition = (int) v.getTag();
                    if (selectedView != null) {
                        selectedView.setSelected(false);
                    }
                    selectedView = v;
                    v.setSelected(true);

                    if (listener != null) {
                        ((LongTryActivity) listener).onProductSelected(orders.get(selectedPosition), selectedPosition);
                    }

                }
            });
        }
    }

}
