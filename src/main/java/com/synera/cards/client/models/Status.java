/*
 * Tells a list whether its paged load is under way, done or failed.
 */
package com.synera.cards.client.models;

/** The state of a paged load. */
public enum Status {
    RUNNING,
    SUCCESS,
    FAILED
}
