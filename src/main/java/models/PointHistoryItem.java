/*
 * One history row as PointHistoryLoader builds it with Gson, which fills these fields from the
 * JSON keys of the same names.
 */
package models;

/** One entry of a card's point history: points received ("G") or used ("U"). */
public class PointHistoryItem {
    /** The transaction id. */
    public String tid;
    /** The points received (positive) or used. */
    public int point;
    /** "G" received, "U" used. */
    public String type;
    public String remark;
    /** Epoch seconds. */
    public long created;
}
