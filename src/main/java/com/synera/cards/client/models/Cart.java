/*
 * Plain holder of a shop cart reply. OrderNGViewmodel.applyCart reads it, treating any null list
 * as empty and a null unit as the currency.
 */
package com.synera.cards.client.models;

import java.util.ArrayList;

/**
 * The user's cart in a card's shop: its lines (products with numorder pieces), their total, the
 * currency and unit prices are shown in, the ways to pay and deliver, and the delivery address
 * used last.
 */
public class Cart {
    public ArrayList<Order> items;
    public float total;
    public String currency;
    public String unit;
    public ArrayList<PaymentMethod> payment_methods;
    public ArrayList<ShipmentMethod> shipment_methods;
    public String address;
}
