/*
 * Holds one card and, after init, three paged lists that share the page size and the data source
 * factory and differ only in the keyword sent to the search. Their sources get no category and no
 * networkState, so fetch failures reach no observer and show up as empty or shortened lists. The
 * getters return null until init runs, and each init replaces all three lists, so observers must
 * attach to the new ones.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;

/**
 * The three product lists of a card's shop home: hot, recommended and all, each fetched a page at
 * a time. init builds them anew (a pull-to-refresh fetches them again).
 */
public class ShopHomeViewmodel extends ViewModel {

    private final String cardName;
    private final String cardId;
    private LiveData<PagedList<Order>> orderHot;
    private LiveData<PagedList<Order>> orderRecommend;
    private LiveData<PagedList<Order>> orderAll;

    public ShopHomeViewmodel(String cardName, String cardId) {
        this.cardName = cardName;
        this.cardId = cardId;
    }

    public void init(Context context) {
        // Each keyword is passed unchanged as the search keyword of its list's data source.
        orderHot = list(context, "#hot");
        orderRecommend = list(context, "#recommended");
        orderAll = list(context, "#*");
    }

    private LiveData<PagedList<Order>> list(Context context, String keyword) {
        PagedList.Config config = new PagedList.Config.Builder()
                .setPageSize(ShopOrderDataSource.PAGE_SIZE)
                .setEnablePlaceholders(false)
                .build();
        // With a null networkState, ShopOrderDataSource skips every state post for these lists.
        return new LivePagedListBuilder<>(new ShopOrderDataSource.Factory(context, cardId, keyword, null, null), config).build();
    }

    public String getCardName() {
        return cardName;
    }

    public String getCardId() {
        return cardId;
    }

    public LiveData<PagedList<Order>> getOrderHot() {
        return orderHot;
    }

    public LiveData<PagedList<Order>> getOrderRecommend() {
        return orderRecommend;
    }

    public LiveData<PagedList<Order>> getOrderAll() {
        return orderAll;
    }
}
