/*
 * Lists one card's coupons from the local content provider and fetches fresh pages from the
 * server. queryCoupons reads this card's rows into the shared cursor field, picking the valid or
 * the all URI from showValidOnly, and the adapter is given that cursor. bindView then reads the
 * same field by position to set each row's badges. requestUpdate starts a CouponLoadTask for a
 * range ending at ref with the filter flag, and the filter popup, pull-to-refresh and
 * reloadFromStart all reset ref to 0 before fetching. When the filter changes, reloadCursor runs
 * first so the adapter and the field hold the same new cursor.
 */
package app.cards.screens;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.PopupMenu;

import app.api.AppUtils;
import app.cards.adapters.FeedCursorAdapter;
import app.task.CouponLoadTask;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.util.Calendar;

/**
 * A fragment that displays coupons
 *
 */
public class CouponListFragment extends BaseCardFragment implements
        FeedCursorAdapter.CardListCallbacks,
        View.OnClickListener {

    /**
     * Set in onCreateView and used by the item click listener to apply the screen transition.
     */
    public Activity activity;
    /**
     * bindView reads rows from this field, not from the adapter, so it must be the cursor last
     * handed to the adapter; queryCoupons sets both.
     */
    private Cursor cursor; //  store cursor queried from db

    private TextView filterLabel;
    /**
     * Defaults to true, and onCreate overwrites it from ARG_VALID. It chooses couponFeedsValidUri
     * or couponFeedsInvalidUri, sends isvalid 1 or 2, and lets bindView show the live label only
     * in valid mode.
     */
    private boolean showValidOnly = true;

    public CouponListFragment() {
    }

    /**
     * The flag is stored under ARG_VALID and read back in onCreate, so a fragment recreated from
     * these arguments keeps the filter it was made with.
     */
    public static CouponListFragment newInstance(String cardId, boolean valid) {
        CouponListFragment fragment = new CouponListFragment();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        args.putBoolean("ARG_VALID", valid);
        fragment.setArguments(args);
        return fragment;
    }

    // fetch coupons from db and save in cursor. Load it into FeedCursorAdapter to display
    private Cursor queryCoupons() {
        // The two branches differ only in the provider URI. Both select this card's non-deleted
        // coupon rows, newest received first. Computed columns compare against SQLite's current
        // epoch seconds: is_new marks an active ('A') row created under 86400 s ago, and
        // is_expiring an active row whose expired time has not passed but lies within the next
        // 604800 s. Example: with expired 100000 s from now is_expiring is 0; with 3000 s left it
        // is 1.
        if (showValidOnly) {
            cursor = context
                    .getContentResolver()
                    .query(CardProvider.couponFeedsValidUri,
                            new String[]
                                    {
                                            "feed_id",
                                            "detail",
                                            "received",
                                            "image_url",
                                            "expired",
                                            "status",
                                            "limited",
                                            "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                                            "(strftime('%s','now') > expired) as is_expired",
                                            "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                                            "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired",
                                            "avaiable",
                                            "live_begin",
                                            "created",
                                            "duration",
                                            "duration_type"
                                    },
                            "card_id like ? and status <> 'D' and type like 'coupon'   ",
                            new String[]{this.cardId},
                            "received DESC");
        } else {
            // is_used_or_expired adds two 0/1 tests, so it is 1 when the status is not 'A', when
            // the expiry has passed, or both. A status other than 'A' that has not expired gives 1
            // + 0 > 0.
            cursor = context
                    .getContentResolver()
                    .query(CardProvider.couponFeedsInvalidUri,
                            new String[]
                                    {
                                            "feed_id",
                                            "detail",
                                            "received",
                                            "image_url",
                                            "expired",
                                            "status",
                                            "limited",
                                            "(strftime('%s','now') - created < 86400 AND status LIKE 'A' ) as is_new",
                                            "(strftime('%s','now') > expired) as is_expired",
                                            "(((strftime('%s','now') + 604800)  > expired) AND (status LIKE 'A') AND (strftime('%s','now') <= expired)) as is_expiring",
                                            "( (status <> 'A') + ((strftime('%s','now') > expired)) ) > 0 as is_used_or_expired",
                                            "avaiable",
                                            "live_begin",
                                            "created",
                                            "duration",
                                            "duration_type"
                                    },
                            "card_id like ? and status <> 'D' and type like 'coupon'   ",
                            new String[]{this.cardId},
                            "received DESC");
        }
        // The same cursor is both stored and returned, so callers hand the adapter the object that
        // bindView reads.
        return cursor;
    }

    @Override
    public void reloadCursor() {
        // changeCursor swaps in a fresh query, and notifyDataSetChanged then redraws the rows with
        // the new cursor's count and values.
        adapter.changeCursor(queryCoupons());
        adapter.notifyDataSetChanged();
    }

    // fetch coupons by ref
    @Override
    protected void requestUpdate() {
        super.requestUpdate();
        Log.d("mymy setRef to", ref + ";");

        // A ref of -1 skips the load and only stops the refresh indicator. Otherwise the task asks
        // for the range from 0 to ref, with isvalid 1 for valid coupons and 2 for all.
        if (ref != -1) {
            Bundle params = new Bundle();
            params.putString("card_id", this.cardId);
            params.putLong("from", 0);
            params.putLong("to", ref);
            params.putInt("isvalid", showValidOnly ? 1 : 2);

            startTask(params,
                    new CouponLoadTask(this.context, taskCallback));
        } else {
            setRefreshing(false);
        }
    }

    // reset coupon ref
    // will fetch start from ref of 0
    public void reloadFromStart() {
        // Takes the same steps as onRefresh: fetch from ref 0, then clear the adapter's
        // load-failed flag after the request has started.
        ref = 0;
        requestUpdate();
        adapter.setLoadFailed(false);
    }

    @Override
    public void onLoadRequested() {
        // Called by the adapter through CardListCallbacks; it fetches with the current ref.
        requestUpdate();
    }

    @Override
    public void onClick(View v) {
        PopupMenu popup = new PopupMenu(getActivity(), v);
        popup.getMenuInflater().inflate(R.menu.filter_coupons, popup.getMenu());
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Choosing the filter that is already active does nothing. A change first redraws
                // from the provider with the other URI, then onRefresh fetches that filter from
                // ref 0. Known items return true to consume the click; other ids return false.
                switch (item.getItemId()) {
                    case R.id.coupon_valid:
                        if (!showValidOnly) {
                            showValidOnly = true;
                            filterLabel.setText(getString(R.string.filter_coupon_valid));
                            reloadCursor();
                            onRefresh();
                        }
                        return true;
                    case R.id.coupon_all:
                        if (showValidOnly) {
                            showValidOnly = false;
                            filterLabel.setText(getString(R.string.filter_coupon_all));
                            reloadCursor();
                            onRefresh();
                        }
                        return true;
                }
                return false;
            }
        });
        popup.show();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // When arguments exist, a missing ARG_VALID reads as false (the Bundle.getBoolean
        // default), so all coupons show. With no arguments the field keeps true.
        Bundle args = getArguments();
        if (args != null) {
            showValidOnly = args.getBoolean("ARG_VALID");
        }

        setTaskName("TASK_COUPON");
    }

    // Called to create the content view for CouponListFragment
    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {

        // Layouts, the add button and the first cursor are set before super.onCreateView; adapter
        // and recyclerView are used only after that call.
        setContentLayout(R.layout.fragment_mcoupon);
        setItemLayout(R.layout.item_coupon);
        setShowAddButton(true); // set showing Add button

        setCursor(queryCoupons());

        View view = super.onCreateView(inflater, container, savedInstanceState);

        adapter.setIcon(card.getCardIcon(), R.drawable.app_comment_active);

        TextView tv = new TextView(getActivity());
        tv.setText("Loading");

        recyclerView.setLoadingView(tv);

        adapter.setCallbacks(this);
        // recyclerView forward from BaseCardFragment, binding with adapter
        recyclerView.setAdapter(adapter);

        activity = getActivity();

        AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(
                    AdapterView<?> parent,
                    View view,
                    int position,
                    long id) {
                // The adapter item is cast to String and passed as the feed id. CouponActivity
                // receives it with the card id, and the slide animation is applied after
                // startActivity.
                String feedid = (String) adapter.getItem(position);
                Intent intent = new Intent(context, CouponActivity.class);
                intent.putExtra("feedid", feedid);
                intent.putExtra("cardid", cardId);
                startActivity(intent);
                activity.overridePendingTransition(R.anim.right_to_left_re, R.anim.right_to_left);
            }
        };
        recyclerView.setOnItemClickListener(onItemClickListener);

        filterLabel = view.findViewById(R.id.tvFilter);
        // The label starts in step with showValidOnly; the popup changes it later.
        filterLabel.setText(showValidOnly ? R.string.filter_coupon_valid : R.string.filter_coupon_all);
        filterLabel.setCompoundDrawablesWithIntrinsicBounds(AppCompatResources.getDrawable(getContext(), R.drawable.ic_filter_results_button), null, null, null);

        view.findViewById(R.id.filter).setOnClickListener(this);

        // A network type of -1 skips the first fetch, so the list shows only the rows already
        // stored.
        if (AppUtils.getNetworkType(getActivity()) != -1) {
            requestUpdate();
        }

        return view;
    }

    @Override
    protected void onCleared() {

    }
    @Override
    public void onRefresh() {
        Log.d("mymy setRef onrefresh", "coupon");
        // Refetches from the first range. The filter popup calls this after switching.
        ref = 0;
        requestUpdate();
        adapter.setLoadFailed(false);
    }

    @Override
    public View bindView(int position, String type, View view) {

        TextView coupon_count = view.findViewById(R.id.coupon_count);
        TextView label = view.findViewById(R.id.live_label);
        ImageView expiredIcon = view.findViewById(R.id.item_feed_expired);
        ImageView usedIcon = view.findViewById(R.id.item_feed_used);
        ImageView img = view.findViewById(R.id.item_feed_image);

        int available = 0;
        int live_begin = 0,
                duration;
        long current,
                expiry = 0;
        String duration_type;

        // A null cursor leaves the row view unchanged.
        if (cursor != null) {
            cursor.moveToPosition(position);
            // Reads this row's values from the cursor field, so the column names must match the
            // projection in queryCoupons.
            available = cursor.getInt(cursor.getColumnIndex("avaiable")); //get value of avaiable

            live_begin = cursor.getInt(cursor.getColumnIndex("live_begin"));

            current = System.currentTimeMillis() / 1000;
            duration_type = cursor.getString(cursor.getColumnIndex("duration_type"));
            duration = cursor.getInt(cursor.getColumnIndex("duration"));
            // A duration_type of "S" (case-sensitive) means duration counts seconds from
            // live_begin. Any other value counts days: the end is 23:59:00 local time on the day
            // live_begin falls, plus duration - 1 days. Example: live_begin at 10:00 on day D with
            // duration 3 gives 23:59:00 on day D + 2.
            if (duration_type.contentEquals("S")) {
                expiry = (long) live_begin + duration;

            } else {
                Calendar expiryDate = Calendar.getInstance();
                // live_begin holds epoch seconds. Multiplying by 1000L makes the product a long,
                // so the millisecond value does not overflow int.
                expiryDate.setTimeInMillis(live_begin * 1000L);
                expiryDate.add(Calendar.DATE, duration - 1);
                expiryDate.set(Calendar.HOUR_OF_DAY, 23);
                expiryDate.set(Calendar.MINUTE, 59);
                expiryDate.set(Calendar.SECOND, 0);
                expiryDate.set(Calendar.MILLISECOND, 0);
                expiry = expiryDate.getTime().getTime() / 1000;
                Log.d("mymy", "yoyo");
            }

            // The live label shows only for a started coupon (live_begin > 0) inside the open
            // window live_begin < now < expiry, and only under the valid filter. That case also
            // hides both icons and clears the image tint.
            if (live_begin > 0 && (live_begin < current && current < expiry) && showValidOnly) {
                label.setVisibility(View.VISIBLE);
                expiredIcon.setVisibility(View.GONE);
                usedIcon.setVisibility(View.GONE);
                img.setColorFilter(Color.TRANSPARENT);
            } else {
                label.setVisibility(View.GONE);
            }

            // Under the valid filter, any coupon with live_begin set has its icons hidden and tint
            // cleared, even outside the live window.
            if (live_begin > 0 && showValidOnly) {
                expiredIcon.setVisibility(View.GONE);
                usedIcon.setVisibility(View.GONE);
                img.setColorFilter(Color.TRANSPARENT);
            }

            // The count badge is hidden for 0 or 1, shows the number for 2 to 9, and shows "9+"
            // from 10 up; for example, 12 shows 9+.
            if (available <= 1) {
                coupon_count.setVisibility(View.GONE);
            } else {
                coupon_count.setVisibility(View.VISIBLE);
                if (available < 10) {
                    coupon_count.setText(String.valueOf(available));
                } else {
                    coupon_count.setText(Html.fromHtml("9" + "+"));
                }
            }

        }
        return view;
    }
}
