/*
 * Shows a card's point-history entries in a RecyclerView. onCreateViewHolder inflates one row and
 * keeps its three text views in an EntryHolder. onBindViewHolder fills them from the
 * PointHistoryItem at that position, taking the amount's sign and color from the entry's type.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.coral.R;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.List;

import models.PointHistoryItem;

/** The entries of a card's point history: remark, date, and points received (+) or used (-). */
public class PointHistoryAdapter extends RecyclerView.Adapter<PointHistoryAdapter.EntryHolder> {

    private final Context context;
    /**
     * A raw list whose elements are cast to PointHistoryItem when bound; it may be null, which
     * shows as an empty list.
     */
    private final List items;

    public PointHistoryAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @NonNull
    @Override
    public EntryHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // The parent is passed so the row's layout params apply, and attachToRoot is false because
        // RecyclerView attaches the row itself.
        return new EntryHolder(LayoutInflater.from(context).inflate(R.layout.item_point_history, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull EntryHolder holder, int position) {
        PointHistoryItem item = (PointHistoryItem) items.get(position);
        holder.remark.setText(item.remark);
        // created is in seconds; the 1000L multiplier keeps the product in long milliseconds, e.g.
        // 1500 becomes 1,500,000.
        holder.date.setText(DateFormat.getDateTimeInstance().format(new Date(item.created * 1000L)));
        // Only type "U" counts as used; any other type, null included, shows as received with the
        // add color.
        boolean used = "U".equals(item.type);
        // The sign comes from the type alone: a point of -50 or 50 with type "U" both show "-50",
        // and the locale's grouping turns 1500 into "1,500" in English.
        String amount = NumberFormat.getInstance().format(Math.abs(item.point));
        holder.point.setText((used ? "-" : "+") + amount);
        holder.point.setTextColor(ResourcesCompat.getColor(context.getResources(),
                used ? R.color.color_filter_use : R.color.color_filter_add, null));
    }

    static class EntryHolder extends RecyclerView.ViewHolder {
        final TextView remark;
        final TextView date;
        final TextView point;

        EntryHolder(View view) {
            super(view);
            remark = view.findViewById(R.id.history_remark);
            date = view.findViewById(R.id.history_date);
            point = view.findViewById(R.id.history_point);
        }
    }
}
