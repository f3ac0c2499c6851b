/*
 * Plain holder of a credits reply; when status is false, code and msg tell why no list came.
 */
package com.synera.cards.client.models;

import java.util.ArrayList;

/** The reply with the credits the user holds on a card. */
public class CreditResponse {
    public boolean status;
    public String msg;
    /** The reply's code: 252 when the user is not a member of the card, 123 without a connection. */
    public int code;
    public ArrayList<Credit> data;
}
