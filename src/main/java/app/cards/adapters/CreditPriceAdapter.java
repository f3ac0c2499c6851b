/*
 * Lists credit offers, one row per CreditsPrice, each showing its optional name, its formatted
 * price and the credits it adds. Every holder keeps the offer it is currently bound to and the
 * listener given at construction. Tapping the row or the price text hands that offer to
 * choosePaymentMethod. updatePrices swaps in a new list and redraws all rows.
 */
package app.cards.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;

import com.synera.cards.client.models.CreditsPrice;
import com.synera.cards.coral.R;

import java.util.List;

public class CreditPriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    /**
     * Receives the offer whose row or price text was tapped.
     */
    public interface PriceClickListener {
        void choosePaymentMethod(CreditsPrice price);
    }

    private Context context;
    private List<CreditsPrice> prices;
    private LayoutInflater inflater;
    private PriceClickListener listener;

    public CreditPriceAdapter(Context context, List<CreditsPrice> prices, String unit, PriceClickListener listener) {
        this.prices = prices;
        this.context = context;
        this.listener = listener;
        this.unit=unit;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void updatePrices(List<CreditsPrice> updatedPrices) {
        prices = updatedPrices;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list shows no rows.
        return prices == null ? 0 : prices.size();
    }

    /**
     * The unit label written after the credit amount in each row.
     */
    private String unit;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        PriceViewHolder priceHolder = (PriceViewHolder) holder;
        CreditsPrice creditsPrice = prices.get(position);

        // Stored on the holder so that a click reports the offer it shows now, even after the
        // holder has been reused for another position.
        priceHolder.price = creditsPrice;

        // A null or empty name hides the name view entirely instead of leaving a blank line.
        if (creditsPrice.name != null && !creditsPrice.name.isEmpty()) {
            priceHolder.nameView.setVisibility(View.VISIBLE);
        } else {
            priceHolder.nameView.setVisibility(View.GONE);
        }

        priceHolder.nameView.setText(creditsPrice.name);

        // Whole prices go to the int overload and others to the float one, so 100.0 is formatted
        // as 100 and 99.5 as 99.5. Infinity is excluded because floor(Infinity) equals Infinity;
        // NaN fails the equality test and takes the float branch.
        if (creditsPrice.price == Math.floor(creditsPrice.price) && !Double.isInfinite(creditsPrice.price)) {
            priceHolder.priceView.setText(AppUtils.formatPrice(context, creditsPrice.price.intValue(), creditsPrice.currency));

        } else {
            priceHolder.priceView.setText(AppUtils.formatPrice(context, creditsPrice.price.floatValue(), creditsPrice.currency));
        }

        // Offers that cannot be bought have the row made non-clickable and the price view
        // disabled.
        if (creditsPrice.canbuy) {
            priceHolder.rowView.setClickable(true);
            priceHolder.priceView.setEnabled(true);
        } else {
            priceHolder.rowView.setClickable(false);
            priceHolder.priceView.setEnabled(false);
        }

        // A credit value within 0.01 of the nearest whole number is shown as that whole number, so
        // 49.996 shows as "+50 unit". Other values, such as 12.5, use decimal formatting.
        int creditValue = (int) Math.round(creditsPrice.credit_value);

        if (Math.abs(creditsPrice.credit_value - creditValue) < 0.01) {
            priceHolder.creditView.setText("+" + AppUtils.formatNumber(context, creditValue) + " " + unit);
        } else {
            priceHolder.creditView.setText("+" + AppUtils.formatDecimal(context, creditsPrice.credit_value) + " " + unit);
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_credit_price, parent, false);

        PriceViewHolder holder = new PriceViewHolder(view);

        // The listener is only set when it is non-null; otherwise the holder's stays null and its
        // onClick returns at once.
        if (listener != null) holder.listener = listener;

        return holder;
    }

    public class PriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView nameView, creditView, priceView;
        View rowView;
        public CreditsPrice price;
        public PriceClickListener listener;

        public PriceViewHolder(View view) {
            super(view);
            this.nameView = view.findViewById(R.id.name);
            this.creditView = view.findViewById(R.id.Credit);
            this.priceView = view.findViewById(R.id.Price);
            rowView = view;
            // The price text and the whole row send their clicks to the same onClick.
            this.priceView.setOnClickListener(this);

            rowView.setOnClickListener(this);

        }

        @Override
        public void onClick(View view) {
            if (listener == null) return;
            listener.choosePaymentMethod(this.price);
        }
    }
}
