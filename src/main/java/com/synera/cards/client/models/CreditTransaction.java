/*
 * Plain holder of one entry of CreditHistory.transactions; at must be multiplied by 1000 for a
 * Java Date.
 */
package com.synera.cards.client.models;

/** A credit transaction: what it was, its id, the amount (negative when used) and when (epoch seconds). */
public class CreditTransaction {
    public String name;
    public String transaction_id;
    public double amount;
    public long at;
}
