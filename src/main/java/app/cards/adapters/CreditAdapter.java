/*
 * Lists credits with name, formatted amount and unit, and opens CreditsActivity for a tapped
 * credit. Each holder gets its credit on bind. A click passes that credit's cdid and the adapter's
 * card id as extras.
 */
package app.cards.adapters;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;

import com.synera.cards.client.CreditsActivity;
import com.synera.cards.client.models.Credit;
import com.synera.cards.coral.R;

import java.util.ArrayList;

public class CreditAdapter extends RecyclerView.Adapter {
    private ArrayList<Credit> credits;
    private Context context;
    private LayoutInflater inflater;
    private String cardId;

    public CreditAdapter(Context context, ArrayList<Credit> items, String cardId) {
        this.credits = items;
        this.context = context;
        this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.cardId = cardId;
    }

    /**
     * Replaces the list and redraws every row; a null list shows no rows.
     */
    public void setCredits(ArrayList<Credit> credits) {
        this.credits = credits;
        notifyDataSetChanged();
    }

    public int getItemCount() {
        return (credits == null) ? 0 : credits.size();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CreditHolder creditHolder = (CreditHolder) holder;
        Credit credit = credits.get(position);

        // Assigned here rather than in the constructor, so a click uses the credit last bound to
        // this holder.
        creditHolder.credit = credit;

        creditHolder.titleView.setText(credit.credit_name);
        creditHolder.pointView.setText(AppUtils.formatAmount(context, credit.amount));

        creditHolder.unitView.setText(credit.credit_unit);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = inflater.inflate(R.layout.item_credit, parent, false);

        // The holder's credit starts null and is filled in by onBindViewHolder.
        return new CreditHolder(view, context, null, cardId);
    }

    public class CreditHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private Context context;

        public TextView titleView;
        public TextView pointView;
        public TextView unitView;

        public Credit credit;

        public String cardId;

        public CreditHolder(View view, Context context, Credit credit, String cardId) {
            super(view);
            // The whole row is clickable, not a single child view.
            view.setOnClickListener(this);

            this.titleView = view.findViewById(R.id.title);
            this.pointView = view.findViewById(R.id.point);
            this.unitView = view.findViewById(R.id.unit);

            this.context = context;
            this.credit = credit;
            this.cardId = cardId;
        }

        @Override
        public void onClick(View v) {
            Intent intent = new Intent(context, CreditsActivity.class);
            intent.putExtra("cardid", cardId);
            intent.putExtra("cdid", credit.cdid);

            context.startActivity(intent);

        }
    }
}
