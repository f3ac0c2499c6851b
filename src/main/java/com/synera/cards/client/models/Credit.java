/*
 * Plain holder of one credit balance; CreditResponse carries a list of them.
 */
package com.synera.cards.client.models;

/** A credit the user holds on a card: its id (cdid), name, unit and balance. */
public class Credit {
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public double amount;
}
