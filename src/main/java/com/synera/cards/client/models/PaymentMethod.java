/*
 * Plain data holder with public fields and no checks.
 */
package com.synera.cards.client.models;

/** A way to pay for a shop order. */
public class PaymentMethod {
    public int id;
    public boolean isActive;
    public String name;
    public String remark;
}
