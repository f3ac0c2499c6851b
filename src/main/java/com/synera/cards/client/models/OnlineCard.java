/*
 * Plain holder of one store card. InformationFragment fills only id, name and price before handing
 * it to PaymentProcess.
 */
package com.synera.cards.client.models;

/** A card of the online store: its id ("OL..."), name, price and the user's subscription state. */
public class OnlineCard {
    public String id;
    public String name;
    public String description;
    /** The subscription price (0 = free). */
    public int price;
    public boolean isSubscribed;
    /** Whether the user may subscribe without the merchant. */
    public boolean selfSubscribe;
    public int onlineStatus;
    /** The subscription's end, epoch seconds. */
    public long expireStatus;
}
