package app.cards.listeners;

import com.synera.cards.client.models.Order;

/**
 * What a product list (OrderAdapter, OrderListAdapter) asks of its screen: open a product's detail,
 * or act on it (try it on, or put it in the cart).
 */
public interface OrderActionListener {

    /** The product was tapped: show its detail. */
    void openOrderDetail(Order order);

    /** The product's action was tapped: try it on, or add it to the cart. */
    void onAddOrder(Order order);

    /** The list shown has changed. */
    default void onListChanged() {
    }
}
