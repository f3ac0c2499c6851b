/*
 * Plain holder used both for a shop product and for a cart line; it is Serializable, so it can be
 * put into an Intent or a Bundle. numorder matters only in a cart, where applyCart adds it into
 * the cart's piece count.
 */
package com.synera.cards.client.models;

import java.io.Serializable;

/** A shop product, and in the cart an ordered line of it (numorder pieces). */
public class Order implements Serializable {
    public String credit_product_id;
    public String cardId;
    public String product_name;
    public String description;
    public String image;
    public String image_try;
    public String image_logo;
    public float product_price;
    public float product_price_beforediscount;
    public String currency;
    public int numorder;
    public boolean hasTry;
    public boolean canbuy;
}
