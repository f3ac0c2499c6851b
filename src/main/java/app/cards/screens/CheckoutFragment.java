/*
 * Shows the cart held by an OrderNGViewmodel, lets the user change item counts and a note, and
 * opens ReviewCheckoutFragment when the pay button is tapped. onCreateView subscribes to four
 * view-model streams. The order list rebuilds the adapter or shows an empty state, the total price
 * fills the price line, a result bundle opens a success or error dialog, and an error response
 * opens a retry snackbar. The adapter calls back through the CheckoutActions methods, which
 * forward item and note changes to the view model. Any item change dismisses a retry snackbar that
 * is still showing.
 */
package app.cards.screens;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.cards.adapters.CheckoutAdapter;
import app.cards.listeners.CheckoutActions;
import com.google.android.material.snackbar.Snackbar;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.CartItemDecoration;
import com.synera.cards.coral.R;

import java.util.List;

public class CheckoutFragment extends BaseFragment implements CheckoutActions,
        View.OnClickListener, CartItemDecoration.CartItemListener {
    /**
     * Set in onAttach and used for navigation, the action bar, dialogs and price formatting.
     */
    CheckoutActivity activity;
    RecyclerView itemList;
    CheckoutAdapter itemAdapter;
    TextView emptyView, totalPriceView;
    View noteLayout;
    EditText noteView;
    Button payButton;
    OrderNGViewmodel viewModel;
    CartItemDecoration.CartItemListener spacingListener;
    /**
     * Holds the fragment so the anonymous order observer can pass it to the adapter, where this
     * would mean the observer.
     */
    CheckoutActions callbacks;
    /**
     * Retry snackbar from the last network error, kept so item changes can dismiss it.
     */
    private Snackbar snackbar = null;

    /**
     * Copies the stored note into the editor only while the layout is hidden, so text being edited
     * is not replaced.
     */
    @Override
    public void showNoteLayout()
    {
        if(noteLayout.getVisibility()==View.GONE)
        {
            noteView.setText(viewModel.getCurrentNote());
            noteLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * This getter, and the currency and shipment getters, return null until onCreateView has
     * assigned the view model.
     */
    @Override
    public PaymentMethod getPaymentMethod() {
        if (viewModel!=null) return viewModel.getCurrentPaymentmethod();
        else return null;
    }

    /**
     * Each item change dismisses any retry snackbar before forwarding the change to the view
     * model.
     */
    @Override
    public void increaseItem(String productId) {
        if (snackbar!=null) snackbar.dismiss();
        viewModel.increaseItem(productId);
    }

    @Override
    public String getCurrency(){
        if (viewModel!=null) return viewModel.getCurrency();
        else return null;
    }

    @Override
    public ShipmentMethod getShipmentMethod() {
        if (viewModel!=null) return viewModel.getCurrentShipmentMethod();
        else return null;
    }

    @Override
    public void hideNoteLayout()
    {
        // Lets the adapter refresh its note before the editor is hidden; does nothing if it is
        // already hidden.
        if(noteLayout.getVisibility()==View.VISIBLE)
        {
            if(itemAdapter!=null)
            {
                itemAdapter.refreshNote();
            }
            noteLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void removeItem(String productId) {
        if (snackbar!=null) snackbar.dismiss();
        viewModel.deleteItem(productId);
    }

    @Override
    public void decreaseItem(String productId) {
        if (snackbar!=null) snackbar.dismiss();
        viewModel.decreaseItem(productId);
    }

    @Override
    public void showShipmentMethodDialog() {
    }

    @Override
    public void showPaymentMethodDialog() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host is not a CheckoutActivity.
        activity = (CheckoutActivity) context;
    }

    @Override
    public void onClick(View view) {
        // Only the pay button acts: the review screen replaces the content container on the back
        // stack, so back returns to the cart.
        if(view.getId()==R.id.paynow)
        {
            if(activity!=null)
            {
                activity.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content,
                                new ReviewCheckoutFragment())
                        .addToBackStack(null).commit();
            }
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_checkout, container, false);
        spacingListener = this;
        itemList  = view.findViewById(R.id.list);
        noteLayout = view.findViewById(R.id.note_layout);
        // Starts hidden so the first showNoteLayout call sees GONE and loads the note.
        noteLayout.setVisibility(View.GONE);
        emptyView = view.findViewById(R.id.empty);
        noteView = view.findViewById(R.id.note_view);
        noteView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Every keystroke writes the full text to the view model as the current note.
                if (viewModel!=null)
                    viewModel.setCurrentNote(charSequence.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        activity.getSupportActionBar().setTitle(getString(R.string.cart_title));
        payButton = view.findViewById(R.id.paynow);
        payButton.setOnClickListener(this);
        totalPriceView = view.findViewById(R.id.total_price);
        // Inside the anonymous observer this refers to the observer, so the fragment is reached
        // through this field.
        callbacks = this;
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());
        layoutManager.setAutoMeasureEnabled(true);
        itemList.setLayoutManager(layoutManager);
        itemList.addItemDecoration(new CartItemDecoration(spacingListener));
        viewModel = OrderNGViewmodel.getInstance();
        // The watcher is already attached, so this setText also writes the same note back to the
        // view model.
        noteView.setText(viewModel.getCurrentNote());
        // Observers use the view lifecycle owner, so they stop with the view and a recreated view
        // does not register duplicates.
        viewModel.getOrdersData().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                List orders = (List) o;
                // A null or empty list shows "No items" and disables pay; each non-empty update
                // builds a new adapter.
                if(orders!=null&&orders.size()>0) {
                    emptyView.setVisibility(View.GONE);
                    itemAdapter = new CheckoutAdapter(activity,orders,callbacks);
                    payButton.setEnabled(true);
                    itemList.setVisibility(View.VISIBLE);
                    itemList.setAdapter(itemAdapter);
                }
                else
                {
                    itemList.setVisibility(View.GONE);

                    emptyView.setVisibility(View.VISIBLE);
                    emptyView.setText("No items");
                    payButton.setEnabled(false);
                }
            }
        });

        viewModel.getError().observe(getViewLifecycleOwner(), new CheckoutFragment.ErrorObserver(this));


        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object o) {
                // Cast to Float and formatted with the view model's unit.
                Float totalPrice = (Float) o;
                totalPriceView.setText(getString(R.string.total_price,
                        AppUtils.formatPrice(activity, totalPrice,viewModel.getUnit())));
            }
        });

        viewModel.getResult().observe(getViewLifecycleOwner(), new CheckoutFragment.ResultObserver(this));
        return view;
    }

    /**
     * Handles a transaction outcome delivered as a bundle with status and msg keys.
     */
    static class ResultObserver implements Observer {
        final CheckoutFragment fragment;

        ResultObserver(CheckoutFragment fragment)
        {
            this.fragment=fragment;
        }

        @Override
        public void onChanged(@Nullable Object o) {

            Bundle results = (Bundle) o;
            if (results != null) {
                boolean status = results.getBoolean("status");
                String msg = results.getString("msg");
                String trxId = results.getString("transaction_id");
                int resultCode = results.getInt("code");
                // Success shows a fixed message whose button finishes the activity with RESULT_OK;
                // failure shows the bundle's msg.
                if(status)
                {
                    String message;
                    message = "Used credits successfully.";
                    AppUtils.showSuccessDialog(message,fragment.activity,
                            new FinishOnClickListener(this));
                }
                else
                {
                    AppUtils.showErrorDialog(msg,fragment.activity);
                }
                // Resetting the result keeps the same bundle from being shown again when the
                // stream is observed anew.
                fragment.viewModel.resetResult();
            }
        }
    }

    static class ErrorObserver implements Observer {
        final CheckoutFragment fragment;

        ErrorObserver(CheckoutFragment fragment)
        {
            this.fragment=fragment;
        }


        @Override
        public void onChanged(@Nullable Object model) {

            ResultResponse data = (ResultResponse) model;
            if (data==null) return;
            int code = data.code;
            // Codes -2 and 201 produce no snackbar and are not reset.
            if (code==-2 || code==201) return;
            View contentView = fragment.getActivity().findViewById(android.R.id.content);
            // The RETRY action calls updateCart, and the snackbar is stored so the next item
            // change dismisses it.
            fragment.snackbar = AppUtils.showSnackbar(contentView,
                    fragment.getString(R.string.MSG_NETWORK_ERROR),
                    "RETRY", new UpdateCartClickListener(this));
            // Clearing the error keeps the same response from reopening the snackbar.
            fragment.viewModel.resetError();
        }
    }

    @Override
    public void onPause() {
        // Clears a pending error so it is not shown when the observers start again.
        if (viewModel!=null) viewModel.resetError();
        super.onPause();
    }

    @Override
    public String getNote() {
        // Returns an empty string, not null, before the view model exists.
        if (viewModel!=null) return viewModel.getCurrentNote();
        else return "";
    }

    @Override
    public void setNote(String note) {
        if (viewModel!=null) viewModel.setCurrentNote(note);
    }

    @Override
    public void addItem(String productId, int count) {
        // Sets the product's count directly rather than stepping it.
        viewModel.setItemNumber(productId,count);
    }
}
