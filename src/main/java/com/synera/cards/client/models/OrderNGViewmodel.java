/*
 * Keeps a shop cart mirrored from the server and drives checkout. Every cart change goes through
 * changeCart, which runs a SessionStore call on the shared worker thread; when the reply carries a
 * Cart, applyCart recomputes the count, currency, unit, methods and delivery fee and posts them.
 * The note, the chosen payment and shipment ids and the delivery address live only here and are
 * sent by placeOrder. Its reply is handled on the main thread and routed to one of three LiveData
 * or to LINE Pay, and placeOrderLine and checkLinePayResult then reserve and confirm that payment.
 */
package com.synera.cards.client.models;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import app.api.SessionStore;
import app.api.Urls;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The user's cart in a card's shop and its checkout: the cart's lines, count and total, the note,
 * payment and shipment method chosen for the order, placing the order and paying it with LINE Pay.
 * The shop screens make one each (ViewModelProviders); the checkout screens use the one of the shop
 * screen that opened them, {@link #getInstance()} (the newest one still in use).
 */
public class OrderNGViewmodel extends AndroidViewModel {

    /** The view model of the newest shop screen still in use; null when there is none. */
    public static OrderNGViewmodel instance;

    /**
     * Every live instance in creation order. The static instance is kept equal to the last
     * element, so when a newer shop screen is cleared, the older one becomes current again.
     */
    private static final List<OrderNGViewmodel> inUse = new ArrayList<>();
    /**
     * One worker thread for all instances: cart calls run one at a time in the order made, so
     * their replies are applied in that order too.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * placeOrder returns to the main thread through this handler, because onOrderPlaced starts an
     * activity and uses setValue, and both need that thread.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /** Request code of LINE Pay started for a placed order (see ReviewCheckoutFragment). */
    public static final int REQUEST_LINE_PAY = 2327;
    /** The error code of a call that reached no server. */
    public static final int CODE_NO_CONNECTION = 123;
    /** The error code of a call the server refused. */
    public static final int CODE_REFUSED = 400;

    /**
     * Always an application context (init replaces any other), so the view model never keeps a
     * finished activity alive.
     */
    private Context context;
    private String cardId;
    private String cardName;

    /**
     * ordersData stays null until the first cart reply; the count, total and fee start at 0 so
     * their getters never give null.
     */
    private final MutableLiveData<List<Order>> ordersData = new MutableLiveData<>();
    private final MutableLiveData<Integer> ordersNumber = new MutableLiveData<>(0);
    private final MutableLiveData<Float> orderAllPrice = new MutableLiveData<>(0f);
    private final MutableLiveData<Float> orderDFee = new MutableLiveData<>(0f);
    private final MutableLiveData<String[]> suggestData = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    /**
     * result, placeOrderResponse, lineResponse and resultAuthorize carry one-off outcomes. Each
     * has a reset method, so an observer that has handled one can clear it and not receive it
     * again when it subscribes anew.
     */
    private final MutableLiveData<Bundle> result = new MutableLiveData<>();
    private final MutableLiveData<CartUpdateResponse> placeOrderResponse = new MutableLiveData<>();
    private final MutableLiveData<String> lineResponse = new MutableLiveData<>();
    private final MutableLiveData<Bundle> resultAuthorize = new MutableLiveData<>();

    private String currency = "";
    private String unit = "";
    private String currentNote = "";
    private String address = "";
    private List<PaymentMethod> paymentMethods = new ArrayList<>();
    private List<ShipmentMethod> shipmentMethods = new ArrayList<>();
    /**
     * -1 means no method is chosen, and placeOrder then sends -1.
     */
    private int currentPaymentId = -1;
    private int currentShipmentId = -1;

    public OrderNGViewmodel(@NonNull Application application) {
        super(application);
        this.context = application;
        synchronized (inUse) {
            inUse.add(this);
            instance = this;
        }
    }

    public static OrderNGViewmodel getInstance() {
        return instance;
    }

    @Override
    protected void onCleared() {
        synchronized (inUse) {
            inUse.remove(this);
            instance = inUse.isEmpty() ? null : inUse.get(inUse.size() - 1);
        }
    }

    /** Sets the card whose cart this is and fetches the words the search offers for it. */
    public void init(Context context, String cardId, String cardName) {
        this.context = context.getApplicationContext();
        // Switching to another card drops the old card's note and chosen methods, while the first
        // init or an init with the same card keeps them. For example, with card A and payment 3
        // chosen, init with card B sets currentPaymentId to -1 until the next cart reply picks
        // one.
        if (this.cardId != null && !this.cardId.equals(cardId)) {
            currentNote = "";
            currentPaymentId = -1;
            currentShipmentId = -1;
        }
        this.cardId = cardId;
        this.cardName = cardName;
        final SessionStore api = api();
        final String card = cardId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = api.getSearchSuggest(card);
                // A failed suggestion fetch is ignored and leaves the previous words in place.
                if (response.status && response.data != null) {
                    @SuppressWarnings("unchecked")
                    List<String> words = (List<String>) response.data;
                    suggestData.postValue(words.toArray(new String[0]));
                }
            }
        });
    }

    public String getCardID() {
        return cardId;
    }

    public String getCardName() {
        return cardName;
    }

    private SessionStore api() {
        return new SessionStore(context, Urls.CLIENT_JSON_URL);
    }

    private static void post(MutableLiveData<?> data, Object value) {
        @SuppressWarnings("unchecked")
        MutableLiveData<Object> target = (MutableLiveData<Object>) data;
        // On the main thread the value is set at once; elsewhere postValue delivers it later on
        // the main thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            target.setValue(value);
        } else {
            target.postValue(value);
        }
    }

    /** A cart call: its reply's cart is shown, a failure goes to getError. */
    private interface CartCall {
        Response run(SessionStore api);
    }

    private void changeCart(final CartCall call) {
        // Before init or addOrder there is no card, and the call is dropped without any reply.
        if (cardId == null) {
            return;
        }
        final SessionStore api = api();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = call.run(api);
                // A reply with status true but no Cart object is treated as a failure.
                if (response.status && response.data instanceof Cart) {
                    applyCart((Cart) response.data);
                } else {
                    error.postValue(failure(response));
                }
            }
        });
    }

    private static ResultResponse failure(Response response) {
        // SessionStore answers "No connection" when no reply came.
        boolean noReply = "No connection".equals(response.msg);
        return new ResultResponse(noReply ? CODE_NO_CONNECTION : CODE_REFUSED, response.msg);
    }

    private void applyCart(Cart cart) {
        // Runs on the worker thread, hence postValue throughout. The count adds pieces, not lines:
        // lines with numorder 2 and 3 give 5.
        List<Order> items = cart.items != null ? cart.items : new ArrayList<Order>();
        int count = 0;
        for (Order item : items) {
            count += item.numorder;
        }
        currency = cart.currency != null ? cart.currency : "";
        // Prices fall back to the currency as their unit when the reply has none.
        unit = cart.unit != null ? cart.unit : currency;
        paymentMethods = cart.payment_methods != null ? cart.payment_methods : new ArrayList<PaymentMethod>();
        shipmentMethods = cart.shipment_methods != null ? cart.shipment_methods : new ArrayList<ShipmentMethod>();
        // A chosen method that is gone or inactive is replaced by the first active one, or by -1
        // when none is active; a choice that is still valid survives every cart refresh.
        if (findPayment(currentPaymentId) == null) {
            PaymentMethod first = firstActivePayment();
            currentPaymentId = first != null ? first.id : -1;
        }
        if (findShipment(currentShipmentId) == null) {
            ShipmentMethod first = firstActiveShipment();
            currentShipmentId = first != null ? first.id : -1;
        }
        // The server's address is used only while none is set, so an address given to placeOrder
        // is not overwritten.
        if ((address == null || address.isEmpty()) && cart.address != null) {
            address = cart.address;
        }
        ShipmentMethod shipment = getCurrentShipmentMethod();
        // The chosen shipment method gets the shared address when it has none; this changes the
        // object inside shipmentMethods.
        if (shipment != null && (shipment.address == null || shipment.address.isEmpty())) {
            shipment.address = address;
        }
        // Without an active shipment method the delivery fee is 0.
        orderDFee.postValue(shipment != null ? (float) shipment.fee : 0f);
        orderAllPrice.postValue(cart.total);
        ordersNumber.postValue(count);
        ordersData.postValue(items);
    }

    /** Fetches the cart. */
    public void updateCart() {
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                return api.getCart(cardId);
            }
        });
    }

    /** Puts one piece of the product into the cart. */
    public void addOrder(final Order order) {
        if (cardId == null) {
            // A product screen can start a cart without init, because the card is taken from the
            // product.
            cardId = order.cardId;
        }
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                return api.addCartItem(cardId, order.credit_product_id, 1);
            }
        });
    }

    /** One piece more of the product. */
    public void increaseItem(final String productId) {
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                return api.addCartItem(cardId, productId, 1);
            }
        });
    }

    /** One piece less of the product (the server keeps at least one). */
    public void decreaseItem(final String productId) {
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                // A decrease is an add of -1 pieces.
                return api.addCartItem(cardId, productId, -1);
            }
        });
    }

    /** Sets the number of pieces of the product. */
    public void setItemNumber(final String productId, final int number) {
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                return api.setCartItem(cardId, productId, number);
            }
        });
    }

    /** Takes the product out of the cart. */
    public void deleteItem(final String productId) {
        // Setting 0 pieces removes the line.
        setItemNumber(productId, 0);
    }

    /** Empties the cart (after its order was paid). */
    public void clearItem() {
        // The note is cleared even when there is no card and the server call is skipped.
        currentNote = "";
        changeCart(new CartCall() {
            @Override
            public Response run(SessionStore api) {
                return api.clearCart(cardId);
            }
        });
    }

    /** The cart changed elsewhere (an order was placed): fetches it and the order history again. */
    public void updateOrder(Context context) {
        updateCart();
        // The history view model exists only while some screen made it, so only a live one is
        // refreshed, and its refresh keeps the old list shown.
        OrderHistoryViewmodel history = OrderHistoryViewmodel.getInstance();
        if (history != null) {
            history.refresh(context);
        }
    }

    /** The order history put an order's products back into the cart: shows the cart as it is now. */
    public void updateCartStatus(CartUpdateResponse response) {
        // A null or successful response only refreshes the cart; a refused one also reports its
        // message with code 400.
        if (response != null && !response.status) {
            post(error, new ResultResponse(CODE_REFUSED, response.msg));
        }
        updateCart();
    }

    public LiveData<List<Order>> getOrdersData() {
        return ordersData;
    }

    /** The number of pieces in the cart (never null). */
    public LiveData<Integer> getOrdersNumber() {
        return ordersNumber;
    }

    /** The total of the cart's lines (never null). */
    public LiveData<Float> getOrderAllPrice() {
        return orderAllPrice;
    }

    /** The delivery fee of the chosen shipment method (never null). */
    public LiveData<Float> getOrderDFee() {
        return orderDFee;
    }

    public LiveData<String[]> getSuggestData() {
        return suggestData;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        post(error, null);
    }

    public String getCurrency() {
        return currency;
    }

    public String getUnit() {
        return unit;
    }

    public String getCurrentNote() {
        return currentNote;
    }

    public void setCurrentNote(String note) {
        currentNote = note;
    }

    /**
     * Inactive methods count as absent, so a chosen method that the shop has switched off reads as
     * null here and in getCurrentPaymentmethod.
     */
    private PaymentMethod findPayment(int id) {
        for (PaymentMethod method : paymentMethods) {
            if (method.id == id && method.isActive) {
                return method;
            }
        }
        return null;
    }

    private PaymentMethod firstActivePayment() {
        for (PaymentMethod method : paymentMethods) {
            if (method.isActive) {
                return method;
            }
        }
        return null;
    }

    private ShipmentMethod findShipment(int id) {
        for (ShipmentMethod method : shipmentMethods) {
            if (method.id == id && method.isActive) {
                return method;
            }
        }
        return null;
    }

    private ShipmentMethod firstActiveShipment() {
        for (ShipmentMethod method : shipmentMethods) {
            if (method.isActive) {
                return method;
            }
        }
        return null;
    }

    public List<PaymentMethod> getListPaymentmethod() {
        return paymentMethods;
    }

    public List<ShipmentMethod> getListShipmentmethod() {
        return shipmentMethods;
    }

    public PaymentMethod getCurrentPaymentmethod() {
        return findPayment(currentPaymentId);
    }

    public void setCurrentPaymentmethod(int id) {
        // The id is not checked: one that is unknown or inactive makes getCurrentPaymentmethod
        // null, and placeOrder then sends -1.
        currentPaymentId = id;
    }

    public ShipmentMethod getCurrentShipmentMethod() {
        return findShipment(currentShipmentId);
    }

    /** Chooses the shipment method; its fee becomes the delivery fee. */
    public void setCurrentShipmentmethod(int id) {
        currentShipmentId = id;
        ShipmentMethod shipment = findShipment(id);
        if (shipment != null && (shipment.address == null || shipment.address.isEmpty())) {
            shipment.address = address;
        }
        // An unknown or inactive id posts a fee of 0.
        post(orderDFee, shipment != null ? (float) shipment.fee : 0f);
    }

    /** The delivery address of the order placed last (or the one the server has for the user). */
    public String getAddress() {
        return address;
    }

    /**
     * Places the cart as an order with the note, the chosen methods and the delivery address. An
     * order paid with credits reports on getResult; one to be paid with LINE Pay opens LINE Pay
     * for the fragment (REQUEST_LINE_PAY); any other on getPlaceOrderResponse. A call that reaches
     * no server reports on getError.
     */
    public void placeOrder(final Fragment fragment, final Activity activity, String address) {
        // A null address keeps the stored one, which is then sent.
        if (address != null) {
            this.address = address;
        }
        // The note, methods and address are copied now, so changes made while the order waits in
        // the queue do not alter it.
        final String note = currentNote;
        final PaymentMethod payment = getCurrentPaymentmethod();
        final ShipmentMethod shipment = getCurrentShipmentMethod();
        final String shipTo = this.address;
        final SessionStore api = new SessionStore(activity, Urls.CLIENT_JSON_URL);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Response response = api.placeOrder(cardId, note, payment != null ? payment.id : -1,
                        shipment != null ? shipment.id : -1, shipTo);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onOrderPlaced(fragment, activity, response);
                    }
                });
            }
        });
    }

    private void onOrderPlaced(Fragment fragment, Activity activity, Response response) {
        // Only a call that got no reply goes to getError; a refusal from the server falls to the
        // last branch with status false.
        if (!response.status && "No connection".equals(response.msg)) {
            error.setValue(failure(response));
            return;
        }
        PlacedOrder order = response.data instanceof PlacedOrder ? (PlacedOrder) response.data : null;
        // A credit payment is settled with the order itself, so the result bundle uses code 200
        // and the cart is fetched again.
        if (response.status && order != null && "credit".equals(order.type)) {
            Bundle bundle = new Bundle();
            bundle.putBoolean("status", true);
            bundle.putString("msg", response.msg);
            bundle.putString("transaction_id", order.transaction_id);
            bundle.putInt("code", 200);
            result.setValue(bundle);
            updateCart();
        } else if (response.status && order != null && "linepay".equals(order.type)) {
            // LinePayActivity (Kotlin) is started by name.
            Intent intent = new Intent().setClassName(activity, "com.synera.cards.client.LinePayActivity");
            intent.putExtra("ARG_ORDERID", order.id);
            // The payment's outcome returns to the fragment's onActivityResult under
            // REQUEST_LINE_PAY; the order id travels as ARG_ORDERID.
            fragment.startActivityForResult(intent, REQUEST_LINE_PAY);
        } else {
            // Covers a refusal, a success of any other order type, and a success without a
            // PlacedOrder; in the last case the id is null.
            CartUpdateResponse placed = new CartUpdateResponse();
            placed.status = response.status;
            placed.id = order != null ? order.id : null;
            placed.msg = response.msg;
            placeOrderResponse.setValue(placed);
        }
    }

    public LiveData<CartUpdateResponse> getPlaceOrderResponse() {
        return placeOrderResponse;
    }

    public void resetPlaceOrderResponse() {
        post(placeOrderResponse, null);
    }

    /** The result of an order paid with credits: status, msg, transaction_id and code. */
    public LiveData<Bundle> getResult() {
        return result;
    }

    public void resetResult() {
        post(result, null);
    }

    /**
     * Reserves the LINE Pay payment of the placed order; its payment URL comes on getLineResponse
     * (the last order's URL is cleared first).
     */
    public void placeOrderLine(Context context, final String address, final String orderId) {
        // Cleared through post, which is synchronous on the main thread, so an observer does not
        // open the previous order's URL.
        post(lineResponse, null);
        final SessionStore api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = api.reserveOrderLinePay(orderId, address);
                if (response.status && response.data != null) {
                    lineResponse.postValue((String) response.data);
                } else {
                    Bundle bundle = new Bundle();
                    bundle.putString("url", "");
                    bundle.putBoolean("status", false);
                    resultAuthorize.postValue(bundle);
                }
            }
        });
    }

    /**
     * LINE Pay returned to the URL given (with the order_id of the order): asks the server whether
     * the payment went through. The answer comes on getResultAuthorize as url and status.
     */
    public void checkLinePayResult(Context context, final String url) {
        final SessionStore api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        // A URL without order_id gives null, which is still sent to the server.
        final String orderId = Uri.parse(url).getQueryParameter("order_id");
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = api.confirmOrderLinePay(orderId);
                Bundle bundle = new Bundle();
                bundle.putString("url", url);
                bundle.putBoolean("status", response.status);
                resultAuthorize.postValue(bundle);
            }
        });
    }

    /** The payment URL of the reserved LINE Pay payment. */
    public LiveData<String> getLineResponse() {
        return lineResponse;
    }

    /** The answer of checkLinePayResult: url and status. */
    public LiveData<Bundle> getResultAuthorize() {
        return resultAuthorize;
    }

    public void resetAuthorize() {
        post(resultAuthorize, null);
    }
}
