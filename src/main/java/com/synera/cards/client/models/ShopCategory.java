/*
 * Plain holder of two public strings; nothing here checks the id's format.
 */
package com.synera.cards.client.models;

/** A category of a card's shop; the id is a decimal number. */
public class ShopCategory {
    public String id;
    public String name;
}
