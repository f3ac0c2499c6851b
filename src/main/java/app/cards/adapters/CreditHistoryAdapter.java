/*
 * Shows a credit history in a RecyclerView. Position 0 is a header with the point balance, the
 * unit and a buy button, and each later position is one transaction from the list, shifted by one.
 * getItemViewType, onCreateViewHolder and onBindViewHolder all treat position 0 as the header, so
 * they must change together. updateTransactions replaces the list and the balance and redraws
 * every row.
 */
package app.cards.adapters;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;

import com.synera.cards.client.OnlineCardImageActivity;
import com.synera.cards.client.models.CreditTransaction;
import com.synera.cards.coral.R;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Locale;

public class CreditHistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private ArrayList<CreditTransaction> transactions;
    private LayoutInflater inflater;
    private String point, unit, cardId;
    private Locale locale;

    /**
     * Holds the text views of one transaction row; its onClick is empty and is never registered on
     * a view.
     */
    public class TransactionViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView titleView, transactionIdView, creditView, dateView;

        public TransactionViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.title);
            creditView = view.findViewById(R.id.credit);
            dateView = view.findViewById(R.id.date);
            transactionIdView = view.findViewById(R.id.transaction_id);
        }

        @Override
        public void onClick(View view) {

        }
    }


    public class CreditHeaderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView pointView, unitView;
        /**
         * Copied from the adapter each time the header is bound, so the buy button knows which
         * card to pass on.
         */
        String cardId;

        public CreditHeaderViewHolder(View view) {
            super(view);
            pointView = view.findViewById(R.id.point);
            unitView = view.findViewById(R.id.unit);

            Button button = view.findViewById(R.id.buy_button);
            button.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The buy button opens OnlineCardImageActivity with the card id in the extra "cardid".
            Intent intent = new Intent(view.getContext(), OnlineCardImageActivity.class);
            Bundle extras = new Bundle();
            extras.putString("cardid", cardId);
            intent.putExtras(extras);
            view.getContext().startActivity(intent);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // View type 0 is the header and 1 is a transaction; onCreateViewHolder picks the layout by
        // these values.
        return (position == 0) ? 0 : 1;
    }


    public CreditHistoryAdapter(Context context, ArrayList<CreditTransaction> transactions, String point, String unit, String cardId) {
        this.transactions = transactions;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.point = point;
        this.unit = unit;
        this.cardId = cardId;
        // The display locale is read once here and used to format every transaction date.
        this.locale= AppUtils.getDisplayLocale(context);
    }

    public void updateTransactions(ArrayList<CreditTransaction> transactions,
                                   String point){
        this.transactions = transactions;
        this.point = point;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // The header is always counted, so a null or empty list still gives one item; 3
        // transactions give 4 items.
        return (transactions == null) ? 1 : transactions.size() + 1;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        if (position == 0) {
            CreditHeaderViewHolder headerHolder = (CreditHeaderViewHolder) holder;
            headerHolder.pointView.setText(point);
            headerHolder.unitView.setText(unit);
            headerHolder.cardId = cardId;
            return;
        }

        // Subtracting one skips the header, so position 1 shows transactions.get(0).
        CreditTransaction transaction = transactions.get(position - 1);
        TransactionViewHolder viewHolder = (TransactionViewHolder) holder;
        viewHolder.titleView.setText(transaction.name);
        viewHolder.transactionIdView.setText(transaction.transaction_id);

        double amount = transaction.amount;
        // The pattern groups thousands and keeps at most two decimals, so 1234.5 becomes "1,234.5"
        // and 2.0 becomes "2". setParseIntegerOnly affects only parsing, not this output.
        NumberFormat amountFormat = new DecimalFormat("#,##0.##");
        amountFormat.setParseIntegerOnly(true);
        // Only positive amounts get an explicit "+" and grey text. Zero and negative amounts are
        // shown in red, and a negative amount keeps the minus sign the formatter adds, so -5 shows
        // as "-5".
        if (amount > 0) {
            viewHolder.creditView.setText("+" + amountFormat.format(amount));
            viewHolder.creditView.setTextColor(Color.rgb(96, 96, 96));
        } else {
            viewHolder.creditView.setTextColor(Color.parseColor("#D0011B"));
            viewHolder.creditView.setText(amountFormat.format(amount));
        }
        // The timestamp is narrowed to int before it is formatted with the saved display locale.
        viewHolder.dateView.setText(AppUtils.formatDateTime((int) transaction.at, locale));
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.item_credit_header, parent, false);
            return new CreditHeaderViewHolder(view);
        } else {
            View view = inflater.inflate(R.layout.item_credit_history, parent, false);
            return new TransactionViewHolder(view);
        }
    }

}
