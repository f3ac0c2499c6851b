package app.cards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;

import com.synera.cards.client.CouponActivity;
import com.synera.cards.coral.R;

import java.util.List;
import java.util.Locale;

/**
 * Lists coupon usages; how each row looks depends on the coupon's status code.
 */
public class CouponAdapter extends RecyclerView.Adapter {
    private List<CouponActivity.CouponUsage> coupons;
    private LayoutInflater inflater;
    private Context context;
    private Locale locale;

    // data is passed into the constructor
    /**
     * {@link CouponAdapter} constructor.
     *
     * @param context The current context.
     * @param itemList Items to display.
     */
    public CouponAdapter(Context context, List<CouponActivity.CouponUsage> itemList) {
        this.coupons = itemList;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        // The locale is read once, at construction, and is used to format used dates.
        locale = context.getResources().getConfiguration().locale;
    }

    // total number of rows
    @Override
    public int getItemCount() {
        // The list must be non-null; there is no null check here.
        return coupons.size();
    }

    // binds the data to the row elements for each row
    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CouponUsageHolder usageHolder = (CouponUsageHolder) holder;
        final CouponActivity.CouponUsage coupon = coupons.get(position);
        // "U" shows the code and the used date (and no label). "A" and "E" show a label with the
        // date range and hide the code. Any other status binds nothing.
        if (coupon.status.contentEquals("U")) {
            usageHolder.codeView.setVisibility(View.VISIBLE);
            usageHolder.labelView.setText("");
            usageHolder.codeView.setText(coupon.code);
            usageHolder.dateView.setText(AppUtils.formatDate(coupon.usedDate, locale));
        } else if (coupon.status.contentEquals("A")) {
            usageHolder.labelView.setText(R.string.coupon_available);
            usageHolder.dateView.setText(AppUtils.formatDateRange(context, coupon.startDate, coupon.endDate));
            usageHolder.codeView.setVisibility(View.GONE);
        } else if (coupon.status.contentEquals("E")) {
            usageHolder.labelView.setText(R.string.coupon_expire_label);
            usageHolder.dateView.setText(AppUtils.formatDateRange(context, coupon.startDate, coupon.endDate));
            usageHolder.codeView.setVisibility(View.GONE);
        }
    }

    // inflates the row layout from xml when needed
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_usage, parent, false);
        return new CouponUsageHolder(view);
    }

    public class CouponUsageHolder extends RecyclerView.ViewHolder {
        public TextView codeView;
        public TextView labelView;
        public TextView dateView;

        public CouponUsageHolder(View view) {
            super(view);
            codeView = view.findViewById(R.id.usage_date_code);
            labelView = view.findViewById(R.id.usage_date_label);
            dateView = view.findViewById(R.id.usage_date);
        }
    }
}
