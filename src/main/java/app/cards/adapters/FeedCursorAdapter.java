/*
 * Adapts a Cursor to a RecyclerView and moves the cursor to the matching row before every read, so
 * all column lookups depend on the one shared cursor position. Positions map to rows through
 * rowAt, which allows for the footer when it stands first. The view type is either a layout
 * resource id or TYPE_FOOTER, and onCreateViewHolder inflates that id directly. The loadRequested
 * flag makes the footer fire onLoadRequested once per cursor, until swapCursor brings in new rows.
 */
package app.cards.adapters;

import android.content.Context;
import android.database.Cursor;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import app.api.SessionStore;
import app.api.Urls;

import com.synera.cards.client.view.LoadmoreTextView;
import com.synera.cards.coral.R;

/**
 * Shows the rows of a card-store cursor (feeds, coupons, messages). A row's layout is chosen by
 * its "type" column (setTypes/setLayouts) or its "usertype" column (setUserTypes/setItemLayouts);
 * other rows take the default item layout. The adapter fills the detail text, the image and the
 * card icon, then hands the row to CardListCallbacks.bindView. While more rows may be fetched a
 * footer row asks the callbacks for them (onLoadRequested), or offers a retry after a failure; it
 * follows the last row, or stands before the first where older rows come from the top (a chat).
 */
public class FeedCursorAdapter extends RecyclerView.Adapter<FeedCursorAdapter.RowHolder> {

    /** What the list's owner does with the rows. */
    public interface CardListCallbacks {
        /** Completes the bound row view of the given type; returns the view. */
        default View bindView(int position, String type, View convertView) {
            return convertView;
        }

        /** The user asked to try the failed fetch again. */
        default void onRetry() {
        }

        /** The footer row is shown: the next rows are wanted. */
        default void onLoadRequested() {
        }
    }

    /**
     * Negative, so it never collides with a layout resource id, which is what every other view
     * type is.
     */
    private static final int TYPE_FOOTER = -1;

    private final Context context;
    private final int itemLayout;
    /**
     * May be null or closed; rowCount treats both cases as empty.
     */
    private Cursor cursor;
    private CardListCallbacks callbacks;

    private String[] types;
    private Boolean[] typeFlags;
    /**
     * Parallel to types: layouts[i] is both the view type and the layout for rows whose type
     * equals types[i].
     */
    private Integer[] layouts;
    private String[] userTypes;
    /**
     * Parallel to userTypes, and consulted only when the row's type has no layout.
     */
    private Integer[] itemLayouts;

    private String iconUrl;
    /**
     * Zero means no drawable; with no icon URL either, the icon view is left unchanged.
     */
    private int iconRes;
    private String imageUrlFormat;
    private boolean commentAvailable = false;

    /**
     * Starts true, so the footer appears as soon as there are rows and callbacks.
     */
    private boolean hasMore = true;
    private boolean loadFailed = false;
    /**
     * Set when the footer posts a load request and cleared by swapCursor.
     */
    private boolean loadRequested = false;
    private boolean footerFirst = false;

    public FeedCursorAdapter(Context context, Cursor cursor, int itemLayout) {
        this.context = context;
        this.cursor = cursor;
        this.itemLayout = itemLayout;
    }

    /** Shows the new cursor and closes the old one. */
    public void changeCursor(Cursor c) {
        Cursor old = swapCursor(c);
        if (old != null && old != c) {
            // The old != c check keeps the cursor just installed from being closed when the same
            // cursor is passed again.
            old.close();
        }
    }

    /** Shows the new cursor and returns the old one, not closed. */
    public Cursor swapCursor(Cursor c) {
        Cursor old = this.cursor;
        this.cursor = c;
        // Re-arms the footer so that the new rows can ask for the next batch.
        this.loadRequested = false;
        notifyDataSetChanged();
        return old;
    }

    public Cursor getCursor() {
        return cursor;
    }

    /** The card's icon shown on the rows, with a drawable shown until (or instead of) it. */
    public void setIcon(String url, int drawableRes) {
        this.iconUrl = url;
        this.iconRes = drawableRes;
    }

    public void setTypes(String[] types) {
        this.types = types;
    }

    /** Per type (same index as setTypes): true when the row's detail may be cut short with "load more". */
    public void setTypeFlags(Boolean[] flags) {
        this.typeFlags = flags;
    }

    public void setLayouts(Integer[] layouts) {
        this.layouts = layouts;
    }

    public void setUserTypes(String[] userTypes) {
        this.userTypes = userTypes;
    }

    public void setItemLayouts(Integer[] layouts) {
        this.itemLayouts = layouts;
    }

    /** Format of an image address with the arguments image URL, token and uuid. */
    public void setImageUrlFormat(String format) {
        this.imageUrlFormat = format;
    }

    /** Whether the rows offer their comment button. */
    public void setCommentAvailable(boolean available) {
        this.commentAvailable = available;
    }

    public void setCallbacks(CardListCallbacks callbacks) {
        this.callbacks = callbacks;
        // Refreshes because whether the footer shows depends on callbacks being set.
        notifyDataSetChanged();
    }

    /** Whether the footer asks for further rows. */
    public void setHasMore(boolean more) {
        // Compared first so that an unchanged value causes no full redraw.
        if (this.hasMore != more) {
            this.hasMore = more;
            notifyDataSetChanged();
        }
    }

    /** Whether the footer row stands before the first row instead of after the last. */
    public void setFooterFirst(boolean first) {
        // No notify here; the new placement takes effect at the next refresh.
        this.footerFirst = first;
    }

    /** Whether the last fetch failed: the footer offers a retry instead of loading. */
    public void setLoadFailed(boolean failed) {
        this.loadFailed = failed;
        notifyDataSetChanged();
    }

    private int rowCount() {
        // A closed cursor counts as empty, so a closed cursor left in place shows nothing.
        return (cursor == null || cursor.isClosed()) ? 0 : cursor.getCount();
    }

    private boolean showFooter() {
        // No footer when there are zero rows, so an empty list never asks for more rows on its
        // own.
        return callbacks != null && hasMore && rowCount() > 0;
    }

    /** The cursor row shown at the position, or -1 for the footer row. */
    private int rowAt(int position) {
        // With footerFirst, 10 rows and the footer shown, position 0 gives -1 (the footer),
        // position 1 gives row 0 and position 10 gives row 9. With the footer last, position 10
        // gives 10, which is not below rowCount, so it returns -1.
        int row = footerFirst && showFooter() ? position - 1 : position;
        return row < rowCount() ? row : -1;
    }

    @Override
    public int getItemCount() {
        return rowCount() + (showFooter() ? 1 : 0);
    }

    private String getString(String column) {
        // A missing column reads as null, so one adapter can serve cursors with different columns.
        int index = cursor.getColumnIndex(column);
        return index < 0 ? null : cursor.getString(index);
    }

    /** The type of the row ("post", "coupon", ...), or null when the rows have no type. */
    public String getItemType(int position) {
        int row = rowAt(position);
        if (row < 0) {
            return null;
        }
        cursor.moveToPosition(row);
        return getString("type");
    }

    /** The id of the row (its feed_id, or msg_id for messages). */
    public Object getItem(int position) {
        int row = rowAt(position);
        if (row < 0) {
            return null;
        }
        cursor.moveToPosition(row);
        String id = getString("feed_id");
        // Falls back to msg_id when feed_id is absent or null.
        return id != null ? id : getString("msg_id");
    }

    private static int indexOf(String[] values, String value) {
        if (values == null || value == null) {
            return -1;
        }
        for (int i = 0; i < values.length; i++) {
            // The first match wins, so a duplicated type always uses its earliest index.
            if (value.contentEquals(values[i])) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public int getItemViewType(int position) {
        int row = rowAt(position);
        if (row < 0) {
            return TYPE_FOOTER;
        }
        cursor.moveToPosition(row);
        int typeIndex = indexOf(types, getString("type"));
        // The index must also fall inside layouts, because types and layouts are set separately
        // and can differ in length.
        if (typeIndex >= 0 && layouts != null && typeIndex < layouts.length) {
            return layouts[typeIndex];
        }
        // For example, when the row's type is not in types and its usertype is at index 1 of a
        // three-entry itemLayouts, the view type is itemLayouts[1].
        int userIndex = indexOf(userTypes, getString("usertype"));
        if (userIndex >= 0 && itemLayouts != null && userIndex < itemLayouts.length) {
            return itemLayouts[userIndex];
        }
        return itemLayout;
    }

    @NonNull
    @Override
    public RowHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Any other view type is a layout id and is inflated as it is.
        int layout = viewType == TYPE_FOOTER ? R.layout.list_progress : viewType;
        return new RowHolder(LayoutInflater.from(context).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RowHolder holder, int position) {
        if (getItemViewType(position) == TYPE_FOOTER) {
            bindFooter(holder.itemView);
            return;
        }
        // Repositions the cursor explicitly, because every read below relies on the shared cursor
        // sitting on this row.
        cursor.moveToPosition(rowAt(position));
        String type = getString("type");
        View view = holder.itemView;

        TextView detailView = view.findViewById(R.id.item_feed_detail);
        String detail = getString("detail");
        // Message rows carry their text in msg instead of detail.
        if (detail == null) {
            detail = getString("msg");
        }
        int typeIndex = indexOf(types, type);
        // Only a flag that is exactly TRUE makes the text collapsible; a null or missing entry
        // counts as false.
        boolean cut = typeFlags != null && typeIndex >= 0 && typeIndex < typeFlags.length && Boolean.TRUE.equals(typeFlags[typeIndex]);
        if (detailView != null && detail != null) {
            // The detail text is treated as HTML markup.
            detailView.setText(Html.fromHtml(detail));
        }

        ImageView imageView = view.findViewById(R.id.item_feed_image);
        if (imageView != null) {
            String image = getString("image_url");
            if (image == null) {
                image = getString("image");
            }
            // The length must be over one, so an empty or one-character value counts as no image.
            if (image != null && image.length() > 1) {
                imageView.setVisibility(View.VISIBLE);
                Glide.with(context).load(imageUrl(image)).into(imageView);
            } else {
                // Clearing cancels any pending load on a recycled view, so an earlier row's image
                // cannot land here.
                Glide.with(context).clear(imageView);
                imageView.setImageDrawable(null);
            }
        }

        ImageView iconView = view.findViewById(R.id.item_feed_icon);
        if (iconView != null) {
            if (iconUrl != null) {
                // The drawable shows while the icon loads.
                Glide.with(context).load(iconUrl).placeholder(iconRes).into(iconView);
            } else if (iconRes != 0) {
                iconView.setImageResource(iconRes);
            }
        }

        View commentButton = view.findViewById(R.id.feed_comment_button);
        // Hidden when comments are off; nothing here makes the button visible again.
        if (commentButton != null && !commentAvailable) {
            commentButton.setVisibility(View.GONE);
        }

        if (callbacks != null) {
            // Passes the adapter position, which includes the footer offset when the footer is
            // first, not the cursor row.
            callbacks.bindView(position, type, view);
        }
        // After the owner's bind, which hides the "load more" mark of a row view used again.
        if (detailView instanceof LoadmoreTextView && detail != null) {
            ((LoadmoreTextView) detailView).setCollapsible(cut);
        }
    }

    private String imageUrl(String image) {
        // A relative path gets the base URL, so "/img/a.png" becomes Urls.BASE_URL + "/img/a.png".
        // Anything starting with "http", https included, is left as it is.
        String url = image.startsWith("http") ? image : Urls.BASE_URL + image;
        if (imageUrlFormat != null) {
            // The format receives three arguments in order: the URL, then the session token, then
            // the uuid. The token and uuid are read again on every bind.
            url = String.format(imageUrlFormat, url, SessionStore.getToken(context), SessionStore.getUuid(context));
        }
        return url;
    }

    private void bindFooter(View footer) {
        View progress = footer.findViewById(R.id.list_progress);
        View error = footer.findViewById(R.id.list_error);
        View retry = footer.findViewById(R.id.activity_onlinecard_reconnect);
        // Either progress or error-plus-retry shows, depending on loadFailed.
        progress.setVisibility(loadFailed ? View.GONE : View.VISIBLE);
        error.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
        retry.setVisibility(loadFailed ? View.VISIBLE : View.GONE);
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cleared before calling back, so the footer shows progress again while the retry
                // runs.
                loadFailed = false;
                notifyDataSetChanged();
                callbacks.onRetry();
            }
        });
        // One request per set of rows: the next comes when new rows have been swapped in.
        if (!loadFailed && !loadRequested) {
            loadRequested = true;
            // Posted rather than called directly, because the callbacks may change the data and
            // RecyclerView rejects notify calls made while it computes a layout.
            footer.post(new Runnable() {
                @Override
                public void run() {
                    // Checked again because the callbacks may be replaced before the post runs.
                    if (callbacks != null) {
                        callbacks.onLoadRequested();
                    }
                }
            });
        }
    }

    /**
     * A plain holder: views are looked up on every bind.
     */
    static class RowHolder extends RecyclerView.ViewHolder {
        RowHolder(View itemView) {
            super(itemView);
        }
    }
}
