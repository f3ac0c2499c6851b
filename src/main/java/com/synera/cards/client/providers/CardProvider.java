/*
 * Serves the app's SQLite tables through content URIs under the com.synera.cards.coral authority.
 * onCreate fills the UriMatcher and fetches the CardDatabase, and every other method relies on it
 * having run. getTableName turns each URI into a table name or join clause, with unknown paths
 * falling back to "card". query, insert, update and delete pass the caller's selection straight to
 * that table and announce changes through the ContentResolver, while applyBatch runs a list of
 * operations inside one database transaction.
 */
package com.synera.cards.client.providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.util.Log;

import app.api.CardDatabase;

import java.util.ArrayList;

public class CardProvider extends ContentProvider {
	/**
	 * The Uris from cardsUri through postCommentUri each match a list code and an item code (the
	 * "/#" form) registered in onCreate.
	 */
	public static final Uri cardsUri = Uri
			.parse("content://com.synera.cards.coral/cards");
	public static final Uri categoriesUri = Uri
			.parse("content://com.synera.cards.coral/categories");
	public static final Uri cardsOnlineUri = Uri
			.parse("content://com.synera.cards.coral/cardsonline");
	public static final Uri feedsUri = Uri
			.parse("content://com.synera.cards.coral/feeds");
	public static final Uri feedsJoinUri = Uri
			.parse("content://com.synera.cards.coral/feedsjoin");
	public static final Uri imagesRealUri = Uri
			.parse("content://com.synera.cards.coral/images_real");
	public static final Uri imageTmpUri = Uri
			.parse("content://com.synera.cards.coral/image_tmp");
	public static final Uri newsUri = Uri
			.parse("content://com.synera.cards.coral/news");
	public static final Uri msgsUri = Uri
			.parse("content://com.synera.cards.coral/msgs");
	public static final Uri commentFeedsUri = Uri
			.parse("content://com.synera.cards.coral/commentfeeds");
	public static final Uri couponFeedsUri = Uri
			.parse("content://com.synera.cards.coral/couponfeeds");
	public static final Uri couponFeedsValidUri = Uri
			.parse("content://com.synera.cards.coral/couponfeeds_valid");
	public static final Uri couponFeedsInvalidUri = Uri
			.parse("content://com.synera.cards.coral/couponfeeds_invalid");
	public static final Uri postCommentUri = Uri
			.parse("content://com.synera.cards.coral/postcomment");
	// Stores the welcome screen clears with the cards when no account is left. No table holds
	// them: the matcher knows none of these paths, so they resolve to "card".
	public static final Uri DESIGNS_URI = Uri.parse("content://com.synera.cards.coral/designs");
	public static final Uri PLASTICS_URI = Uri.parse("content://com.synera.cards.coral/plastics");
	public static final Uri ASSET_URI = Uri.parse("content://com.synera.cards.coral/assets");
	public static final Uri LOCATION_URI = Uri.parse("content://com.synera.cards.coral/locations");
	public static final Uri CONTACT_URI = Uri.parse("content://com.synera.cards.coral/contacts");
	public static final Uri PROFILE_URI = Uri.parse("content://com.synera.cards.coral/profiles");
	public static final Uri CARD_AUTHORIZED_URI = Uri.parse("content://com.synera.cards.coral/cardauthorized");
	/**
	 * All four fields are set only in onCreate; no method guards against them being null.
	 */
	private Context context;
	private ContentResolver contentResolver;
	private CardDatabase database;
	private UriMatcher uriMatcher;

	/**
	 * Both codes of a pair map to one table, so .../feeds/5 (code 8) names the same table as
	 * .../feeds (code 7); the trailing id adds no row filter, only the caller's selection does.
	 * NO_MATCH (-1) and any unlisted code fall through to the final return and use "card".
	 */
	private String getTableName(Uri uri) {
		int matchCode = this.uriMatcher.match(uri);
		switch (matchCode) {
			case 17:
			case 18:
				return "feedscomment";
			case 19:
			case 20:
				return "feedscoupon";
			case 25:
			case 26:
				return "feedscoupon_valid";
			case 27:
			case 28:
				return "feedscoupon_invalid";
			case 21:
			case 22:
				// postCommentUri resolves to comment_feed, a different table from the feedscomment
				// table behind commentFeedsUri.
				return "comment_feed";
			case 9:
			case 10:
				return "image";
			case 11:
			case 12:
				return "tmp_image";
			case 7:
			case 8:
				return "feeds";
			case 23:
			case 24:
				// The join is returned as the table expression, so feedsjoin queries can read
				// columns of both feeds and card for rows paired on card_id.
				return "feeds INNER JOIN card on feeds.card_id=card.card_id ";
			case 1:
			case 2:
				return "card";
			case 5:
			case 6:
				return "cards_online";
			case 3:
			case 4:
				return "categories";
			case 13:
			case 14:
				return "news";
			case 15:
			case 16:
				return "cards_msg";
		}
		return "card";
	}

	/**
	 * All operations run in one transaction, from the first index to the last, so that an operation
	 * can refer back to an earlier one's result. If an OperationApplicationException occurs, the
	 * transaction is not marked successful and is rolled back, and the exception is thrown on.
	 */
	public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
		int numOperations = operations.size();
		ContentProviderResult[] results = new ContentProviderResult[numOperations];
		// Any other runtime exception also leaves the transaction unmarked, so the finally block
		// rolls it back too; it propagates without the log line.
		SQLiteDatabase db = this.database.getWritableDatabase();
		db.beginTransaction();
		try {
			for (int i = 0; i < numOperations; i++) {
				results[i] = operations.get(i).apply(this, results, i);
			}
			db.setTransactionSuccessful();
		} catch (OperationApplicationException e) {
			Log.d("error", "batch failed: " + e.getLocalizedMessage());
			throw e;
		} finally {
			db.endTransaction();
		}
		return results;
	}

	public int delete(Uri uri, String selection, String[] selectionArgs) {
		SQLiteDatabase db = this.database.getWritableDatabase();
		// Observers of the exact uri are notified even when nothing matched and the count is 0.
		int deleteCount = db.delete(getTableName(uri), selection, selectionArgs);
		this.contentResolver.notifyChange(uri, null);
		return deleteCount;
	}

	/**
	 * Answers with the same string getTableName gives, e.g. "feeds" for feedsUri.
	 */
	public String getType(Uri uri) {
		return getTableName(uri);
	}

	public Uri insert(Uri uri, ContentValues values) {
		SQLiteDatabase db = this.database.getWritableDatabase();
		// CONFLICT_REPLACE removes any row that clashes on a unique or primary key before
		// inserting, so re-inserting a known record acts as an update; a result of -1 means the
		// insert failed, and then no change is announced.
		long rowId = db.insertWithOnConflict(getTableName(uri), null, values,
				SQLiteDatabase.CONFLICT_REPLACE);
		if (rowId != -1) {
			this.contentResolver.notifyChange(uri, null);
		}
		// The returned Uri is always built on cardsUri whatever table was written: row 12 gives
		// .../cards/12, and a failed insert gives .../cards/-1.
		return Uri.parse(cardsUri + "/" + rowId);
	}

	public boolean onCreate() {
		this.context = getContext();
		this.contentResolver = this.context.getContentResolver();
		this.database = CardDatabase.getInstance(this.context);
		// NO_MATCH makes any unregistered path match as -1, which getTableName turns into "card";
		// each path is registered twice, bare and with a trailing numeric id.
		this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		this.uriMatcher.addURI("com.synera.cards.coral", "cards", 1);
		this.uriMatcher.addURI("com.synera.cards.coral", "cards/#", 2);
		this.uriMatcher.addURI("com.synera.cards.coral", "categories", 3);
		this.uriMatcher.addURI("com.synera.cards.coral", "categories/#", 4);
		this.uriMatcher.addURI("com.synera.cards.coral", "cardsonline", 5);
		this.uriMatcher.addURI("com.synera.cards.coral", "cardsonline/#", 6);
		this.uriMatcher.addURI("com.synera.cards.coral", "commentfeeds", 17);
		this.uriMatcher.addURI("com.synera.cards.coral", "commentfeeds/#", 18);
		this.uriMatcher.addURI("com.synera.cards.coral", "couponfeeds", 19);
		this.uriMatcher.addURI("com.synera.cards.coral", "couponfeeds/#", 20);
		this.uriMatcher.addURI("com.synera.cards.coral", "feeds", 7);
		this.uriMatcher.addURI("com.synera.cards.coral", "feeds/#", 8);
		this.uriMatcher.addURI("com.synera.cards.coral", "feedsjoin", 23);
		this.uriMatcher.addURI("com.synera.cards.coral", "feedsjoin/#", 24);
		this.uriMatcher.addURI("com.synera.cards.coral", "images_real", 9);
		this.uriMatcher.addURI("com.synera.cards.coral", "images_real/#", 10);
		this.uriMatcher.addURI("com.synera.cards.coral", "image_tmp", 11);
		this.uriMatcher.addURI("com.synera.cards.coral", "image_tmp/#", 12);
		this.uriMatcher.addURI("com.synera.cards.coral", "news", 13);
		this.uriMatcher.addURI("com.synera.cards.coral", "news/#", 14);
		this.uriMatcher.addURI("com.synera.cards.coral", "msgs", 15);
		this.uriMatcher.addURI("com.synera.cards.coral", "msgs/#", 16);
		this.uriMatcher.addURI("com.synera.cards.coral", "postcomment", 21);
		this.uriMatcher.addURI("com.synera.cards.coral", "postcomment/#", 22);
		this.uriMatcher.addURI("com.synera.cards.coral", "couponfeeds_valid", 25);
		this.uriMatcher.addURI("com.synera.cards.coral", "couponfeeds_valid/#", 26);
		this.uriMatcher.addURI("com.synera.cards.coral", "couponfeeds_invalid", 27);
		this.uriMatcher.addURI("com.synera.cards.coral", "couponfeeds_invalid/#", 28);
		return false;
	}

	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(getTableName(uri));

		// Strict mode makes the builder check the selection on its own before running it, so a
		// selection that tries to close the WHERE clause early is rejected.
		queryBuilder.setStrict(true);
		SQLiteDatabase db = this.database.getWritableDatabase();
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null,
				sortOrder);
		// Registering uri here lets a later notifyChange on that same uri reach observers of this
		// cursor.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		SQLiteDatabase db = this.database.getWritableDatabase();
		int rowsUpdated = db.update(getTableName(uri), values, selection, selectionArgs);
		// Notification is skipped when no row changed, while this thread has a transaction open,
		// or while this thread holds the database lock; only an update outside all three cases
		// reaches observers.
		if (!db.inTransaction() && !db.isDbLockedByCurrentThread() && rowsUpdated > 0) {
			Log.d("mymy content provider update data", uri.getPath());
			this.contentResolver.notifyChange(uri, null);
		}
		return rowsUpdated;
	}
}
