/*
 * Holds the SQL statement creating a news table of eight columns.
 */
package app.api;

public class NewsTableSchema {

	public static final String CREATE_NEWS_TABLE =
		    "CREATE TABLE news(card_id TEXT ,card_name TEXT ,created INTEGER ,img_path TEXT ,link TEXT ,news_id TEXT ,size TEXT ,type TEXT);";

}
