/*
 * Result of PointHistoryLoader: on failure only success is set, to false, and items stays null; on
 * success items is a list, possibly empty.
 */
package models;

import java.util.List;

/**
 * A card's points as the history screen shows them: the balance (or, filtered, the total received
 * or used), the points about to expire, and the history entries (PointHistoryItem).
 */
public class PointSummary {
    /** False when the server could not be asked or refused. */
    public boolean success;
    /** The history entries; null leaves the shown list as it is. */
    public List items;
    public int point;
    /** Points about to expire; 0 when none. */
    public int expirePoint;
}
