/*
 * Shows one card's details from two content provider tables, and lets the user reload them from
 * the server or start a subscription. onAttach reads the card id and the subscribe flag.
 * onCreateView wires the views and fills them through refreshContent, starting a server load when
 * nothing is stored. loadCard and onRefresh share the busy flag: it is set when a CardLoadTask
 * starts and cleared only by setBusy, so a second pull while a load runs starts nothing.
 * refreshContent reads the cards_online row first and the held card row second, and the held row's
 * expiry wins.
 */
package com.synera.cards.client.fragments;

import android.app.Activity;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.synera.cards.client.models.OnlineCard;
import com.synera.cards.client.providers.CardProvider;
import com.synera.cards.client.utils.PaymentProcess;
import com.synera.cards.coral.R;

import java.text.DateFormat;
import java.util.Date;

import app.task.CardLoadTask;

/**
 * A card's information as the local card store keeps it (the cards_online row, and the card row
 * when the user holds the card): name, description, benefits, merchant, expiry. Pulling down
 * loads it again from the server; the host (a CardLoadTask.CardActionListener) is told when the
 * load is done and calls setBusy(false) and refreshContent(). Arguments: "card_id", "flag" (the
 * user may subscribe to the card alone: the subscribe button starts the PaymentProcess, with the
 * host as its PaymentListener).
 */
public class InformationFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /** The host of the information. */
    public interface InformationCallback {
        /** The user closed the card's information. */
        void onDismiss(String id);
    }

    private String cardId;
    private boolean maySubscribe;
    /**
     * True from the start of a server load until setBusy(false); while it is true, loadCard starts
     * no new task.
     */
    private boolean busy = false;
    /**
     * Set by refreshContent from the cards_online row and handed to the payment; it stays 0 until
     * such a row has been read.
     */
    private int price;
    private InformationCallback callback;
    private SwipeRefreshLayout swipeLayout;
    private TextView nameView, descriptionView, benefitsView, merchantView, expireView, subscribeView;

    public static InformationFragment newInstance(String cardId, boolean flag) {
        InformationFragment fragment = new InformationFragment();
        Bundle args = new Bundle();
        args.putString("card_id", cardId);
        args.putBoolean("flag", flag);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that does not implement InformationCallback leaves callback null, and the close
        // button then does nothing.
        callback = activity instanceof InformationCallback ? (InformationCallback) activity : null;
        if (getArguments() != null) {
            cardId = getArguments().getString("card_id");
            maySubscribe = getArguments().getBoolean("flag", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_information, container, false);
        swipeLayout = (SwipeRefreshLayout) view.findViewById(R.id.info_swipe);
        swipeLayout.setOnRefreshListener(this);
        nameView = (TextView) view.findViewById(R.id.info_name);
        descriptionView = (TextView) view.findViewById(R.id.info_description);
        benefitsView = (TextView) view.findViewById(R.id.info_benefits);
        merchantView = (TextView) view.findViewById(R.id.info_merchant);
        expireView = (TextView) view.findViewById(R.id.info_expire);
        subscribeView = (TextView) view.findViewById(R.id.info_subscribe);
        subscribeView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The payment gets a minimal card built from what is on screen: the stored id, the
                // shown name and the price read last. The host activity must be an
                // AppCompatActivity that implements PaymentProcess.PaymentListener, since it is
                // cast to both.
                OnlineCard card = new OnlineCard();
                card.id = cardId;
                card.name = nameView.getText().toString();
                card.price = price;
                new PaymentProcess((AppCompatActivity) getActivity(), card, (PaymentProcess.PaymentListener) getActivity()).confirmSubscription();
            }
        });
        view.findViewById(R.id.info_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onDismiss(cardId);
                }
            }
        });
        // Content is shown from storage first; a server load with the spinner starts only when
        // neither table has the card.
        if (!refreshContent()) {
            loadCard(cardId, true, true);
        }
        return view;
    }

    @Override
    public void onRefresh() {
        loadCard(cardId, true, true);
    }

    /**
     * Shows the card: fromServer loads it again from the server first (unless a load runs),
     * showProgress shows the pull-down spinner meanwhile.
     */
    public void loadCard(String id, boolean fromServer, boolean showProgress) {
        cardId = id;
        // Without an activity nothing starts. With fromServer false only the id is recorded, and
        // the views change only when refreshContent runs.
        if (fromServer && !busy && getActivity() != null) {
            busy = true;
            if (swipeLayout != null) {
                swipeLayout.setRefreshing(showProgress);
            }
            new CardLoadTask(getActivity(), id, false, "fragmentrefresh").execute(0);
        }
    }

    public void setBusy(boolean busy) {
        this.busy = busy;
        if (swipeLayout != null) {
            swipeLayout.setRefreshing(busy);
        }
    }

    /** Shows the card as stored; false when the card store has no information on it. */
    public boolean refreshContent() {
        // Before onCreateView the views are null, so nothing can be filled and false is returned;
        // a null cardId returns false the same way.
        if (nameView == null || getActivity() == null || cardId == null) {
            return false;
        }
        // Columns are read by position below, so the order of this projection must match indexes 0
        // to 6.
        Cursor online = getActivity().getContentResolver().query(CardProvider.cardsOnlineUri,
                new String[]{"name", "description", "benefits", "merchant_name", "merchant_tel", "expired", "price"},
                "_id LIKE ?", new String[]{cardId}, null);
        boolean found = online != null && online.moveToFirst();
        long expired = 0;
        if (found) {
            nameView.setText(online.getString(0));
            descriptionView.setText(online.getString(1));
            benefitsView.setText(online.getString(2));
            merchantView.setText(join(online.getString(3), online.getString(4)));
            expired = online.getLong(5);
            price = online.getInt(6);
        }
        if (online != null) {
            online.close();
        }
        boolean held = false;
        Cursor card = getActivity().getContentResolver().query(CardProvider.cardsUri,
                new String[]{"name", "card_description", "expire_date"}, "card_id LIKE ?", new String[]{cardId}, null);
        if (card != null && card.moveToFirst()) {
            held = true;
            // The held row fills name and description only when cards_online had nothing, but its
            // expire_date always replaces the online expired value.
            if (!found) {
                nameView.setText(card.getString(0));
                descriptionView.setText(card.getString(1));
            }
            expired = card.getLong(2);
            found = true;
        }
        if (card != null) {
            card.close();
        }
        // expired is in unix seconds, so it is multiplied by 1000 for Date and compared with the
        // current time divided by 1000; a value of 0 clears the line. For expired 1000 the Date is
        // 1,000,000 ms after the epoch, which is before now, so info_expired is used.
        if (expired > 0) {
            String date = DateFormat.getDateInstance().format(new Date(expired * 1000L));
            expireView.setText(getString(expired < System.currentTimeMillis() / 1000L ? R.string.info_expired : R.string.info_expires, date));
        } else {
            expireView.setText("");
        }
        // Shown only when the arguments allow subscribing and the user does not hold the card.
        subscribeView.setVisibility(maySubscribe && !held ? View.VISIBLE : View.GONE);
        return found;
    }

    /**
     * Joins merchant name and phone with a space and drops whichever is missing: ("Shop", "123")
     * gives "Shop 123", ("Shop", "") gives "Shop", and (null, "123") gives "123". When both are
     * null the result is null.
     */
    private static String join(String name, String tel) {
        if (tel == null || tel.isEmpty()) {
            return name;
        }
        return name == null ? tel : name + " " + tel;
    }
}
