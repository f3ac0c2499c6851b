/*
 * Plain holder of one news row; created is the row's creation time kept as a long.
 */
package com.synera.cards.client.models;

/** A news item of one of the user's cards, as the news table keeps it. */
public class News {
    public String news_id;
    public String card_id;
    public String card_name;
    public String img_path;
    public String link;
    public String size;
    public String type;
    public long created;
}
