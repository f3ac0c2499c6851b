/*
 * Checkout review screen that shows the cart held in OrderNGViewmodel and places the order.
 * onCreateView wires the list and pay button and observes the view model's orders, total, fee,
 * place-order response, result and error. The fragment is the CheckoutActions given to each
 * adapter, so item edits and method choices flow back into the view model. Pressing pay shows a
 * static progress dialog and calls placeOrder; the response and error observers close that dialog,
 * show the outcome and reset the handled value. onAttach must run first, since it casts the
 * context to CheckoutActivity, which onCreateView and the observers use.
 */
package app.cards.screens;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.api.AppUtils;
import app.cards.adapters.CheckoutReviewAdapter;
import app.cards.listeners.CheckoutActions;
import com.synera.cards.client.CheckoutActivity;
import com.synera.cards.client.OrderHistoryActivity;
import com.synera.cards.client.models.CartUpdateResponse;
import com.synera.cards.client.models.OrderNGViewmodel;
import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ResultResponse;
import com.synera.cards.client.models.ShipmentMethod;
import com.synera.cards.client.view.CartItemDecoration;
import com.synera.cards.coral.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Checkout review screen backed by the shared OrderNGViewmodel instance. Every observer uses this
 * fragment's view as its lifecycle owner, so observers are removed when the view is destroyed.
 */
public class ReviewCheckoutFragment extends BaseFragment implements CheckoutActions, View.OnClickListener, CartItemDecoration.CartItemListener {

    View noteLayout;

    @Override
    public PaymentMethod getPaymentMethod() {
        return viewModel != null ? viewModel.getCurrentPaymentmethod() : null;
    }

    /**
     * Static, so it is shared by every instance and outlives the view; onClick creates one only
     * when none is showing, and dismisProgress closes it.
     */
    public static ProgressDialog progressDialog;

    /**
     * Called on a place-order response, on every error change and on pause. An
     * IllegalArgumentException, as dismiss throws when the window is already detached, is only
     * printed. The reference is kept, so the next showing check sees a closed dialog.
     */
    public void dismisProgress() {
        if (progressDialog != null) {
            try {
                progressDialog.cancel();
                progressDialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }


    /**
     * Null until the first order list arrives; each new list replaces it, so the method dialogs
     * always refresh the current adapter.
     */
    CheckoutReviewAdapter adapter;

    RecyclerView recyclerView;

    /**
     * Set in onAttach by a cast, so the host must be a CheckoutActivity or attaching throws
     * ClassCastException.
     */
    CheckoutActivity checkoutActivity;

    OrderNGViewmodel viewModel;

    TextView totalPriceView;

    Button payNowButton;

    /**
     * Both refer to this fragment once onCreateView has run; actions is handed to every new
     * adapter.
     */
    CheckoutActions actions;
    CartItemDecoration.CartItemListener cartItemListener;

    @Override
    public void increaseItem(String itemID) {
        viewModel.increaseItem(itemID);

    }

    @Override
    public void removeItem(String itemID) {
        viewModel.deleteItem(itemID);
    }


    @Override
    public void decreaseItem(String itemID) {
        viewModel.decreaseItem(itemID);
    }

    @Override
    public void addItem(String itemID, int count) {
        viewModel.setItemNumber(itemID, count);
    }

    @Override
    public void showPaymentMethodDialog() {
        if (viewModel == null)
            return;
        List<PaymentMethod> methods = viewModel.getListPaymentmethod();
        List<String> activeNames = new ArrayList<>();
        int defaultIndex = 0;
        int currentMethodId = viewModel.getCurrentPaymentmethod().id;
        int size = methods.size();
        for (int i = 0, index = 0; i < size; i++) {
            if (methods.get(i).isActive) {
                if (methods.get(i).id == currentMethodId)
                    defaultIndex = index;
                activeNames.add(methods.get(i).name);
                index++;
            }
        }

        String[] strings = activeNames.toArray(new String[activeNames.size()]);
        new AlertDialog.Builder(getContext()).setSingleChoiceItems(strings, defaultIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (viewModel != null) {
                    List<PaymentMethod> methods = viewModel.getListPaymentmethod();
                    List<PaymentMethod> actives = new ArrayList<>();
                    int size = methods.size();
                    for (int i = 0; i < size; i++) {
                        if (methods.get(i).isActive) {
                            actives.add(methods.get(i));
                        }
                    }

                    viewModel.setCurrentPaymentmethod(actives.get(position).id);

                    adapter.refreshPaymentMethod();
                }

                dialog.dismiss();
            }
        }).show();

    }

    @Override
    public void showShipmentMethodDialog() {
        if (viewModel == null)
            return;
        List<ShipmentMethod> methods = viewModel.getListShipmentmethod();
        List<String> activeNames = new ArrayList<>();
        int defaultIndex = 0;
        int currentMethodId = viewModel.getCurrentShipmentMethod().id;
        int size = methods.size();
        for (int i = 0, index = 0; i < size; i++) {
            if (methods.get(i).isActive) {
                if (methods.get(i).id == currentMethodId)
                    defaultIndex = index;
                activeNames.add(methods.get(i).name);
                index++;
            }
        }

        String[] strings = activeNames.toArray(new String[activeNames.size()]);
        new AlertDialog.Builder(getContext()).setSingleChoiceItems(strings, defaultIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int position) {
                if (viewModel != null) {
                    List<ShipmentMethod> methods = viewModel.getListShipmentmethod();
                    List<ShipmentMethod> actives = new ArrayList<>();
                    int size = methods.size();
                    for (int i = 0; i < size; i++) {
                        if (methods.get(i).isActive) {
                            actives.add(methods.get(i));
                        }
                    }

                    viewModel.setCurrentShipmentmethod(actives.get(position).id);

                    adapter.refreshShipmentMethod();
                }

                dialog.dismiss();
            }
        }).show();
    }

    @Override
    public ShipmentMethod getShipmentMethod() {
        return viewModel != null ? viewModel.getCurrentShipmentMethod() : null;
    }

    @Override
    public void clearNoteLayout() {
        noteLayout.setVisibility(View.GONE);
    }

    @Override
    public void hideNoteLayout() {
        noteLayout.setVisibility(View.GONE);
    }

    @Override
    public String getCurrency() {
        return viewModel != null ? viewModel.getCurrency() : null;
    }

    @Override
    public String getNote() {
        return viewModel != null ? viewModel.getCurrentNote() : "";
    }

    @Override
    public void setNote(String note) {
        if (viewModel != null)
            viewModel.setCurrentNote(note);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        checkoutActivity = (CheckoutActivity) context;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 2327) {
            if (resultCode == Activity.RESULT_OK) {
                viewModel.clearItem();
                getActivity().setResult(Activity.RESULT_OK);
                getActivity().finish();
            }
        } else if (requestCode == 3123) {
            Log.d("mymy", "data");
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.paynow:
                // A dialog that is still showing is reused, but placeOrder is called on every
                // click.
                if (progressDialog == null || !progressDialog.isShowing()) {
                    try {
                        progressDialog = new ProgressDialog(getContext());
                        progressDialog.setMessage(getString(R.string.loading));
                        progressDialog.setIndeterminate(true);
                        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        progressDialog.setCancelable(false);
                        progressDialog.show();
                    } catch (WindowManager.BadTokenException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        progressDialog = null;
                    }
                }

                // Needs adapter to be set by the order observer, since the shipment address is
                // read from it.
                viewModel.placeOrder(this, getActivity(), adapter.getShipmentAddress());
                break;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.content_review_checkout, container, false);

        cartItemListener = this;

        recyclerView = view.findViewById(R.id.list);
        noteLayout = view.findViewById(R.id.note_layout);
        noteLayout.setVisibility(View.GONE);
        payNowButton = view.findViewById(R.id.paynow);
        checkoutActivity.getSupportActionBar().setTitle(getString(R.string.review_order_title));

        payNowButton.setOnClickListener(this);

        totalPriceView = view.findViewById(R.id.total_price);

        actions = this;

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext());

        layoutManager.setAutoMeasureEnabled(true);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addItemDecoration(new CartItemDecoration(cartItemListener));

        // All observers below are registered on this one instance, with the view lifecycle as
        // owner.
        viewModel = OrderNGViewmodel.getInstance();

        viewModel.getOrdersData().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object orders) {
                // Each new order list builds a fresh adapter instead of updating the old one;
                // actions lets it call back into this fragment.
                adapter = new CheckoutReviewAdapter(checkoutActivity, (List) orders, actions);
                recyclerView.setAdapter(adapter);
            }
        });

        viewModel.getPlaceOrderResponse().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object result) {
                CartUpdateResponse response = (CartUpdateResponse) result;
                // The progress dialog is closed on every change, including null values.
                dismisProgress();

                // Only non-null responses are acted on, and each handled one is followed by
                // resetPlaceOrderResponse so it is not handled again.
                if (response != null) {
                    if (response.status) {
                        // Success opens order history and finishes this activity; failure shows
                        // the response message under the payment-error title.
                        navigateToOrderStatus(response.id);
                    } else {
                        AppUtils.showTitledDialog(getActivity().getString(R.string.msg_payment_error), response.msg, getContext());
                    }
                    viewModel.resetPlaceOrderResponse();
                }

            }
        });

        viewModel.getOrderAllPrice().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object price) {
                // Total is item price plus delivery fee, e.g. 100.0 and 20.0 show 120.0 formatted
                // with the unit; the fee observer computes the same sum, so the text follows
                // either change.
                totalPriceView.setText(getString(R.string.total_price, AppUtils.formatPrice(checkoutActivity, (Float) price + viewModel.getOrderDFee().getValue(), viewModel.getUnit())));
            }
        });

        viewModel.getOrderDFee().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object price) {
                totalPriceView.setText(getString(R.string.total_price, AppUtils.formatPrice(checkoutActivity, (Float) price + viewModel.getOrderAllPrice().getValue(), viewModel.getUnit())));
            }
        });

        viewModel.getResult().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object params) {
                Bundle result = (Bundle) params;

                if (result != null) {

                    // A missing status key counts as failure and shows msg in a plain message
                    // dialog.
                    boolean status = result.getBoolean("status", false);
                    String msg = result.getString("msg");
                    String transactionId = result.getString("transaction_id");
                    int errorCode = result.getInt("code");

                    if (status) {
                        // Its button closes the checkout with RESULT_OK through
                        // ResultOkClickListener.
                        AppUtils.showDialogWithAction("Used credits successfully.", checkoutActivity, new ResultOkClickListener(ReviewCheckoutFragment.this));

                    } else {
                        AppUtils.showMessageDialog(msg, checkoutActivity);

                    }

                    viewModel.resetResult();
                }
            }
        });

        viewModel.getError().observe(getViewLifecycleOwner(), new Observer() {
            @Override
            public void onChanged(@Nullable Object error) {
                ResultResponse response = (ResultResponse) error;
                // Closed before the code check, so a -2 or null value still ends the progress
                // dialog.
                dismisProgress();

                // Code -2 is not reported to the user.
                if (response != null && response.code != -2) {

                    String message = getContext().getString(R.string.MSG_NETWORK_ERROR);

                    // Code 123 keeps the generic network-error text; any other code, e.g. 500,
                    // shows the response's own msg.
                    if (response.code != 123) {
                        message = response.msg;
                    }

                    AppUtils.showTitledDialog(getContext().getString(R.string.msg_payment_error), message, getContext());

                    viewModel.resetError();
                }
            }
        });

        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
        dismisProgress();
    }

    /**
     * Passes the card id, the new order id and a show-dialog flag to order history, calls
     * updateCart, then finishes the host so back does not return to checkout.
     */
    private void navigateToOrderStatus(String orderId) {
        Intent intent = new Intent(getContext(), OrderHistoryActivity.class);

        Bundle bundle = new Bundle();
        bundle.putString("arg_cardid", viewModel.getCardID());
        bundle.putString("arg_orderid", orderId);
        bundle.putBoolean("arg_showdialog", true);
        viewModel.updateCart();
        intent.putExtras(bundle);
        startActivity(intent);

        getActivity().finish();

    }


}
