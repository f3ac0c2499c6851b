/*
 * Plain holder whose data field is untyped, so every reader casts it, as the view models and the
 * data source here do.
 */
package com.synera.cards.client.models;

/** A backend reply as SessionStore returns it: its status, its message and its parsed data. */
public class Response {
    public boolean status;
    public String msg;
    /** The reply's data, of the type the call names (for example an ArrayList of Order). */
    public Object data;
}
