/*
 * Plain holder of one credit's balance and its transactions; now stays the server's string as sent
 * and is not parsed here.
 */
package com.synera.cards.client.models;

import java.util.ArrayList;

/**
 * One credit the user holds on a card with its history: balance (amount), the server's time of
 * the balance (now), name, unit, whether more can be bought, and the transactions, newest first.
 */
public class CreditHistory {
    public String cdid;
    public String credit_name;
    public String credit_unit;
    public double amount;
    public String now;
    public boolean canbuy;
    public ArrayList<CreditTransaction> transactions;
}
