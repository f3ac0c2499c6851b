/*
 * Implemented by the checkout screen and called by its list adapters. The two default methods let
 * a screen without a note editor implement only hideNoteLayout.
 */
package app.cards.listeners;

import com.synera.cards.client.models.PaymentMethod;
import com.synera.cards.client.models.ShipmentMethod;

/**
 * What a cart list (CheckoutAdapter, CheckoutReviewAdapter) asks of the checkout screen that shows
 * it: changes to the cart items by product id, the note, and the chosen payment and shipment
 * methods.
 */
public interface CheckoutActions {

    void increaseItem(String productId);

    void decreaseItem(String productId);

    /** Sets the item's quantity to count. */
    void addItem(String productId, int count);

    void removeItem(String productId);

    /** Lets the user choose another payment method. */
    void showPaymentMethodDialog();

    /** Lets the user choose another shipment method. */
    void showShipmentMethodDialog();

    PaymentMethod getPaymentMethod();

    ShipmentMethod getShipmentMethod();

    String getCurrency();

    String getNote();

    void setNote(String note);

    void hideNoteLayout();

    /** Shows the note editor; a screen without one has nothing to show. */
    default void showNoteLayout() {
    }

    /** Closes the note editor, as hideNoteLayout does. */
    default void clearNoteLayout() {
        // A screen that overrides only hideNoteLayout gets the same behaviour here.
        hideNoteLayout();
    }
}
