/*
 * Each update builds a new paged list for one keyword and category. All of these lists share one
 * networkState, which is exposed as it is. getOrder returns null until update has run.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

/**
 * The products of a card's shop found for a keyword and a category, fetched a page at a time.
 * Each update starts a new search (a new list in getOrder); the state of its fetches goes to
 * getNetworkState.
 */
public class ShopSearchResultViewmodel extends ViewModel {

    private final String cardId;
    private final Context context;
    /**
     * Outlives every list: the sources of each update post into this same object, so observers of
     * getNetworkState attach only once.
     */
    private final MutableLiveData<NetworkState> networkState = new MutableLiveData<>();
    private LiveData<PagedList<Order>> order;

    public ShopSearchResultViewmodel(String cardName, String cardId, Context context) {
        this.cardId = cardId;
        // The application context is the fallback when update is given a null context.
        this.context = context.getApplicationContext();
    }

    /**
     * Searches the keyword (null: every product) in the category (null: any). The list of the
     * previous search is replaced; the owner's observers are registered on the new one.
     */
    public void update(LifecycleOwner owner, Context context, String keyword, String category) {
        // Keyword and category reach the source unchanged; unlike OrderViewmodel, nothing is
        // trimmed here and "-1" is not mapped to null.
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(ShopOrderDataSource.PAGE_SIZE)
                .setEnablePlaceholders(false)
                .build();
        // Assigns a new LiveData on every call, and nothing here moves observers across, so an
        // observer of an earlier getOrder result keeps the earlier search until it observes
        // getOrder again.
        order = new LivePagedListBuilder<>(new ShopOrderDataSource.Factory(
                context != null ? context : this.context, cardId, keyword, category, networkState), config).build();
    }

    public LiveData<PagedList<Order>> getOrder() {
        return order;
    }

    public LiveData<NetworkState> getNetworkState() {
        return networkState;
    }
}
