/*
 * Each init starts a new ShopCategoriesTask, and its callback overwrites the single LiveData
 * value, so observers see only the latest fetch to finish.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import app.task.ShopCategoriesTask;

import java.util.List;

/**
 * The categories of a card's shop, fetched by ShopCategoriesTask. getCategory holds null when the
 * fetch failed.
 */
public class ShopCategoryViewmodel extends ViewModel implements ShopCategoriesTask.ShopCategoriesListener {

    private final MutableLiveData<List<ShopCategory>> category = new MutableLiveData<>();

    /** Fetches the card's categories (again). */
    public void init(Context context, String cardId) {
        // execute() uses AsyncTask's default serial executor, so repeated inits run their fetches
        // one after another.
        new ShopCategoriesTask(context, this, cardId).execute();
    }

    @Override
    public void onShopFinished(boolean success, String msg, List<ShopCategory> data) {
        // The failure message is dropped; observers learn of a failure only from the null value.
        category.setValue(success ? data : null);
    }

    public LiveData<List<ShopCategory>> getCategory() {
        return category;
    }
}
