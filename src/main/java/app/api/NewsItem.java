/*
 * Plain holder filled field by field; nothing here checks or defaults the values.
 */
package app.api;

/**
 * One news item of the news grid: the columns it spans, its link, title (the card's name), image
 * path and card id.
 */
public class NewsItem {
    public int span;
    public String link;
    public String title;
    public String imagePath;
    public String cardId;
}
