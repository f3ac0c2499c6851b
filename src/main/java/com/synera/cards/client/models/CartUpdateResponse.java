/*
 * Plain result holder; it is Serializable, so it can be put into an Intent or a Bundle.
 */
package com.synera.cards.client.models;

import java.io.Serializable;

/** The result of placing the cart as an order: the order id and the server's message. */
public class CartUpdateResponse implements Serializable {
    public boolean status;
    public String id;
    public String msg;
}
