/*
 * Lets a ViewModelProvider build a ShopHomeViewmodel with constructor arguments, which the
 * provider's default factory cannot supply.
 */
package com.synera.cards.client.models;

import androidx.annotation.NonNull;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

/** Makes the ShopHomeViewmodel of one card. */
public class ShopHomeViewmodelFactory implements ViewModelProvider.Factory {

    private final String cardName;
    private final String cardId;

    public ShopHomeViewmodelFactory(String cardName, String cardId) {
        this.cardName = cardName;
        this.cardId = cardId;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // modelClass is ignored: every request gets a ShopHomeViewmodel for the stored card, so
        // this factory suits only that class.
        return (T) new ShopHomeViewmodel(cardName, cardId);
    }
}
