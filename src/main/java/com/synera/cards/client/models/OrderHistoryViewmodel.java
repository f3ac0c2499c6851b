/*
 * Fetches a card's order history on a background thread and publishes it through LiveData, with
 * failures on a separate error LiveData. Every instance joins a static list when built and leaves
 * it in onCleared. The static instance points at the newest member, or at the one last passed to
 * init, and OrderNGViewmodel.updateOrder reaches the history that way to refresh it after a
 * purchase. init must run before any load, since load does nothing without a card.
 */
package com.synera.cards.client.models;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;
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
 * The user's orders in a card's shop. getOrderHistory holds null while they are being fetched for
 * the first time and an empty list when there are none. The shop screen makes it; the my-orders
 * page reaches the same one through {@link #getInstance()} (the newest one still in use).
 */
public class OrderHistoryViewmodel extends AndroidViewModel {

    private static final List<OrderHistoryViewmodel> inUse = new ArrayList<>();
    private static OrderHistoryViewmodel instance;
    /**
     * One worker thread shared by every instance, so fetches run one at a time in the order they
     * were asked for.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private final MutableLiveData<List<CartOrder>> orderHistory = new MutableLiveData<>();
    private final MutableLiveData<ResultResponse> error = new MutableLiveData<>();
    private String cardId;

    public OrderHistoryViewmodel(@NonNull Application application) {
        super(application);
        synchronized (inUse) {
            inUse.add(this);
            instance = this;
        }
    }

    public static OrderHistoryViewmodel getInstance() {
        return instance;
    }

    @Override
    protected void onCleared() {
        synchronized (inUse) {
            inUse.remove(this);
            // The newest remaining instance takes over; with none left getInstance returns null,
            // so callers must check for it.
            instance = inUse.isEmpty() ? null : inUse.get(inUse.size() - 1);
        }
    }

    /** Sets the card and fetches its orders. */
    public void init(Context context, String cardId) {
        this.cardId = cardId;
        synchronized (inUse) {
            instance = this;
        }
        reloadOrderHistory(context);
    }

    /** Fetches the orders again, keeping the ones shown until the new ones come. */
    public void refresh(Context context) {
        load(context);
    }

    /** Shows loading, then fetches the orders again. */
    public void reloadOrderHistory(Context context) {
        // setValue must be called on the main thread, so reloadOrderHistory, init and resetError
        // may only be called there; refresh leaves the list as it is and has no such limit.
        orderHistory.setValue(null);
        load(context);
    }

    @SuppressWarnings("unchecked")
    private void load(Context context) {
        if (cardId == null) {
            return;
        }
        final SessionStore api = new SessionStore(context != null ? context : getApplication(), Urls.CLIENT_JSON_URL);
        // The card is copied so that a later init with another card does not change a request that
        // is already queued.
        final String card = cardId;
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Response response = api.getOrderHistory(card);
                if (response.status) {
                    orderHistory.postValue(response.data != null ? (List<CartOrder>) response.data : new ArrayList<CartOrder>());
                } else {
                    // The "No connection" message maps to code 123, and any other failure maps to
                    // 400.
                    boolean noReply = "No connection".equals(response.msg);
                    error.postValue(new ResultResponse(noReply ? OrderNGViewmodel.CODE_NO_CONNECTION
                            : OrderNGViewmodel.CODE_REFUSED, response.msg));
                }
            }
        });
    }

    public LiveData<List<CartOrder>> getOrderHistory() {
        return orderHistory;
    }

    public LiveData<ResultResponse> getError() {
        return error;
    }

    public void resetError() {
        error.setValue(null);
    }
}
