/*
 * Plain holder of three public strings; nothing here checks type, and each field stays null until
 * assigned.
 */
package com.synera.cards.client.models;

/**
 * A cart placed as an order: the order's id and the kind of payment it waits for ("credit": paid
 * with the card's credits, transaction_id naming the credit transaction; "linepay": to be paid
 * with LINE Pay; anything else: paid on delivery or at the shop).
 */
public class PlacedOrder {
    public String id;
    public String type;
    public String transaction_id;
}
