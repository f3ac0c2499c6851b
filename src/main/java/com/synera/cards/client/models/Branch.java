/*
 * Plain holder of one merchant branch with its contact details and its map position as lat and lon
 * doubles.
 */
package com.synera.cards.client.models;

/** A branch (shop location) of a card's merchant. */
public class Branch {
    public String id;
    /** The card the branch belongs to. */
    public String card_id;
    public String name;
    public String address;
    public String tel;
    public double lat;
    public double lon;
}
