/*
 * Plain holder of one past order as listed in the order history of a card's shop.
 */
package com.synera.cards.client.models;

/** A placed order in the order history. */
public class CartOrder {
    public String id;
    /** Last change, epoch seconds. */
    public long update_date;
    /** Status code ("P" pending, ...) and its display name. */
    public String status;
    public String status_name;
    public String image;
}
