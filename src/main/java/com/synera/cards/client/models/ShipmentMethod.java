/*
 * Plain data holder; nothing here checks the id, the fee or whether address is set.
 */
package com.synera.cards.client.models;

/** A way to deliver a shop order; ids above 1 ship to the address. */
public class ShipmentMethod {
    public int id;
    public boolean isActive;
    public String name;
    public String remark;
    public double fee;
    public String address;
}
