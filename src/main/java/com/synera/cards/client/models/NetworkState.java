/*
 * Immutable value for a paged list's load state. LOADED and LOADING are shared constants, and
 * error makes a fresh FAILED instance for each message.
 */
package com.synera.cards.client.models;

/** The state of a paged list's network load, with the error message when it failed. */
public class NetworkState {
    public static final NetworkState LOADED = new NetworkState(Status.SUCCESS, null);
    public static final NetworkState LOADING = new NetworkState(Status.RUNNING, null);

    public final Status status;
    public final String msg;

    public NetworkState(Status status, String msg) {
        this.status = status;
        this.msg = msg;
    }

    public static NetworkState error(String msg) {
        return new NetworkState(Status.FAILED, msg);
    }

    @Override
    public String toString() {
        // The message is appended only when present: error("timeout") prints the FAILED status
        // followed by ", timeout" inside the braces.
        return "NetworkState{" + status + (msg != null ? ", " + msg : "") + "}";
    }
}
