/*
 * Plain holder of one credit package. price is a boxed Double, so it may be null and must be
 * checked before unboxing.
 */
package com.synera.cards.client.models;

/** A credit package for sale: its price, the credit it gives and the ways it can be paid. */
public class CreditsPrice {
    public String id;
    public String name;
    public Double price;
    public String currency;
    public double credit_value;
    public boolean canbuy;
    public boolean usingline;
    public boolean usingomise;
}
