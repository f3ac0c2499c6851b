/*
 * Shows a card's feed as a list with a cover image header. Rows are read from a content provider
 * and bound by their item type. For card ids starting with "OL", loadCursor reads the feeds table
 * twice: once for the adapter's list and once for a detail cursor that FeedItemBinder and its
 * like, comment and share listeners use. Other cards read the comment feeds table, and the binder
 * gets no cursor. Refreshing either starts a FeedLoadTask or asks for a system sync. A like click
 * writes to the provider first, then starts a LikeSyncTask and reloads the cursors. Item clicks
 * are sent by type to a numbered WebActivity view, the comment screen, a browser or the full image
 * screen.
 */
package app.cards.screens;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;
import app.cards.adapters.FeedCursorAdapter;
import app.task.FeedLoadTask;
import app.task.LikeSyncTask;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.ImageFullViewActivity;
import com.synera.cards.client.MApplication;
import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.PhotoFullActivity;
import com.synera.cards.client.TestCommentActivity;
import com.synera.cards.client.WebActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.view.LoadmoreTextView;
import com.synera.cards.client.view.ResizableImageView;
import com.synera.cards.client.view.SpacingItemDecoration;
import com.synera.cards.coral.R;

/**
 * Also registered as the recycler's item touch listener. Its intercept method returns false, so it
 * only sees touches and never takes them over.
 */
public class FeedFragment extends BaseCardFragment implements RecyclerView.OnItemTouchListener{

    public static final int DEFAULT_INDEX = 0;
    public static final int TAB_ID = 1;

    /**
     * Built by the first loadCursor call and kept from then on. Later loads only swap its cursor,
     * so the listener objects already set on rows stay valid.
     */
    protected FeedItemBinder feedBinder;
    /**
     * Detail cursor for OL cards. It uses the same filter and pin order as the list cursor, so one
     * position points to the same feed row in both. loadCursor leaves it unchanged for other
     * cards.
     */
    Cursor feedCursor;
    /**
     * Inflated in onCreateView. setupRecycler does nothing while this is still null.
     */
    View coverView;
    // grayscale matrix used to dim expired or used items
    float[] grayMatrix = new float[]{
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0.3f, 0.3f, 0.33f, 0, 0,
            0, 0, 0, 1, 0};
    /**
     * Shared by the cover image of an expired card and by coupon rows that are used or expired.
     */
    private ColorFilter grayFilter = new ColorMatrixColorFilter(grayMatrix);
    /**
     * Set from the share_color remote config flag in onCreateView. Every click and show analytics
     * event in this class sends it as the location parameter.
     */
    private boolean shareColorEnabled=false;
    @Override
    public void reloadCursor() {
        Cursor c = loadCursor();
        if (c != null && adapter != null) {
            adapter.changeCursor(c);
            setCursor(c);
            AppUtils.sendBroadcast(activity, "com.synera.cards.client.DATA_UPDATED");
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void requestUpdate() {
        Log.d("mymy update task",ref+";");
        // When the network state is -1, the method returns without doing anything, and any refresh
        // indicator is left as it was.
        if(AppUtils.getNetworkState(getActivity())!=-1) {
            // A ref of -1 skips the direct task and asks the system sync adapter instead.
            // It uses the first account of the app's type; with no such account nothing is synced.
            if (ref != -1) {
                setRefreshing(true);
                // The refresh indicator is turned on before the base update runs and the task
                // starts.
                super.requestUpdate();
                Log.d("mymy update task", String.valueOf(ref));
                Bundle data = new Bundle();
                data.putString("card_id", cardId);
                // The task is asked for the range 0 to ref for this card.
                data.putLong("from", 0);
                data.putLong("to", ref);
                data.putInt("apps", 0);
                Log.d("mymy checktask","update feed task0");
                // Results come back through taskCallback, which the base fragment supplies and
                // which is shared with the like task.
                startTask(data, new FeedLoadTask(activity, taskCallback));
            } else {
                // The indicator is cleared at once, because nothing in this class follows the
                // progress of a sync it requests.
                this.setRefreshing(false);
                if (AppUtils.isSyncEnabled(getContext())) {
                    Account accounts[] = AccountManager.get(activity).getAccountsByType(activity.getResources().getString(R.string.account_type));
                    if (accounts.length > 0) {
                        Bundle bundle = new Bundle();
                        // The expedited and manual flags ask the sync manager to run the sync now
                        // instead of waiting for its normal schedule and auto-sync settings.
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
                        bundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);

                        ContentResolver.requestSync(accounts[0], activity.getResources().getString(R.string.account_authority), bundle);
                    }
                }
            }
        }
    }

    /**
     * Returns the cursor the adapter lists and also points the binder at a matching detail cursor.
     * Rows with status D are skipped. The card id goes to LIKE with no wildcards, so it matches
     * the id as written, except for any % or _ characters inside it.
     */
    public Cursor loadCursor() {
        // Only OL cards have like, comment, share and coupon details. For OL cards, position 3 of
        // the returned list is also row 3 of feedCursor, because both queries sort by pin.
        if(cardId.startsWith("OL")) {
            Cursor c = activity.getContentResolver().query(CardProvider.feedsUri,
                    new String[]{"feed_id", "detail", "created", "image_url", "type"},
                    "card_id like ? and status <> 'D'",
                    new String[]{cardId},
                    "pin asc");
            feedCursor = activity.getContentResolver().query(CardProvider.feedsUri,
                    new String[]{"detail", "image_url", "feed_id", "liked", "commented", "like_count", "comment_count", "link", "mliked", "status", "expired", "card_id", "source_id"},
                    "card_id like ? and status <> 'D'",
                    new String[]{cardId},
                    "pin asc");
            // Reusing the binder keeps its three listener objects and only moves them to the new
            // cursor.
            if (feedBinder != null) {
                feedBinder.setCursor(feedCursor);
            } else
                feedBinder = new FeedItemBinder(feedCursor);

            return c;
        } else {
            // Comment feeds are sorted newest first and have no detail cursor.
            Cursor c = activity.getContentResolver().query(CardProvider.commentFeedsUri,
                    new String[]{"feed_id", "detail", "created", "image_url", "type"},
                    "card_id like ? and status <> 'D'",
                    new String[]{cardId},
                    "created desc");

            // With a null binder cursor, bindView skips the title and post binding, and the item
            // clicks that read the binder cursor do nothing.
            if (feedBinder != null)
                feedBinder.setCursor(null);
            else
                feedBinder = new FeedItemBinder(null);

            return c;
        }


    }

    /**
     * Adds this fragment as touch listener, adds the cover as header, then attaches the adapter.
     * onCreateView calls it once, after the adapter's types, layouts and callbacks are set.
     */
    protected void setupRecycler() {
        if(coverView!=null) {
            recyclerView.addOnItemTouchListener(this);
            recyclerView.addHeaderView(coverView);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * The base empty-feed hook is overridden with no action, so this class shows nothing special
     * for an empty feed.
     */
    @Override
    protected void onFeedEmpty() {
    }

    /**
     * Called at the end of binding each post row, with the cursor already on that row. It is empty
     * here so a subclass can add to the row.
     */
    protected void onBindItemExtra(int position, Cursor cursor, View view) {

    }

    /**
     * Unlike reloadCursor, this sends no broadcast and does not call setCursor. A null cursor from
     * loadCursor is passed on to swapCursor as it is.
     */
    public void refreshCursor() {
        if (adapter != null) adapter.swapCursor(loadCursor());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 102 is the shop_buy WebActivity. When it returns result code 2, CheckoutActivity
        // opens for this card under request 3478. Every result, 102 included, is still passed to
        // the base class.
        if(requestCode==102&&resultCode==2){
            Intent i = new Intent(getContext(), CheckoutActivity.class);
            i.putExtra("cardid",cardId);
            i.putExtra("cardname",card.getCardName());
            startActivityForResult(i, 3478);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The task name is set before any view or refresh can start a task.
        setTaskName("TASK_FEED");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read on every view creation, so a newly activated config value takes effect the next
        // time the view is built.
        if(FirebaseRemoteConfig.getInstance().getBoolean("share_color")){
            shareColorEnabled=true;
            Log.d("myremote","true");
        }else {
            shareColorEnabled=false;
            Log.d("myremote","false");
        }
        MApplication.analytics.setUserProperty("share_color",String.valueOf(shareColorEnabled));
        Cursor c = loadCursor();
        setCursor(c);
        View v=super.onCreateView(inflater, container, savedInstanceState);

        // Row icon for the adapter: the card's own icon, plus the active comment drawable.
        adapter.setIcon(card.getCardIcon(), R.drawable.app_comment_active);

        // Setup cover photo

        coverView = inflater.inflate(R.layout.cover_image, null);


        // now is in seconds, so expire_date is compared as seconds.
        long now = (System.currentTimeMillis()/1000);
        long expire_date = 0;
        if(cardId.startsWith("OL")) {
            // If the card has no row, expire_date stays 0, which counts below as never expiring.
            Cursor expiryCursor=getActivity().getContentResolver().query(CardProvider.cardsUri, new String[]{"expire_date"},
                    "card_id LIKE ?", new String[]{cardId}, "card_id asc limit 1");
            if(expiryCursor.moveToNext()){
                expire_date=expiryCursor.getLong(0);
            }
        }
        // For example, expire_date 1000 with now 2000 makes the card expired, and an expire_date
        // of 0 never does. Cards without the OL prefix are never treated as expired here.
        boolean expired=cardId.startsWith("OL")&&(expire_date>0&&expire_date<now);
        // An expired card's cover gets no click listener and is drawn gray instead.
        if (!expired)
            recyclerView.setOnHeaderClickListener(new CoverImageClickListener());
        else
            ((ResizableImageView) coverView.findViewById(R.id.card_cover)).setColorFilter(grayFilter);


        // These three arrays line up by index. For example, "coupon" uses item_coupons with flag
        // false, and "post" uses item_message with flag true. Adding a type means adding an entry
        // at the same index in all three.
        adapter.setTypes(new String[]{"coupon", "post", "message", "comment", "credits", "point", "shop", "shop_buy"});
        adapter.setTypeFlags(new Boolean[]{false, true, true, false, false, false, false, false});
        adapter.setLayouts(new Integer[]{
                R.layout.item_coupons, R.layout.item_message, R.layout.item_feeds,
                R.layout.item_feeds_comment, R.layout.item_feeds, R.layout.item_feeds,
                R.layout.item_feeds, R.layout.item_feeds});

        // The binder does the binding for every row and handles retry and load-more calls from the
        // adapter.
        adapter.setCallbacks(feedBinder);

        setupRecycler();
        Context context=getContext();
        SpacingItemDecoration itemDecoration = new SpacingItemDecoration(context,1,10,true);
        recyclerView.addItemDecoration(itemDecoration);

        // Routes each click by the row's type. The coupon, point, shop_buy and credits rows open
        // WebActivity with view numbers 2, 4, 3 and 6. If a WebActivity is already alive, it is
        // also told to load that view directly before the intent is started.
        recyclerView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long rowId) {
                String type = adapter.getItemType(position);
                if(type.contentEquals("coupon")) {

                    // The adapter's item id is used only when feedCursor is null or empty.
                    // Otherwise the source_id at the same position replaces it.
                    String couponId = (String) adapter.getItem(position);
					if(feedCursor!=null&&feedCursor.getCount()>0) {
						feedCursor.moveToPosition(position);
						couponId = feedCursor.getString(feedCursor.getColumnIndex("source_id"));
					}
                    Intent intent = new Intent(getContext(), WebActivity.class);
                    intent.putExtra("extra.view", 2);
                    intent.putExtra("extra.detail_id", couponId);
                    intent.putExtra("extra.id", cardId);

                    WebActivity activity = WebActivity.instance;
                    if(activity!=null)
                        activity.loadView(cardId,couponId, 2);

                    startActivity(intent);
                } else if(type.contentEquals("point")) {
                    Cursor cursor = feedBinder.getCursor();
					if(cursor!=null) {
						cursor.moveToPosition(position);

						Intent intent = new Intent(getContext(), WebActivity.class);
						String card_id = cursor.getString(cursor.getColumnIndex("card_id"));
						// replace removes every OL in the string, not only a leading one. For
						// example, OL42 becomes 42.
						card_id = card_id.replace("OL", "");

						intent.putExtra("extra.view", 4);
						intent.putExtra("extra.id", card_id);

						WebActivity activity = WebActivity.instance;
						if (activity != null)
							activity.loadView(card_id, null, 4);

						startActivity(intent);
					}
                } else if(type.contentEquals("shop_buy")) {
                    Cursor cursor = feedBinder.getCursor();
                    if(cursor!=null) {
                        cursor.moveToPosition(position);
                        String detail_id = cursor.getString(cursor.getColumnIndex("source_id"));
                        String id = cursor.getString(cursor.getColumnIndex("card_id"));
                        // The id sent is taken from the fragment's own cardId with OL removed.
                        id = cardId.replace("OL", "");
                        Intent intent = new Intent(getContext(), WebActivity.class);
                        intent.putExtra("extra.view", 3);
                        intent.putExtra("extra.detail_id", detail_id);
                        intent.putExtra("extra.id", id);

                        WebActivity activity = WebActivity.instance;
                        if (activity != null)
                            activity.loadView(id, detail_id, 3);

                        // Started for a result so that onActivityResult can go on to checkout when
                        // the result is 102 with code 2.
                        startActivityForResult(intent, 102);

                    }
                } else if(type.contentEquals("credits")) {
                    Cursor cursor = feedBinder.getCursor();
					if(cursor!=null) {
						cursor.moveToPosition(position);
						String detail_id = cursor.getString(cursor.getColumnIndex("source_id"));
						String id = cursor.getString(cursor.getColumnIndex("card_id"));

						Intent intent = new Intent(getContext(), WebActivity.class);
						intent.putExtra("extra.view", 6);
						intent.putExtra("extra.detail_id", detail_id);
						intent.putExtra("extra.id", id);

						WebActivity activity = WebActivity.instance;
						if (activity != null)
							activity.loadView(cardId, detail_id, 6);

						startActivity(intent);
					}
                } else if(type.contentEquals("post")) {
                    Cursor cursor = feedBinder.getCursor();
					if(cursor!=null) {
						cursor.moveToPosition(position);
						String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
						String card_id = cursor.getString(cursor.getColumnIndex("card_id"));
						// Posts open the comment screen, keyed by the feed id and the row's own
						// card id.
						Intent intent = new Intent(activity, TestCommentActivity.class);
						Bundle data = new Bundle();
						data.putString("pid", feed_id);
						data.putString("cardname", card.getCardName());
						data.putString("cardid", card_id);

						intent.putExtras(data);
						startActivity(intent);
					}
                } else {
                    // Other types look up the link by the adapter's item id. An http link opens in
                    // any viewer through ACTION_VIEW. Any other link gets BASE_URL added in front
                    // and opens in the full image screen. A null or empty link does nothing.
                    String feed_id = (String) adapter.getItem(position);
                    Cursor c = activity.getContentResolver().query(CardProvider.feedsUri, new String[]{"link"}, "feed_id like ?", new String[]{feed_id}, "created desc");
                    if (c != null && c.getCount() > 0) {
                        c.moveToFirst();
                        String url = c.getString(0);
                        if (url != null && !url.isEmpty()) {
                            if (url.startsWith("http")) {
                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(intent);
                            } else {
                                url = Urls.BASE_URL + url;
                                if (url != null) {
                                    Intent intent = new Intent(activity, ImageFullViewActivity.class);
                                    Bundle b = new Bundle();
                                    b.putString("cardurl", url);
                                    intent.putExtras(b);

                                    startActivity(intent);
                                }
                            }
                        }
                    }
                }
            }
        });

        // Refreshes at once when the host is CardHomeActivity and reports 1 for showing feeds on
        // start. Any other host throws ClassCastException, which is ignored, so no refresh
        // happens.
        try {
            CardHomeActivity chActivity = (CardHomeActivity) activity;
            int showFeedsOnStart = chActivity.getShowFeedsOnStart();
            if (showFeedsOnStart == 1)
                onRefresh();
        }catch (ClassCastException ex){

        }

        return v;
    }

    @Override
    public void onRefresh() {
        // Setting 0 instead of -1 makes requestUpdate run FeedLoadTask directly rather than a system
        // sync.
        ref = 0;
        requestUpdate();
    }

    @Override
    public void onResume() {
        // Reloading here also moves the binder to a new detail cursor, because loadCursor does
        // that as a side effect. The base onResume runs afterwards.
        Cursor cursor = loadCursor();
        if (cursor != null && adapter != null)
            adapter.changeCursor(cursor);
        super.onResume();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void setMenuVisibility(boolean menuVisible) {
        super.setMenuVisibility(menuVisible);
        // Each time the fragment becomes menu-visible and the network state is not -1, onRefresh
        // starts a new FeedLoadTask.
        if (menuVisible && AppUtils.getNetworkState(getActivity()) != -1) {
            onRefresh();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
        return false;
    }

    @Override
    public void onTouchEvent(RecyclerView rv, MotionEvent e) {
        Log.d("mymy touch0",e.getRawX()+";"+e.getRawY());
        if(e.getAction()==MotionEvent.ACTION_UP){
            Log.d("mymy touch",e.getRawX()+";"+e.getRawY());
        }
    }

    @Override
    public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

    }

    /**
     * Holds a post row's views. It is stored on the row under the feed_like_button id key, so
     * later binds skip findViewById. Because Button extends TextView, the two count views are the
     * like and comment buttons themselves.
     */
    static class FeedViewHolder {
        LoadmoreTextView detailView;
        Button likeButton;
        Button commentButton;
        ImageButton shareButton;
        ImageView imageView;
        TextView likeCountView;
        TextView commentCountView;
    }

    /**
     * Tag set on each like button so the one shared LikeClickListener knows the row position and
     * which view gets the new count.
     */
    static class LikeTag {
        int position;
        TextView likeCountView;
    }

    /**
     * One instance serves every row. It reads the position from the Integer tag that bindView sets
     * on the comment button.
     */
    class CommentClickListener implements View.OnClickListener {
        private Cursor cursor;

        public CommentClickListener(Cursor cursor) {
            this.cursor = cursor;
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("location", String.valueOf(shareColorEnabled));
            MApplication.analytics.logEvent("CommentClick", bundle);
            Integer position = (Integer) v.getTag();
            if (cursor != null) {
                // The card name is looked up in the cards table on every click. If no row matches,
                // an empty name is sent.
                cursor.moveToPosition(position);
                String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
                Intent intent = new Intent(activity, TestCommentActivity.class);
                String card_id = cursor.getString(cursor.getColumnIndex("card_id"));
                Log.d("mymy name id",card_id);
                Bundle data = new Bundle();
                data.putString("pid", feed_id);
                String name="";
                Cursor nameCursor=getActivity().getContentResolver().query(CardProvider.cardsUri, new String[]{"name"},
                        "card_id LIKE ?", new String[]{card_id}, "card_id asc limit 1");
                if(nameCursor!=null&&nameCursor.getCount()>0){
                    nameCursor.moveToFirst();
                    name=nameCursor.getString(0);
                    nameCursor.close();
                }
                Log.d("mymy name",card_id+";"+name);
                data.putString("cardname",name);
                data.putBoolean("showkeyarg",true);
                data.putString("cardid",card_id);
                intent.putExtras(data);
                startActivity(intent);
            }
        }
    }

    /**
     * A count of zero or less clears the text. A positive count uses the like plural, so 1 gives
     * the singular form and 5 the plural with 5 filled in. This method only ever makes the view
     * visible, never hides it.
     */
    static void setLikeCount(FeedFragment fragment, TextView likeCountView, int count) {
		Log.d("mymy setlike",count+";");
        if (count <= 0)
            likeCountView.setText("");
        else {
            likeCountView.setText(fragment.getResources().getQuantityString(R.plurals.like, count, count));
            likeCountView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same rule as setLikeCount, but the view's visibility is left as it is.
     */
    static void setCommentCount(FeedFragment fragment, TextView commentCountView, int count) {
        Log.d("mymy setlike",count+";");
        if (count <= 0)
            commentCountView.setText("");
        else
            commentCountView.setText(fragment.getResources().getQuantityString(R.plurals.comment, count, count));
    }

    /**
     * Opens the system share sheet with the post text as subject and a post URL as text, and
     * reports the share on a separate thread.
     */
    class ShareClickListener implements View.OnClickListener, Runnable {
        private Cursor cursor;
        private Activity activity;

        public ShareClickListener(Cursor cursor, Activity activity) {
            super();
            this.cursor = cursor;
            this.activity = activity;
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("location", String.valueOf(shareColorEnabled));
            MApplication.analytics.logEvent("ShareClick", bundle);
            Integer position = (Integer) v.getTag();
            cursor.moveToPosition(position);
            String detail = cursor.getString(cursor.getColumnIndex("detail"));
            String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));

            // For example, feed_id 17 gives BASE_URL followed by onlinecard/post/17.
            String url = Urls.BASE_URL + "onlinecard/post/" + feed_id;

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, detail);
            sendIntent.putExtra(Intent.EXTRA_TEXT, url);

            // The thread reads feed_id again from the shared cursor, at the row this method moved
            // it to.
            new Thread(this).start();
            startActivity(sendIntent);
        }

        @Override
        public void run() {
            String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
            new SessionStore(activity, Urls.CLIENT_JSON_URL).sendAction(feed_id, "share");
        }

    }

    /**
     * The button's state comes from liked, the stored like flag, and mliked, a local override. An
     * mliked of 2 shows the post as liked. An mliked of 0 uses liked. Any other mliked value shows
     * it as not liked. Each click flips what is shown.
     */
    class LikeClickListener implements View.OnClickListener {
        private Cursor cursor;

        public LikeClickListener(Cursor cursor) {
            this.cursor = cursor;
        }

        public void setCursor(Cursor cursor) {
            this.cursor = cursor;
        }

        @Override
        public void onClick(View v) {
            Bundle bundle = new Bundle();
            bundle.putString("location", String.valueOf(shareColorEnabled));
            MApplication.analytics.logEvent("LikeClick", bundle);
            LikeTag likeTag = (LikeTag) v.getTag();
            int position = likeTag.position;
            Button button = (Button) v;
            TextView likeCountView = likeTag.likeCountView;
            if (cursor != null) {
                cursor.moveToPosition(position);
                int liked=cursor.getInt(cursor.getColumnIndex("liked"));
                boolean localLiked=cursor.getInt(cursor.getColumnIndex("liked"))==1;
                int mliked=cursor.getInt(cursor.getColumnIndex("mliked"));
                boolean shownLiked=(mliked==0&&localLiked)||mliked==2;
                // The count is read as one more than stored, so the unlike branch subtracts 2. For
                // example, a stored 5 becomes 6 on like and 4 on unlike.
                int likeCount = cursor.getInt(cursor.getColumnIndex("like_count")) + 1;
                String feed_id = cursor.getString(cursor.getColumnIndex("feed_id"));
                ContentValues cVal = new ContentValues();
                Log.d("mymy isLiked",mliked+","+shownLiked+";"+liked+";"+likeCount);
                if (shownLiked) {
                    cVal.put("like_count", likeCount - 2);
                    // Writing liked back as mliked shows the post as not liked either way. liked 1
                    // gives mliked 1, and liked 0 gives mliked 0, which then uses liked 0.
                    cVal.put("mliked",liked);
                    setLikeCount(FeedFragment.this, likeCountView, likeCount - 2);
                    button.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                    button.setSelected(false);
                } else {
                    cVal.put("like_count", likeCount);
                    // (liked + 2) % 3 gives 2 when liked is 0 and 0 when liked is 1. Either way,
                    // the next bind shows the post as liked.
                    cVal.put("mliked", (liked + 2)%3);
                    setLikeCount(FeedFragment.this, likeCountView, likeCount);
                    button.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                    button.setSelected(true);
                }
                // The provider is written before the sync task starts and before the reload, so
                // the reloaded cursor already shows the new state.
                activity.getContentResolver().update(CardProvider.feedsUri, cVal, "feed_id like ? ", new String[]{feed_id});
                runLike(feed_id, !shownLiked);
                // loadCursor also moves the binder and this listener to the new detail cursor.
                adapter.swapCursor(loadCursor());
            }
        }

    }

    /**
     * Each like click starts its own LikeSyncTask, carrying the card, the feed and the new liked
     * state.
     */
    private void runLike(String feedId, boolean like) {
        Bundle data = new Bundle();
        data.putString("card_id", cardId);
        data.putString("feed_id", feedId);

        data.putBoolean("like", like);
        Log.d("mymy checktask","update feed task");
        startTask(data, new LikeSyncTask(activity, taskCallback));
    }

    /**
     * OL cards open the online card image screen and other cards open the photo screen, both keyed
     * by cardid. It is only attached when the card is not expired.
     */
    class CoverImageClickListener implements View.OnClickListener {

        @Override
        public void onClick(View view) {
            if(cardId.startsWith("OL")){
                Intent intent=new Intent(activity, OnlineCardImageActivity.class);
                Bundle b = new Bundle();
                b.putString("cardid", cardId);
                intent.putExtras(b);
                startActivity(intent);
            }else {
                Intent intent = new Intent(activity, PhotoFullActivity.class);
                Bundle b = new Bundle();
                b.putString("cardid", cardId);
                intent.putExtras(b);
                startActivity(intent);
            }
        }
    }

    /**
     * Adapter callbacks that bind each row by its type. For OL cards it reads the detail cursor at
     * the same position as the adapter row.
     */
    class FeedItemBinder implements FeedCursorAdapter.CardListCallbacks {
        private Cursor cursor;

        /**
         * Set once when the binder is built. Since the binder is reused across loads, coupon
         * expiry is checked against that moment and not the time of each bind.
         */
        private final long loadTime = System.currentTimeMillis() / 1000;

        /**
         * Each listener has one instance for all rows, and setCursor keeps it on the binder's
         * cursor.
         */
        private ShareClickListener shareListener;
        private LikeClickListener likeListener;
        private CommentClickListener commentListener;

        /**
         * Colors by selected state: main_color when selected, gray otherwise.
         */
        private final ColorStateList colorList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_selected},
                        new int[]{-android.R.attr.state_selected}
                },
                new int[]{
                        ResourcesCompat.getColor(getResources(), R.color.main_color, null),
                        Color.parseColor("#929292")
                }
        );

        public FeedItemBinder(Cursor cursor) {
            super();
            this.cursor = cursor;
            likeListener = new LikeClickListener(cursor);
            commentListener = new CommentClickListener(cursor);
            shareListener = new ShareClickListener(cursor, activity);
        }

        public Cursor getCursor() {
            return this.cursor;
        }

        /**
         * The listeners are moved together with the binder, so a click reads the same cursor the
         * row was bound from.
         */
        public void setCursor(Cursor c) {
            this.cursor = c;
            likeListener.setCursor(c);
            commentListener.setCursor(c);
            shareListener.setCursor(c);
        }

        @Override
        public void onRetry() {
            // Retrying runs the same update as a refresh, using the current ref value.
            requestUpdate();
        }

        @Override
        public void onLoadRequested() {
            FeedFragment.this.onLoadRequested();
        }

        @Override
        public View bindView(int position, String type, View convertView) {
            Log.d("mymy drawCallback:",position+";"+type);
			if(cursor!=null&&cursor.getCount()>0) {
				cursor.moveToPosition(position);
				String card_id = cursor.getString(cursor.getColumnIndex("card_id"));
				Cursor c=getContext().getContentResolver().query(CardProvider.cardsUri,new String[]{"name"}, "card_id like ?",new String[]{card_id},null);
				String name="";
				if(c!=null&&c.getCount()>0){
				    c.moveToFirst();
				    name=c.getString(0);
                }
				if(c!=null) c.close();
				((TextView)convertView.findViewById(R.id.item_feed_title)).setText(name);
			}
            if (type.contentEquals("post")) {

                if (cursor != null && cursor.getCount() > 0) {

                    cursor.moveToPosition(position);

                    Button likeButton,
                            commentButton;
                    ImageButton shareButton;
                    ImageView imageView;
                    LoadmoreTextView detailView;
                    TextView likeCountView;
                    TextView commentCountView;

                    // The holder is stored under an id key, so it sits beside any plain tag the
                    // adapter or other code puts on the view.
                    FeedViewHolder viewHolder = (FeedViewHolder) convertView.getTag(R.id.feed_like_button);
                    Bundle params=new Bundle();
                    params.putString("location", String.valueOf(shareColorEnabled));
                    MApplication.analytics.logEvent("all_show", params);
                    if (viewHolder != null) {
                        likeButton = viewHolder.likeButton;
                        commentButton = viewHolder.commentButton;
                        shareButton = viewHolder.shareButton;
                        imageView = viewHolder.imageView;
                        likeCountView = viewHolder.likeCountView;
                        commentCountView = viewHolder.commentCountView;
                        detailView = viewHolder.detailView;
                        // Only a reused holder hides the load-more control. A newly built holder
                        // leaves it as the layout inflated it.
                        viewHolder.detailView.setLoadmoreVisibility(View.INVISIBLE);
                    } else {
                        likeButton = convertView.findViewById(R.id.feed_like_button);
                        commentButton = convertView.findViewById(R.id.feed_comment_button);
                        shareButton = convertView.findViewById(R.id.feed_share_button);
                        // The share icon is set only the first time a view is bound, since
                        // recycled views keep it.
                        shareButton.setImageDrawable(AppUtils.getDrawable(getResources(),R.drawable.ic_share_gbutton));
                        imageView = convertView.findViewById(R.id.item_feed_image);
                        likeCountView = convertView.findViewById(R.id.feed_like_button);
                        commentCountView = convertView.findViewById(R.id.feed_comment_button);
                        detailView = convertView.findViewById(R.id.item_feed_detail);

                        viewHolder = new FeedViewHolder();
                        viewHolder.detailView = detailView;
                        viewHolder.commentButton = commentButton;
                        viewHolder.likeButton = likeButton;
                        viewHolder.shareButton = shareButton;
                        viewHolder.imageView = imageView;
                        viewHolder.likeCountView = likeCountView;
                        viewHolder.commentCountView = commentCountView;

                        convertView.setTag(R.id.feed_like_button, viewHolder);
                    }

                    int liked=cursor.getInt(cursor.getColumnIndex("liked"));
                    boolean isLiked=cursor.getInt(cursor.getColumnIndex("liked"))==1;
                    int mliked=cursor.getInt(cursor.getColumnIndex("mliked"));
                    Log.d("mymy liked0",position+":"+liked+";"+mliked+";"+isLiked);
                    // Same display rule as LikeClickListener, so a row bound after a click shows
                    // what the click set.
                    boolean shownLiked=(mliked==0&&isLiked)||mliked==2;
                    if (shownLiked) {
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_cbutton), null, null, null);
                        likeButton.setSelected(true);
                    } else {
                        likeButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_like_gbutton), null, null, null);
                        likeButton.setSelected(false);
                    }

                    String image_url = cursor.getString(cursor.getColumnIndex("image_url"));
                    String link = cursor.getString(cursor.getColumnIndex("link"));
                    Log.d("mymy Imageurl",String.valueOf(image_url));
                    // An image_url longer than one character counts as present. The click target
                    // is the row's link, not the image URL.
                    if (imageView != null && image_url != null && image_url.length() > 1) {
                        Log.d("mymy Imageurl ok",image_url);
                        // A post without a link has nothing to open from its image.
                        imageView.setOnClickListener(link == null ? null : new FeedImageClickListener(link, getActivity()));
                    }
                    // has_commentpost is read per row from that row's own card, so rows from
                    // different cards can differ.
                    String rowCardId=cursor.getString(cursor.getColumnIndex("card_id"));
                    Cursor commentCursor=getActivity().getContentResolver().query(CardProvider.cardsUri, new String[]{"has_commentpost"},
                            "card_id LIKE ?", new String[]{rowCardId}, "card_id asc limit 1");
                    boolean hascomment=false;
                    if(commentCursor!=null&&commentCursor.getCount()>0){
                        commentCursor.moveToFirst();
                        hascomment=commentCursor.getInt(0)==1;
                        commentCursor.close();
                    }

                    Log.d("mymy name",rowCardId+";"+hascomment);
                    // Cards without comment posts hide the comment button and clear its count.
                    if(hascomment){
                        commentButton.setVisibility(View.VISIBLE);
                        boolean localCommented = cursor.getInt(cursor.getColumnIndex("commented")) == 1;
                        if (localCommented) {
                            commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_cbutton), null, null, null);
                            commentButton.setSelected(true);
                        } else {
                            commentButton.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getDrawable(getResources(), R.drawable.ic_comment_gbutton), null, null, null);
                            commentButton.setSelected(false);
                        }

                        // The position tag is read by CommentClickListener to move the shared
                        // cursor.
                        commentButton.setTag(position);
                        commentButton.setOnClickListener(commentListener);

                        setCommentCount(FeedFragment.this, commentCountView, cursor.getInt(cursor.getColumnIndex("comment_count")));
                    }else{
                        commentButton.setVisibility(View.GONE);
                        setCommentCount(FeedFragment.this, commentCountView, 0);
                    }


                    setLikeCount(FeedFragment.this, likeCountView, cursor.getInt(cursor.getColumnIndex("like_count")));

                    // A new LikeTag is made on every bind, so a recycled view always carries its
                    // current position.
                    LikeTag likeTag = new LikeTag();
                    likeTag.likeCountView = likeCountView;
                    likeTag.position = position;

                    likeButton.setTag(likeTag);
                    likeButton.setOnClickListener(likeListener);

                    shareButton.setOnClickListener(shareListener);
                    // The share button's Integer position tag is read by ShareClickListener.
                    shareButton.setTag(position);

                    onBindItemExtra(position, cursor, convertView);
                }


            } else if (type.contentEquals("point")){
                // Point and credit rows only get their highlight icon. Their text and click
                // handling come from the adapter and the item click listener.
                ImageView icon = convertView.findViewById(R.id.item_feed_icon);
                icon.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_point_hilight));
            } else if (type.contentEquals("credits")){
                ImageView icon = convertView.findViewById(R.id.item_feed_icon);
                icon.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_credit_hilight));
            } else if(type.contentEquals("coupon")){

                ImageView icon = convertView.findViewById(R.id.item_feed_icon);
                ImageView image = convertView.findViewById(R.id.item_feed_image);

                if (cursor != null && cursor.getCount() > 0) {
                    cursor.moveToPosition(position);
                    String status = cursor.getString(cursor.getColumnIndex("status"));

                    icon.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_coupon_hilight));

                    // Status U is always gray. Other statuses are gray only when expired is
                    // positive and earlier than loadTime. For example, expired 100 with loadTime
                    // 200 is gray, and expired 0 never is.
                    if (!status.contentEquals("U")) {
                        long expired = cursor.getLong(cursor.getColumnIndex("expired"));
                        boolean isExpired = (expired > 0 && expired < loadTime);

                        if (!isExpired) {
                            // A transparent SRC_ATOP tint leaves the image as drawn. This also
                            // clears gray left on a recycled view.
                            image.setColorFilter(Color.TRANSPARENT);
                        } else {
                            image.setColorFilter(grayFilter);
                        }
                    } else {
                        image.setColorFilter(grayFilter);
                    }
                }
            } else if (type.contentEquals("shop") || type.contentEquals("shop_buy")) {

                ImageView icon = convertView.findViewById(R.id.item_feed_icon);
                Drawable wrapDrawable = ResourcesCompat.getDrawable(icon.getResources(), R.drawable.ic_order_color, null);
                // The order icon is tinted with the accent color before it is shown.
                DrawableCompat.setTint(wrapDrawable, icon.getResources().getColor(R.color.accent));
                icon.setImageDrawable(wrapDrawable);

            } else {
                // Rows of other types clear any gray a recycled image view may still carry.
                ImageView image = convertView.findViewById(R.id.item_feed_image);
                if (image != null)
                    image.setColorFilter(Color.TRANSPARENT);
            }
			Log.d("mymy type",position+";"+type);
            return convertView;
        }

        /**
         * Splits the link when it is built. An http link is kept and opened through ACTION_VIEW.
         * Any other link becomes BASE_URL plus the link, shown in the full image screen, and an
         * empty link field marks that case.
         */
        class FeedImageClickListener implements View.OnClickListener {
            private String link;
            private String photoUrl;
            private Context context;

            public FeedImageClickListener(String link, Context context) {
                if(link.startsWith("http"))
                    this.link=link;
                else {
                    this.link="";
                    photoUrl = Urls.BASE_URL + link;
                }
                this.context = context;
            }

            @Override
            public void onClick(View v) {
                if(link.isEmpty()) {
                    Intent intent = new Intent(context, ImageFullViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("cardurl", photoUrl);
                    intent.putExtras(bundle);
                    startActivity(intent);

                    // Casts the context to Activity for the slide transition. bindView passes
                    // getActivity() as the context.
                    Activity activity = (Activity) context;
                    activity.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
                }else{
                    Intent intent =new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                    startActivity(intent);
                }
            }

        }

    }
}
