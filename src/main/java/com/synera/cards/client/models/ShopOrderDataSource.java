/*
 * Factory captures one search (card, keyword, category and a state sink) and builds a fresh data
 * source from it whenever the paging library asks, as it does after invalidation. Each source
 * fetches synchronously with its own SessionStore on the paging library's background thread, which
 * is why states go out with postValue. Pages hold at most PAGE_SIZE items and are keyed by page
 * number, and a short page ends the list. A failed fetch posts its message and then gives the
 * pager an empty page, which also ends the list.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;
import androidx.paging.DataSource;
import androidx.paging.PageKeyedDataSource;

import app.api.SessionStore;
import app.api.Urls;

import java.util.ArrayList;
import java.util.List;

/**
 * The products of a card's shop that match a keyword and a category, fetched from the server a
 * page at a time (page numbers from 0). Each fetch posts its state to networkState: RUNNING, then
 * SUCCESS, or FAILED with the server's message.
 */
public class ShopOrderDataSource extends PageKeyedDataSource<Integer, Order> {

    /** Makes a new source (of the same search) each time the list is refreshed. */
    public static class Factory extends DataSource.Factory<Integer, Order> {
        private final Context context;
        private final String cardId;
        private final String keyword;
        private final String category;
        private final MutableLiveData<NetworkState> networkState;

        public Factory(Context context, String cardId, String keyword, String category, MutableLiveData<NetworkState> networkState) {
            // Keeps only the application context, so the factory, which outlives each source,
            // holds no activity.
            this.context = context.getApplicationContext();
            this.cardId = cardId;
            this.keyword = keyword;
            this.category = category;
            this.networkState = networkState;
        }

        @NonNull
        @Override
        public DataSource<Integer, Order> create() {
            return new ShopOrderDataSource(context, cardId, keyword, category, networkState);
        }
    }

    /**
     * Serves both as the page size sent to the server and as the end test: a page shorter than
     * this is the last one.
     */
    public static final int PAGE_SIZE = 10;

    private final SessionStore api;
    private final String cardId;
    private final String keyword;
    private final String category;
    private final MutableLiveData<NetworkState> networkState;

    public ShopOrderDataSource(Context context, String cardId, String keyword, String category, MutableLiveData<NetworkState> networkState) {
        // Each source gets its own store, so a refreshed list uses a new one along with its new
        // source.
        this.api = new SessionStore(context, Urls.CLIENT_JSON_URL);
        this.cardId = cardId;
        this.keyword = keyword;
        this.category = category;
        this.networkState = networkState;
    }

    /** The page's products, or null when the fetch failed. */
    @SuppressWarnings("unchecked")
    private List<Order> fetch(int page, int size) {
        // networkState may be null, as it is for the shop home lists; every state post is then
        // skipped.
        if (networkState != null) {
            networkState.postValue(NetworkState.LOADING);
        }
        Response response = api.searchOrders(cardId, keyword, category, page, size);
        if (!response.status) {
            if (networkState != null) {
                networkState.postValue(NetworkState.error(response.msg));
            }
            return null;
        }
        if (networkState != null) {
            networkState.postValue(NetworkState.LOADED);
        }
        // A successful reply with no data counts as an empty page; any other data is taken as a
        // List of Order without a check.
        return response.data == null ? new ArrayList<Order>() : (List<Order>) response.data;
    }

    @Override
    public void loadInitial(@NonNull LoadInitialParams<Integer> params, @NonNull LoadInitialCallback<Integer, Order> callback) {
        // Always asks for page 0 with PAGE_SIZE, ignoring the requested initial size.
        List<Order> orders = fetch(0, PAGE_SIZE);
        if (orders == null) {
            // A failure is handed on as an empty first page, so the list shows nothing and asks
            // for no more.
            orders = new ArrayList<>();
        }
        // With no previous key, loadBefore is never called. Example: 10 items give next key 1,
        // while 7 items give null and the list ends.
        callback.onResult(orders, null, orders.size() < PAGE_SIZE ? null : 1);
    }

    @Override
    public void loadBefore(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
        // Lists start at page 0: there is nothing before it.
    }

    @Override
    public void loadAfter(@NonNull LoadParams<Integer> params, @NonNull LoadCallback<Integer, Order> callback) {
        // params.key is the page number set by the previous load; page 1 follows page 0.
        List<Order> orders = fetch(params.key, PAGE_SIZE);
        if (orders == null) {
            orders = new ArrayList<>();
        }
        // Example: key 2 with 10 items gives next key 3. If the true end falls exactly on a full
        // page, one more fetch returns 0 items and ends the list; a failure ends it too.
        callback.onResult(orders, orders.size() < PAGE_SIZE ? null : params.key + 1);
    }
}
