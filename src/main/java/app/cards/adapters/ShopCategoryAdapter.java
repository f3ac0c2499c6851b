/*
 * Shows a card's shop categories in a RecyclerView, one item_shop_category row each with the
 * category name. setCategories swaps in the whole list and redraws. Each holder remembers the
 * category it was last bound to, and its click handler passes that category to the listener.
 */
package app.cards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.ShopCategory;
import com.synera.cards.coral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The categories of a card's shop, one row each; tapping a row hands its category to the click
 * listener.
 */
public class ShopCategoryAdapter extends RecyclerView.Adapter<ShopCategoryAdapter.CategoryHolder> {

    /** Receives the tapped category. */
    public interface OnCategoryClickListener {
        void onCategoryClick(ShopCategory category);
    }

    /** Asks the category list's owner to load the categories again. */
    public interface RefreshCallback {
        void onRefresh();
    }

    private final LayoutInflater inflater;
    private final OnCategoryClickListener listener;
    /**
     * Replaced by reference in setCategories and may be set to null, which getItemCount reports as
     * no rows.
     */
    private List<ShopCategory> categories = new ArrayList<>();

    public ShopCategoryAdapter(Context context, OnCategoryClickListener listener) {
        this.inflater = LayoutInflater.from(context);
        this.listener = listener;
    }

    public void setCategories(List<ShopCategory> categories) {
        this.categories = categories;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return categories == null ? 0 : categories.size();
    }

    @NonNull
    @Override
    public CategoryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CategoryHolder(inflater.inflate(R.layout.item_shop_category, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull CategoryHolder holder, int position) {
        // The holder keeps the category itself rather than the position, so the click handler
        // needs no position lookup.
        holder.category = categories.get(position);
        holder.name.setText(holder.category.name);
    }

    class CategoryHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final TextView name;
        ShopCategory category;

        CategoryHolder(View view) {
            super(view);
            name = view.findViewById(R.id.category_name);
            view.setOnClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // A row tapped before it was bound, or an adapter built with a null listener, ignores
            // the tap.
            if (category != null && listener != null) {
                listener.onCategoryClick(category);
            }
        }
    }
}
