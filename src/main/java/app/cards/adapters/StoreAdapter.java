/*
 * Drives the store's RecyclerView from three lists: the top cards, the loaded pages of the full
 * list, and the pages of the current search. rows() picks the card rows for the current mode and
 * extraType() picks the single trailing row, if any; getItemCount and getItemViewType are both
 * built on these two. Pages arrive through addCards and setEmptyResult, which do not redraw, so
 * the caller follows them with refresh(). The footer row asks for the next page itself when bound,
 * and requested keeps just one request pending.
 */
package app.cards.adapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.coral.R;

import java.util.ArrayList;

import app.api.Urls;
import app.task.SubscribeCardTask;

/**
 * The store's online cards. The featured view (showingAll) shows the top cards, the featured
 * cards and a "show all" row (R.id.showall); the full list shows its pages with a footer that asks
 * the LoadMoreListener for the next one. A keyword turns either into the results of that search,
 * page by page, until an empty page says there is no more (a "no match" row when nothing matched).
 */
public class StoreAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /** Loads the page of cards from the offset, matching the keyword (null: no search). */
    public interface LoadMoreListener {
        void loadMore(int offset, String keyword);
    }

    private static final int TYPE_CARD = 0;
    private static final int TYPE_SHOW_ALL = 1;
    private static final int TYPE_FOOTER = 2;
    private static final int TYPE_EMPTY = 3;

    private final Activity activity;
    private final LoadMoreListener loadMoreListener;
    private final SubscribeCardTask.StoreCallbacks callbacks;
    private boolean showingAll;

    private final ArrayList<OnlineCard> cards = new ArrayList<>();
    private final ArrayList<OnlineCard> topCards = new ArrayList<>();
    private final ArrayList<OnlineCard> results = new ArrayList<>();
    private String keyword;
    /** The list (or the search) has no further page. */
    private boolean ended = false;
    /**
     * True while a page request is out. It is set when a request is sent and cleared when that
     * page, or the end, arrives.
     */
    private boolean requested = false;

    public StoreAdapter(Activity activity, ArrayList<OnlineCard> cards, LoadMoreListener loadMoreListener,
                        SubscribeCardTask.StoreCallbacks callbacks, boolean showingAll) {
        this.activity = activity;
        this.cards.addAll(cards);
        this.loadMoreListener = loadMoreListener;
        this.callbacks = callbacks;
        this.showingAll = showingAll;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    public void setShowingAll(boolean showingAll) {
        this.showingAll = showingAll;
        notifyDataSetChanged();
    }

    /** Starts a search for the keyword (null or "": back to the list). */
    public void setKeyword(String keyword) {
        if (keyword != null && keyword.isEmpty()) {
            keyword = null;
        }
        this.keyword = keyword;
        results.clear();
        // Resetting ended means a new search, or the return to the list, shows the footer again
        // until an empty page arrives.
        ended = false;
        // The first page of a search is requested right here, so requested is set first. Otherwise
        // the footer, bound by the redraw below, would ask for the same page again.
        requested = keyword != null;
        notifyDataSetChanged();
        if (keyword != null) {
            loadMoreListener.loadMore(0, keyword);
        }
    }

    public void setTopCards(ArrayList<OnlineCard> top) {
        topCards.clear();
        topCards.addAll(top);
        notifyDataSetChanged();
    }

    public void setSubscribeState(String id, boolean subscribed, int onlineStatus) {
        // The same card can sit in the top cards, the list and the results as separate objects, so
        // every list is searched and every match is updated. A null id matches nothing.
        for (ArrayList<OnlineCard> list : lists()) {
            for (OnlineCard card : list) {
                if (card.id != null && card.id.equals(id)) {
                    card.isSubscribed = subscribed;
                    card.onlineStatus = onlineStatus;
                }
            }
        }
        notifyDataSetChanged();
    }

    private ArrayList<ArrayList<OnlineCard>> lists() {
        ArrayList<ArrayList<OnlineCard>> lists = new ArrayList<>();
        lists.add(topCards);
        lists.add(cards);
        lists.add(results);
        return lists;
    }

    /** The list (or the search for the keyword) has no further page. */
    public void setEmptyResult(boolean empty, String keyword) {
        this.ended = empty;
        this.requested = false;
    }

    /** Adds a page: to the search results when it belongs to the current search, else to the list. */
    public void addCards(ArrayList<OnlineCard> page, String keyword) {
        // A page from an older search, whose keyword is no longer current, is dropped. A list
        // page, with a null keyword, is dropped while a search is on.
        if (this.keyword != null) {
            if (this.keyword.equals(keyword)) {
                results.addAll(page);
            }
        } else if (keyword == null) {
            cards.addAll(page);
        }
        // Cleared even for a dropped page, so the next footer bind may ask again.
        requested = false;
    }

    private boolean searching() {
        return keyword != null;
    }

    /** The card rows in order. */
    private ArrayList<OnlineCard> rows() {
        if (searching()) {
            // While searching, the results list itself is returned. Otherwise a new list is built,
            // with the top cards first when showingAll is set.
            return results;
        }
        ArrayList<OnlineCard> rows = new ArrayList<>();
        if (showingAll) {
            rows.addAll(topCards);
        }
        rows.addAll(cards);
        return rows;
    }

    public Object getItem(int position) {
        ArrayList<OnlineCard> rows = rows();
        return position < rows.size() ? rows.get(position) : null;
    }

    /**
     * Returns -1 when no trailing row is needed. Searching with the last page empty and no results
     * gives TYPE_EMPTY, and the same with results gives -1. When not searching, the featured view
     * always ends with the show-all row, and the full list ends with a footer until ended is set.
     */
    private int extraType() {
        if (searching()) {
            if (!ended) {
                return TYPE_FOOTER;
            }
            return results.isEmpty() ? TYPE_EMPTY : -1;
        }
        if (showingAll) {
            return TYPE_SHOW_ALL;
        }
        return ended ? -1 : TYPE_FOOTER;
    }

    @Override
    public int getItemCount() {
        // The featured view with 3 top cards and 5 list cards has 8 card rows plus the show-all
        // row, 9 in all; position 8 is the show-all row.
        return rows().size() + (extraType() >= 0 ? 1 : 0);
    }

    @Override
    public int getItemViewType(int position) {
        return position < rows().size() ? TYPE_CARD : extraType();
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        int layout;
        switch (viewType) {
            case TYPE_SHOW_ALL:
                layout = R.layout.item_store_showall;
                break;
            case TYPE_FOOTER:
                layout = R.layout.list_progress;
                break;
            case TYPE_EMPTY:
                layout = R.layout.item_store_empty;
                break;
            default:
                layout = R.layout.item_store_card;
        }
        return new RecyclerView.ViewHolder(LayoutInflater.from(activity).inflate(layout, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        View view = holder.itemView;
        switch (holder.getItemViewType()) {
            case TYPE_SHOW_ALL:
                return;
            case TYPE_EMPTY:
                ((TextView) view).setText(activity.getString(R.string.store_no_match, keyword));
                return;
            case TYPE_FOOTER:
                // Binding the footer means it has scrolled into view. The offset is the number of
                // rows already loaded in the list being extended, so 20 results ask for the page
                // from 20.
                if (!requested) {
                    requested = true;
                    final int offset = searching() ? results.size() : cards.size();
                    final String search = keyword;
                    // The request is posted to run after the current bind, not from inside
                    // onBindViewHolder. The keyword is captured now, so a later change of search
                    // does not alter this request.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            loadMoreListener.loadMore(offset, search);
                        }
                    });
                }
                return;
            default:
                OnlineCard card = (OnlineCard) getItem(position);
                ((TextView) view.findViewById(R.id.store_card_name)).setText(card.name);
                ((TextView) view.findViewById(R.id.store_card_desc)).setText(card.description);
                TextView state = view.findViewById(R.id.store_card_state);
                // A subscribed card shows that state whatever its price. Otherwise a price above 0
                // is shown, and a price of 0 or less shows as free.
                if (card.isSubscribed) {
                    state.setText(R.string.store_subscribed);
                } else if (card.price > 0) {
                    state.setText(activity.getString(R.string.store_price, card.price));
                } else {
                    state.setText(R.string.store_free);
                }
                ImageView image = view.findViewById(R.id.store_card_image);
                Glide.with(activity).load(Urls.BASE_URL + "client/getcardimg/" + card.id + "/icon").into(image);
        }
    }
}
