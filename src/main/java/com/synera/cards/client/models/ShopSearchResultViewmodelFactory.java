/*
 * Hands the ViewModelProvider one search-result model per card, built from the card's name, id and
 * the Context given when the factory is made.
 */
package com.synera.cards.client.models;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** Makes the ShopSearchResultViewmodel of one card. */
public class ShopSearchResultViewmodelFactory implements ViewModelProvider.Factory {

    private final String cardName;
    private final String cardId;
    private final Context context;

    public ShopSearchResultViewmodelFactory(String cardName, String cardId, Context context) {
        this.cardName = cardName;
        this.cardId = cardId;
        this.context = context;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is not looked at and the cast is unchecked, so this factory must only be
        // asked for a ShopSearchResultViewmodel.
        return (T) new ShopSearchResultViewmodel(cardName, cardId, context);
    }
}
