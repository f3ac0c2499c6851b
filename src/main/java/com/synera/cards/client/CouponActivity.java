/*
 * Reads one coupon's row from the first of three provider tables that holds it, shows it, and lets
 * the user use it. When the row is missing, refresh starts two CouponLoadTasks, and onPostExecute
 * counts them down in pendingLoads, showing the coupon once both return. A use runs UseCouponTask.
 * Its result updates the stored row, broadcasts the change and opens a dialog with the code.
 * askUse carries a scan's request to use the coupon across that load. tasks keeps every started
 * task so onDestroy can detach them.
 */
package com.synera.cards.client;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.coral.R;

import java.util.ArrayList;
import java.util.List;

import app.api.AccountStore;
import app.api.AppUtils;
import app.api.Urls;
import app.cards.adapters.CouponAdapter;
import app.task.BundleApiTask;
import app.task.CouponLoadTask;

/**
 * One coupon of a card: its image, text, validity and uses, and the use of it. Opened from the
 * coupon list (extras "feedid", "cardid") or by a scanned coupon QR code (data
 * ldcd://...:UC:&lt;C + card number&gt;:&lt;feed id&gt;), which asks at once to use the coupon.
 * The coupon is read from the card's coupons on the device (feedscoupon_valid,
 * feedscoupon_invalid, feedscoupon); when it is not there, the card's coupons are loaded first.
 */
public class CouponActivity extends BaseAppActivity implements BundleApiTask.TaskCallback<Bundle> {

    /** One line of the coupon's uses: used ("U": code, usedDate), available ("A") or expired ("E"). */
    public static class CouponUsage {
        public String status;
        public String code;
        /**
         * The use time narrowed to int from the stored long; 0 on lines that are not a use.
         */
        public int usedDate;
        /**
         * startDate and endDate repeat the coupon's own start and expiry on every line; endDate 0
         * means no expiry.
         */
        public long startDate;
        public long endDate;

        CouponUsage(String status, String code, int usedDate, long startDate, long endDate) {
            this.status = status;
            this.code = code;
            this.usedDate = usedDate;
            this.startDate = startDate;
            this.endDate = endDate;
        }
    }

    /** Uses the coupon (input: card_id, feed_id); the result is the reply with task "usecoupon". */
    static class UseCouponTask extends BundleApiTask<Bundle> {
        UseCouponTask(Context context, TaskCallback callback) {
            super(context, callback);
        }

        @Override
        protected Bundle doInBackground(Bundle... params) {
            // Only card_id and feed_id are sent. The coupon's stored counts are changed afterwards
            // on the device, by showUseResult.
            Bundle result = api.useCoupon(params[0].getString("card_id"), params[0].getString("feed_id"));
            result.putString("task", "usecoupon");
            return result;
        }
    }

    /**
     * The tables are searched in this order and the first with a matching row wins, so a coupon
     * found in the valid table is never read from the others.
     */
    private static final Uri[] COUPON_URIS = {CardProvider.couponFeedsValidUri,
            CardProvider.couponFeedsInvalidUri, CardProvider.couponFeedsUri};

    String cardId;
    String feedId;
    /** Opened by a scanned code: the use is asked for once the coupon is shown. */
    private boolean askUse;
    /** The coupon's last use left none: closing the use dialog marks it used. */
    boolean markUsed;
    ImageView usedMarker;
    ImageView couponImage;
    Dialog couponDialog;
    private TextView detailView;
    private TextView dateView;
    private Button useButton;
    private ProgressBar progressBar;
    private CouponAdapter usageAdapter;
    private final List<CouponUsage> usages = new ArrayList<>();
    /**
     * Every task started here is added so onDestroy can clear its callback; finished tasks are not
     * removed.
     */
    private final List<BundleApiTask> tasks = new ArrayList<>();
    /**
     * Counts the coupon loads still running. The coupon is shown again only when it reaches 0.
     */
    private int pendingLoads;
    /** The table the coupon was found in, and its uses left and made. */
    private Uri couponUri;
    private int available;
    private int used;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coupon);
        Toolbar toolbar = (Toolbar) findViewById(R.id.mToolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.coupon_title);

        progressBar = (ProgressBar) findViewById(R.id.coupon_progress);
        couponImage = (ImageView) findViewById(R.id.coupon_image);
        usedMarker = (ImageView) findViewById(R.id.coupon_used_marker);
        detailView = (TextView) findViewById(R.id.coupon_detail);
        dateView = (TextView) findViewById(R.id.coupon_date);
        useButton = (Button) findViewById(R.id.coupon_use);
        useButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmUse();
            }
        });
        RecyclerView usageList = (RecyclerView) findViewById(R.id.coupon_usage_list);
        usageList.setLayoutManager(new LinearLayoutManager(this));
        usageAdapter = new CouponAdapter(this, usages);
        usageList.setAdapter(usageAdapter);

        Uri data = getIntent().getData();
        if (data != null) {
            // The scanned code in its long form, its fields split as CardHomeActivity checks them.
            String[] codeList = data.toString().replace("ybatqbpneq:", "").split(":");
            // The third field is C followed by the card number; dropping the first character and
            // adding OL gives the stored card id. Example: C00123 gives OL123, because parseInt
            // drops the leading zeros. A field without digits after its first character throws
            // here.
            cardId = "OL" + Integer.parseInt(codeList[2].substring(1));
            // Without a fourth field feedId stays null, so showCoupon finds nothing and the loads
            // end in the not-found message.
            feedId = codeList.length > 3 ? codeList[3] : null;
            askUse = true;
        } else {
            feedId = getIntent().getStringExtra("feedid");
            cardId = getIntent().getStringExtra("cardid");
        }

        // A stored coupon is shown at once and a scan asks to use it now. Otherwise refresh loads
        // the coupons and onPostExecute asks once they arrive.
        if (!showCoupon()) {
            refresh();
        } else if (askUse) {
            // askUse is cleared before asking, so the question comes once and not again after a
            // later reload.
            askUse = false;
            confirmUse();
        }
    }

    /** Shows the coupon as stored on the device; false when it is not there. */
    boolean showCoupon() {
        // Without both ids there is no row to match, so the caller loads or reports the coupon not
        // found.
        if (feedId == null || cardId == null) {
            return false;
        }
        Cursor cursor = null;
        for (Uri uri : COUPON_URIS) {
            // The column order fixes the cursor indexes read below, from 0 for detail to 10 for
            // created. avaiable is the column's name as stored.
            cursor = getContentResolver().query(uri, new String[]{"detail", "image_url", "expired", "status",
                            "avaiable", "used", "pass_code", "use_date", "begin_date", "received", "created"},
                    "feed_id like ? and card_id like ?", new String[]{feedId, cardId}, null);
            // A cursor with a row is kept open for reading below; every other cursor is closed
            // before the next table is tried.
            if (cursor != null && cursor.moveToFirst()) {
                couponUri = uri;
                break;
            }
            if (cursor != null) {
                cursor.close();
            }
            cursor = null;
        }
        // cursor is non-null only when the loop stopped on a row.
        if (cursor == null) {
            return false;
        }
        String detail = cursor.getString(0);
        String image = cursor.getString(1);
        long expired = cursor.getLong(2);
        String status = cursor.getString(3);
        available = cursor.getInt(4);
        used = cursor.getInt(5);
        String passCode = cursor.getString(6);
        long useDate = cursor.getLong(7);
        // The start date falls back from begin_date to received to created, taking the first above
        // 0. Example: begin_date 0 and received 500 give a start of 500.
        long start = cursor.getLong(8) > 0 ? cursor.getLong(8) : cursor.getLong(9) > 0 ? cursor.getLong(9) : cursor.getLong(10);
        cursor.close();

        // An expired of 0 means no expiry.
        boolean isExpired = expired > 0 && expired < System.currentTimeMillis() / 1000L;
        // A coupon counts as used when its status is U or no uses are left. Example: available 0
        // with status A is still used, so the marker shows and the button is disabled.
        boolean isUsed = "U".equals(status) || available <= 0;

        // detail is stored as HTML and rendered as such; a null detail shows empty.
        detailView.setText(detail != null ? Html.fromHtml(detail) : "");
        dateView.setText(AppUtils.formatDateRange(this, start, expired));
        // A relative image path is joined to BASE_URL. An image of length 0 or 1 counts as none
        // and shows the default icon.
        if (image != null && image.length() > 1) {
            Glide.with(this).load(image.startsWith("http") ? image : Urls.BASE_URL + image)
                    .placeholder(R.drawable.ic_cover_waiting).into(couponImage);
        } else {
            couponImage.setImageResource(R.drawable.ic_coupon);
        }
        // Saturation 0 turns the image grey for a used or expired coupon. The filter is cleared
        // otherwise, so a coupon shown again after a reload is not left grey.
        if (isUsed || isExpired) {
            ColorMatrix matrix = new ColorMatrix();
            matrix.setSaturation(0);
            couponImage.setColorFilter(new ColorMatrixColorFilter(matrix));
        } else {
            couponImage.clearColorFilter();
        }
        if (isUsed) {
            usedMarker.setImageDrawable(AppUtils.getDrawable(getResources(), R.drawable.ic_marker_used_coupon));
        } else {
            usedMarker.setImageDrawable(null);
        }
        // confirmUse reads this same enabled state, so this line also decides whether a scan can
        // use the coupon.
        useButton.setEnabled(!isUsed && !isExpired);

        // The uses list is rebuilt with at most two lines: one used line when a use date exists,
        // and one line standing for all remaining uses. Example: used once with two left and not
        // expired gives a U line with the pass code, then one A line.
        usages.clear();
        if (useDate > 0) {
            usages.add(new CouponUsage("U", passCode, (int) useDate, start, expired));
        }
        if (available > 0) {
            // A remaining use on an expired coupon is listed as E instead of A.
            usages.add(new CouponUsage(isExpired ? "E" : "A", null, 0, start, expired));
        }
        usageAdapter.notifyDataSetChanged();
        return true;
    }

    /** Loads the card's coupons again (valid, then used and expired) and shows the coupon. */
    public void refresh() {
        // Without a card id nothing can be loaded, so the not-found message is shown and no task
        // starts.
        if (cardId == null) {
            AppUtils.showMessage(getString(R.string.coupon_not_found), this);
            return;
        }
        progressBar.setVisibility(View.VISIBLE);
        // Set before both tasks start; each getcoupons result counts it down. Only the count is
        // checked, so the tasks may finish in either order.
        pendingLoads = 2;
        for (int valid = 1; valid <= 2; valid++) {
            Bundle params = new Bundle();
            params.putString("card_id", cardId);
            params.putLong("from", 0);
            params.putLong("to", 0);
            // One task per isvalid value, 1 then 2. Both send from and to as 0.
            params.putInt("isvalid", valid);
            CouponLoadTask task = new CouponLoadTask(this, this);
            tasks.add(task);
            task.execute(params);
        }
    }

    /** Asks whether to use the coupon; yes uses it. A coupon that can't be used is said so. */
    void confirmUse() {
        // The button's state stands for whether the coupon is usable now. When it is disabled
        // (used, expired or a use already running), the not-found message is shown.
        if (!useButton.isEnabled()) {
            AppUtils.showMessage(getString(R.string.coupon_not_found), this);
            return;
        }
        // Touching outside does not close the dialog, so only yes or no does; no just closes it.
        new AlertDialog.Builder(this).setMessage(R.string.coupon_use_confirm).setCancelable(false)
                .setPositiveButton(getString(android.R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        useCoupon();
                    }
                })
                .setNegativeButton(getString(android.R.string.no), null).show();
    }

    private void useCoupon() {
        progressBar.setVisibility(View.VISIBLE);
        // Disabled until the result arrives; showUseResult re-enables it only on failure.
        useButton.setEnabled(false);
        Bundle params = new Bundle();
        params.putString("card_id", cardId);
        params.putString("feed_id", feedId);
        UseCouponTask task = new UseCouponTask(this, this);
        tasks.add(task);
        task.execute(params);
    }

    /**
     * The use's result: a used coupon is stored as such (one use less, its code and date) and the
     * coupon lists are told; the dialog shows the code. Closing it marks the coupon used when none
     * is left, and loads the coupons again.
     */
    void showUseResult(Bundle result) {
        boolean ok = result.getBoolean("status");
        View layout = LayoutInflater.from(this).inflate(R.layout.dialog_custom_alert_layout, null);
        TextView titleText = (TextView) layout.findViewById(R.id.tv_were_success);
        TextView codeText = (TextView) layout.findViewById(R.id.tv_coupon_code_use);
        if (ok) {
            String code = result.getString("code");
            int useDate = result.getInt("use_date");
            // Decided from the count read before this use, so with one left this use was the last.
            // Example: available 1 gives markUsed true, stores avaiable 0 and used plus one, and
            // sets status U.
            markUsed = available <= 1;
            ContentValues values = new ContentValues();
            values.put("avaiable", available - 1);
            values.put("used", used + 1);
            values.put("pass_code", code);
            values.put("use_date", useDate);
            if (markUsed) {
                values.put("status", "U");
            }
            // Written back to the table showCoupon found the coupon in, matched by the same two
            // ids.
            getContentResolver().update(couponUri, values, "feed_id like ? and card_id like ?", new String[]{feedId, cardId});
            AppUtils.notifyUpdate(this, "updatecoupon");

            titleText.setText(R.string.coupon_used_successfully);
            codeText.setText(getString(R.string.coupon_code, code));
            // The QR image is drawn at size 800 only when the server returned a code.
            if (code != null) {
                ((ImageView) layout.findViewById(R.id.image_alert_qrcode)).setImageBitmap(AccountStore.createQrBitmap(code, 800));
            }
        } else {
            markUsed = false;
            String msg = result.getString("msg");
            titleText.setText(R.string.activity_coupon_alert_use_coupon_fail_title);
            // An empty or missing server msg falls back to the generic failure text.
            codeText.setText(msg != null && !msg.isEmpty() ? msg : getString(R.string.activity_coupon_alert_use_coupon_fail_msg));
            layout.findViewById(R.id.image_alert_qrcode).setVisibility(View.GONE);
            // Re-enabled so the user can try the use again.
            useButton.setEnabled(true);
        }
        layout.findViewById(R.id.bt_done).setOnClickListener(new CouponUsedClickListener(this, ok));
        // The dialog is not cancelable, so its done button is the only way out. The transparent
        // window background lets the custom layout's own shape show.
        couponDialog = new AlertDialog.Builder(this).setCancelable(false).setView(layout).create();
        couponDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        couponDialog.show();
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Bundle progress) {
    }

    @Override
    public void onCancelled() {
        // A cancelled load or use only hides the progress bar.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onPostExecute(Bundle result) {
        // Results are told apart by their task tag: usecoupon from UseCouponTask, getcoupons from
        // the coupon loads.
        if ("usecoupon".equals(result.getString("task"))) {
            progressBar.setVisibility(View.GONE);
            showUseResult(result);
        } else if ("getcoupons".equals(result.getString("task")) && --pendingLoads == 0) {
            progressBar.setVisibility(View.GONE);
            // A coupon still not found after both loads ends in the not-found message. A scan's
            // waiting request to use it is asked here.
            if (!showCoupon()) {
                AppUtils.showMessage(getString(R.string.coupon_not_found), this);
            } else if (askUse) {
                askUse = false;
                confirmUse();
            }
        }
    }

    @Override
    public void onAllFinished() {
    }

    @Override
    public void onAttatchAgain() {
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up finishes the screen with a reverse slide.
        if (item.getItemId() == android.R.id.home) {
            finish();
            overridePendingTransition(R.anim.left_to_right_re, R.anim.left_to_right);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Results of calls still running reach no one once the screen is gone.
        for (BundleApiTask task : tasks) {
            // Called on finished tasks too, since the list is never pruned.
            task.clearCallback();
        }
        super.onDestroy();
    }
}
