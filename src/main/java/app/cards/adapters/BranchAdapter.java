/*
 * Shows a card's branches in a RecyclerView with endless paging. All loaded branches are kept in
 * branches, and the rows index into shown, which is the filtered copy rebuilt by applyFilter. When
 * more pages may exist and no keyword is set, a footer row follows the branches; binding it asks
 * the LoadMoreListener for the page starting at the loaded count. The owner hands pages back
 * through update and ends paging with setEmpty(true, ...).
 */
package app.cards.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.synera.cards.client.models.Branch;
import com.synera.cards.coral.R;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The branches of a card, shown page by page: while more may come, a footer row asks the listener
 * for the next page. filter(keyword) narrows the rows already loaded to those whose name or
 * address holds the keyword.
 */
public class BranchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** The list's owner: loads the page of branches from the offset. */
    public interface LoadMoreListener {
        /**
         * offset is how many branches are already loaded. The footer passes null as the keyword.
         */
        void loadBranches(int offset, String keyword);
    }

    private static final int TYPE_BRANCH = 0;
    private static final int TYPE_FOOTER = 1;

    private final Activity activity;
    private final LoadMoreListener listener;
    /**
     * Every branch loaded so far, in arrival order; filtering never removes anything from here.
     */
    private final ArrayList<Branch> branches = new ArrayList<>();
    /**
     * The rows on screen: the subset of branches that matches the keyword, in the same order.
     */
    private final ArrayList<Branch> shown = new ArrayList<>();
    private String cardId;
    private String keyword;
    /**
     * True once no further page is expected, which hides the footer.
     */
    private boolean empty = false;
    /**
     * Set when the footer has asked for a page and cleared by update, so one footer cannot request
     * the same page twice.
     */
    private boolean requested = false;

    public BranchAdapter(Activity activity, String cardId, ArrayList<Branch> branches, LoadMoreListener listener) {
        this.activity = activity;
        this.cardId = cardId;
        this.listener = listener;
        this.branches.addAll(branches);
        // An empty first page means nothing more can come, so the footer never appears.
        this.empty = branches.isEmpty();
        applyFilter();
    }

    /** Shows only the loaded branches whose name or address holds the keyword (all for null or ""). */
    public void filter(String keyword) {
        this.keyword = keyword;
        applyFilter();
        notifyDataSetChanged();
    }

    private void applyFilter() {
        shown.clear();
        // The keyword and the compared text are both lowercased with Locale.ROOT, so matching
        // ignores case the same way on every device.
        String key = keyword == null ? "" : keyword.toLowerCase(Locale.ROOT);
        for (Branch branch : branches) {
            if (key.isEmpty() || contains(branch.name, key) || contains(branch.address, key)) {
                shown.add(branch);
            }
        }
    }

    private static boolean contains(String text, String key) {
        return text != null && text.toLowerCase(Locale.ROOT).contains(key);
    }

    /** No further page: the footer goes. */
    public void setEmpty(boolean empty, String cardId) {
        this.empty = empty;
        if (cardId != null) {
            this.cardId = cardId;
        }
    }

    /** Adds the next page. */
    public void update(ArrayList<Branch> page, String cardId) {
        // Neither update nor setEmpty notifies the RecyclerView, so the caller must do so
        // afterwards.
        branches.addAll(page);
        if (cardId != null) {
            this.cardId = cardId;
        }
        // Clearing the flag lets the footer, when it is bound again, ask for the page after this
        // one.
        requested = false;
        applyFilter();
    }

    public String getCardId() {
        return cardId;
    }

    public Object getItem(int position) {
        // Returns null for the footer position or any position past the shown branches.
        return position < shown.size() ? shown.get(position) : null;
    }

    private boolean showFooter() {
        // While a keyword is set, the footer is hidden, so scrolling a filtered list never loads
        // more pages.
        return !empty && (keyword == null || keyword.isEmpty());
    }

    @Override
    public int getItemCount() {
        return shown.size() + (showFooter() ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        // Any position past the shown branches can only be the footer, since at most one extra row
        // is counted.
        return position < shown.size() ? TYPE_BRANCH : TYPE_FOOTER;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout = viewType == TYPE_BRANCH ? R.layout.item_branch : R.layout.list_progress;
        // RecyclerView.ViewHolder is abstract, so the empty braces make a plain anonymous
        // subclass. The rows are then filled by findViewById in onBindViewHolder.
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        if (holder.getItemViewType() == TYPE_FOOTER) {
            if (!requested) {
                requested = true;
                // Posting moves the load out of the bind call, so the listener runs after the
                // current layout pass instead of changing data during it.
                holder.itemView.post(new Runnable() {
                    @Override
                    public void run() {
                        // The offset counts every loaded branch, not just the shown ones.
                        listener.loadBranches(branches.size(), null);
                    }
                });
            }
            return;
        }
        // The footer case has already returned, so here position is always below shown.size().
        Branch branch = shown.get(position);
        ((TextView) holder.itemView.findViewById(R.id.branch_name)).setText(branch.name);
        ((TextView) holder.itemView.findViewById(R.id.branch_address)).setText(branch.address);
    }
}
