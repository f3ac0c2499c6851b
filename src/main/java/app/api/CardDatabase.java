/*
 * Owns the app's local SQLite database file card.db. A lazily created shared helper opens it,
 * onCreate lays down the complete current table set in one pass for a new file, and onUpgrade
 * walks an older file forward through a chain of ALTER TABLE and CREATE TABLE steps. Besides the
 * card table, separate tables hold images, feed items, three coupon tables with one column layout,
 * categories, online card listings, comments, news and card messages. Some upgrade steps also act
 * outside the database: they call AppUtils.setCardsReloadRequired, or remove stored accounts and
 * log out of the Facebook SDK.
 */
package app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.facebook.login.LoginManager;
import com.synera.cards.coral.R;

/**
 * Extends SQLiteOpenHelper, so the file is opened lazily on the first getReadableDatabase or
 * getWritableDatabase call, and that is when onCreate or onUpgrade runs.
 */
public class CardDatabase extends SQLiteOpenHelper {
    /**
     * Shared helper returned by getInstance; it stays null until the first call.
     */
    private static CardDatabase instance = null;
    public final static int NONE = 0;
    /**
     * Kept for onUpgrade, which needs a context for AccountManager, string resources and AppUtils
     * calls; when built through getInstance it is the application context.
     */
    private Context appContext;

    public CardDatabase(Context context) {
        // Version 66 is the schema level that onCreate builds. When a stored file has a lower
        // version, SQLiteOpenHelper calls onUpgrade with that version, so a schema change needs a
        // higher number here, an edit in onCreate and a new oldVersion block.
        super(context, "card.db", null, 66);
        appContext = context;
    }

    /**
     * Creates one helper lazily from the application context, so no Activity is kept alive by it;
     * once the helper is set, the context passed by later callers is ignored.
     */
    public static CardDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new CardDatabase(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Runs only when card.db does not exist yet and builds the whole version-66 layout directly,
     * so a fresh install skips every onUpgrade step; these column lists therefore have to match
     * what the upgrade chain produces.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLite has no boolean type: BOOLEAN columns take NUMERIC affinity and hold 0 or 1, and
        // among the has_ flags only has_comment defaults to 1.
        db.execSQL("CREATE TABLE card(card_id TEXT NOT NULL PRIMARY KEY,"
                + "card_type INTEGER,"
                + "cat_id INTEGER,"
                + "category TEXT,"
                + "changed INTEGER,"
                + "created INTEGER,"
                + "expire_date INTEGER,"
                + "flag INTEGER,"
                + "images_id TEXT,"
                + "name TEXT,"
                + "status TEXT,"
                + "tel TEXT,"
                + "thumb_id TEXT,"
                + "unique_id INTEGER,"
                + "unread_feeds INTEGER DEFAULT 0,"
                + "url TEXT,"
                + "card_description TEXT,"
                + "pin INTEGER DEFAULT 0,"
                + "has_helpdesk BOOLEAN DEFAULT 0,"
                + "has_shop BOOLEAN DEFAULT 0,"
                + "has_shop_buy BOOLEAN DEFAULT 0,"
                + "has_coupon BOOLEAN DEFAULT 0,"
                + "has_self_redeem BOOLEAN DEFAULT 0,"
                + "has_comment BOOLEAN DEFAULT 1,"
                + "has_point BOOLEAN DEFAULT 0,"
                + "has_offlinepoint BOOLEAN DEFAULT 0,"
                + "has_commentpost BOOLEAN DEFAULT 0,"
                + "has_referer BOOLEAN DEFAULT 0,"
                + "has_plastic BOOLEAN DEFAULT 0,"
                + "has_credits BOOLEAN DEFAULT 0,"
                + "ooi_id TEXT,"
                + "tags TEXT,"
                + "nears INTEGER DEFAULT 0,"
                + "noti INTEGER DEFAULT 0,"
                + "mnoti INTEGER DEFAULT 0,"
                + "hide INTEGER DEFAULT 0,"
                + "mhide INTEGER DEFAULT 0,"
                + "img_update TEXT,"
                + "level_id TEXT,"
                + "type_coupon INTEGER DEFAULT 0,"
                + "sscreated INTEGER,"
                + "branch TEXT,"
                + "menu_config TEXT,"
                + "unread_app_feeds INTEGER DEFAULT 0,"
                + "unread_app_helpdesk INTEGER DEFAULT 0,"
                + "type_point INTEGER DEFAULT 0);");

        // Both image_id and fid must be unique, so an insert that repeats either one fails with a
        // constraint error unless a conflict clause is used; img keeps the image bytes inside the
        // row.
        db.execSQL("CREATE TABLE image(image_id TEXT NOT NULL PRIMARY KEY,"
                + "fid TEXT not null unique, " + "img_url TEXT NOT NULL, "
                + "img BLOB, card_id TEXT,local_id INTEGER, "
                + "defaultOrder INTEGER, "
                + "img_order INTEGER,status TEXT" + ");");

        // The liked, commented, like_count, comment_count and mliked columns default to 0, so rows
        // inserted without them read 0.
        db.execSQL("CREATE TABLE feeds(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "image TEXT," +
                "source_id TEXT ," +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER, " +
                "liked BOOLEAN DEFAULT 0, " +
                "commented BOOLEAN DEFAULT 0," +
                "like_count INTEGER DEFAULT 0, " +
                "comment_count INTEGER DEFAULT 0, " +
                "mliked INTEGER DEFAULT 0" + ");");


        // Same leading columns as feeds, but without the like and comment columns.
        db.execSQL("CREATE TABLE feedscomment(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER" +
                ");");

        // avaiable has no declared type, so SQLite keeps whatever storage class is written to it;
        // useflag defaults to 127, and use_date, live_begin and received default to -1.
        db.execSQL("CREATE TABLE feedscoupon(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0," +
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127, " +
                "begin_date INTEGER, " +
                "total INTEGER default 1, " +
                "avaiable default 1, " +
                "pass_code Text, " +
                "use_date INTEGER default -1, " +
                "duration INTEGER default 0, " +
                "duration_type TEXT, " +
                "live_begin INTEGER default -1, " +
                "received INTEGER default -1" +
                ");");

        // Same column list as feedscoupon; a change to one of the three coupon tables here has to
        // be made to all three and to the upgrade chain as well.
        db.execSQL("CREATE TABLE feedscoupon_valid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0," +
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127, " +
                "begin_date INTEGER, " +
                "total INTEGER default 1, " +
                "avaiable default 1, " +
                "pass_code Text, " +
                "use_date INTEGER default -1, " +
                "duration INTEGER default 0, " +
                "duration_type TEXT, " +
                "live_begin INTEGER default -1, " +
                "received INTEGER default -1" +
                ");");

        // Third table with the feedscoupon column layout.
        db.execSQL("CREATE TABLE feedscoupon_invalid(" +
                "feed_id TEXT NOT NULL PRIMARY KEY, " +
                "card_id TEXT, " +
                "detail TEXT," +
                "expired INTEGER, " +
                "created INTEGER," +
                "updated INTEGER, " +
                "image TEXT," +
                "source_id TEXT, " +
                "link TEXT," +
                "pin INTEGER," +
                "image_url TEXT, " +
                "status TEXT, " +
                "type TEXT," +
                "readed INTEGER," +
                "used INTEGER DEFAULT 0, " +
                "limit_no  INTEGER default 0," +
                "limited BOOLEAN DEFAULT 0," +
                "useflag INTEGER default 127, " +
                "begin_date INTEGER, " +
                "total INTEGER default 1, " +
                "avaiable default 1, " +
                "pass_code Text, " +
                "use_date INTEGER default -1, " +
                "duration INTEGER default 0, " +
                "duration_type TEXT, " +
                "live_begin INTEGER default -1, " +
                "received INTEGER default -1" +
                ");");

        db.execSQL("CREATE TABLE categories(" +
                "cat_id TEXT NOT NULL PRIMARY KEY," +
                "name TEXT," +
                "name_th TEXT, " +
                "numcard INTEGER, " +
                "numonline INTEGER)");
        // Keyed by the text _id; publish defaults to the string 'N', while ordering, the has_
        // flags, ffull and self_subscribe default to 0.
        db.execSQL("CREATE TABLE cards_online(_id TEXT NOT NULL PRIMARY KEY,"
                + "name TEXT,"
                + "price TEXT,"
                + "merchant TEXT,"
                + "image TEXT,"
                + "category TEXT,"
                + "benefits TEXT,"
                + "cat_id TEXT,"
                + "code TEXT,"
                + "created INTEGER,"
                + "description TEXT,"
                + "expired INTEGER,"
                + "greeting_msg TEXT,"
                + "merchant_name TEXT,"
                + "merchant_tel TEXT,"
                + "merchant_url TEXT,"
                + "mid TEXT,"
                + "need_verify BOOLEAN,"
                + "period INTEGER,"
                + "status TEXT,"
                + "subscribed INTEGER,"
                + "has_shop BOOLEAN DEFAULT 0,"
                + "has_shop_buy BOOLEAN DEFAULT 0,"
                + "updated INTEGER,"
                + "has_helpdesk BOOLEAN DEFAULT 0,"
                + "verify_code TEXT,"
                + "ordering INTEGER DEFAULT 0,"
                + "referer_code TEXT,"
                + "treferer_code TEXT,"
                + "plastic_code TEXT,"
                + "tplastic_code TEXT,"
                + "plastic_card_img TEXT,"
                + "plastic_card_back_img TEXT,"
                + "level TEXT,"
                + "level_id TEXT,"
                + "branch TEXT,"
                + "ffull BOOLEAN DEFAULT 0,"
                + "self_subscribe BOOLEAN DEFAULT 0,"
                + "ooi_id TEXT,"
                + "tags TEXT,"
                + "img_updated TEXT,"
                + "publish TEXT DEFAULT 'N',"
                + "statusonline TEXT);");

        // AUTOINCREMENT makes SQLite hand out ids larger than any used before, so the ids of
        // deleted rows are not reused.
        db.execSQL("CREATE TABLE tmp_image(_id INTEGER  PRIMARY KEY AUTOINCREMENT,"
                + " img BLOB);");

        // Final shape of comment_feed; on upgraded databases the same columns come from the
        // version 29 create plus the columns added in the 30, 48 and 49 blocks.
        db.execSQL("CREATE TABLE comment_feed(_id INTEGER NOT NULL PRIMARY KEY,"
                + "created INTEGER,"
                + "comment TEXT,"
                + "name TEXT,"
                + "image TEXT, "
                + "feed_id TEXT, "
                + "uid TEXT,"
                + "mdelete BOOLEAN default 0" + ");");


        // The statement for the news table lives in NewsTableSchema, so its columns are changed
        // there.
        db.execSQL(NewsTableSchema.CREATE_NEWS_TABLE);

        // cards_msg has no primary key and no unique column, so inserting the same msg_id twice
        // stores two rows.
        db.execSQL("CREATE TABLE cards_msg(card_id TEXT "
                + ",msg_id TEXT"
                + ", msg TEXT"
                + ", timestamp INTEGER"
                + ", image TEXT"
                + ", usertype TEXT"
                + ", username TEXT"
                + ", status TEXT" + ");");

    }

    /**
     * Each block tests oldVersion <= N rather than equality, so every block from the first match
     * onward runs in file order. For oldVersion 62, the blocks for 62, 63, 64 and 65 run and all
     * earlier ones are skipped. SQLiteOpenHelper runs this method inside one transaction, so an
     * uncaught exception rolls back every schema change and leaves the stored version unchanged,
     * but work outside the database, such as account removal, stays done.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        // Blocks must stay in ascending order, because later steps alter tables that earlier steps
        // create, such as comment_feed and the two split coupon tables.
        if (oldVersion <= 23) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN ordering INTEGER Default 0;");
        }
        if (oldVersion <= 24) {
            db.execSQL("ALTER TABLE  card ADD COLUMN ooi_id TEXT;");
            db.execSQL("ALTER TABLE  card ADD COLUMN tags TEXT;");
        }
        if (oldVersion <= 25) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_point BOOLEAN DEFAULT 0;");
        }
        if (oldVersion <= 26) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_offlinepoint BOOLEAN DEFAULT 0;");
        }
        if (oldVersion <= 27) {
            db.execSQL("ALTER TABLE feeds  ADD COLUMN liked BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE feeds  ADD COLUMN commented BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE feeds  ADD COLUMN like_count INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE feeds  ADD COLUMN comment_count INTEGER DEFAULT 0;");
        }
        if (oldVersion <= 28) {
            db.execSQL("ALTER TABLE feeds  ADD COLUMN mliked INTEGER DEFAULT 0;");
        }
        // comment_feed starts here with five columns; feed_id, uid and mdelete are added in the
        // 30, 48 and 49 blocks, so those blocks must run after this one.
        if (oldVersion <= 29) {
            db.execSQL("CREATE TABLE comment_feed(_id INTEGER NOT NULL PRIMARY KEY,"
                    + "created INTEGER,"
                    + "comment TEXT,"
                    + "name TEXT,"
                    + "image TEXT);");
        }
        if (oldVersion <= 30) {
            db.execSQL("ALTER TABLE comment_feed ADD COLUMN feed_id TEXT;");
        }

        // ALTER TABLE ADD COLUMN gives existing rows the column's DEFAULT, or NULL when there is
        // none; this block and several later card blocks pair the new column with
        // AppUtils.setCardsReloadRequired.
        if (oldVersion <= 31) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_commentpost BOOLEAN DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 32) {
            db.execSQL("ALTER TABLE  card ADD COLUMN nears INTEGER DEFAULT 0;");
        }
        if (oldVersion <= 33) {
            db.execSQL("ALTER TABLE  card ADD COLUMN type_coupon INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN type_point INTEGER DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }
        if (oldVersion <= 34) {
            db.execSQL("ALTER TABLE  card ADD COLUMN noti INTEGER DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }
        if (oldVersion <= 35) {
            db.execSQL("ALTER TABLE  card ADD COLUMN mnoti INTEGER DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }
        if (oldVersion <= 36) {
            db.execSQL("ALTER TABLE  card ADD COLUMN hide INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN mhide INTEGER DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 37) {
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN limit_no INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN limited BOOLEAN DEFAULT 0;");
        }

        if (oldVersion <= 38) {
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN useflag INTEGER DEFAULT 127;");
        }

        // Makes no schema change. It removes every account of the type named by
        // R.string.account_type and logs out of the Facebook SDK, so any database at version 39 or
        // lower ends the upgrade with those accounts removed.
        if (oldVersion <= 39) {
            AccountManager am = AccountManager.get(appContext);
            String accountType = appContext.getResources().getString(R.string.account_type);
            Account[] accounts = am.getAccountsByType(accountType);
            // removeAccount is called without a callback or handler and its returned future is
            // ignored, so removal finishes asynchronously and a failure is not seen here.
            for (int i = 0; i < accounts.length; i++) {
                am.removeAccount(accounts[i], null, null);
            }
            // logout facebook
            LoginManager.getInstance().logOut();

        }

        if (oldVersion <= 40) {
            db.execSQL("ALTER TABLE  card ADD COLUMN sscreated INTEGER DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 41) {
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN begin_date INTEGER DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 42) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_self_redeem BOOLEAN DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 43) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN referer_code TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN treferer_code TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_code TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN tplastic_code TEXT;");
            
        }

        if (oldVersion <= 44) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_referer BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN has_plastic BOOLEAN DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 45) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_card_img TEXT;");
        }

        if (oldVersion <= 46) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN level TEXT;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN level_id TEXT;");
        }

        if (oldVersion <= 47) {
            db.execSQL("ALTER TABLE  card  ADD COLUMN level_id TEXT;");
            db.execSQL("ALTER TABLE  card  ADD COLUMN img_update TEXT;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 48) {
            db.execSQL("ALTER TABLE comment_feed  ADD COLUMN uid TEXT;");
        }

        if (oldVersion <= 49) {
            db.execSQL("ALTER TABLE comment_feed  ADD COLUMN mdelete BOOLEAN DEFAULT 0;");
        }

        if (oldVersion <= 50) {
            db.execSQL("ALTER TABLE cards_online  ADD COLUMN self_subscribe BOOLEAN DEFAULT 0;");
        }

        if (oldVersion <= 51) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN plastic_card_back_img TEXT;");
        }

        // There is no 52 block, so a database stored at version 52 first matches here; in the same
        // way, 54 first matches the 55 block and 61 the 62 block.
        if (oldVersion <= 53) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN branch TEXT;");
            db.execSQL("ALTER TABLE  card ADD COLUMN branch TEXT;");
        }


        if (oldVersion <= 55) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_credits BOOLEAN DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 56) {
            db.execSQL("ALTER TABLE feedscoupon  ADD COLUMN total INTEGER DEFAULT 1;");
            db.execSQL("ALTER TABLE feedscoupon  ADD COLUMN avaiable INTEGER DEFAULT 1;");
        }

        // Existing coupon rows read updated as 1 after this step.
        if (oldVersion <= 57) {
            db.execSQL("ALTER TABLE feedscoupon  ADD COLUMN updated INTEGER DEFAULT 1;");
        }

        if (oldVersion <= 58) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_shop BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN has_shop BOOLEAN DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 59) {
            db.execSQL("ALTER TABLE  card ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;");
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN has_shop_buy BOOLEAN DEFAULT 0;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        // SQLite gives a column declared STRING NUMERIC affinity, so a value that looks like a
        // number is stored as a number.
        if (oldVersion <= 60) {
            db.execSQL("ALTER TABLE  card ADD COLUMN menu_config STRING ;");
            AppUtils.setCardsReloadRequired( appContext,true);
        }

        if (oldVersion <= 62) {
            db.execSQL("ALTER TABLE  card ADD COLUMN unread_app_feeds INTEGER DEFAULT 0;");
            db.execSQL("ALTER TABLE  card ADD COLUMN unread_app_helpdesk INTEGER DEFAULT 0;");
        }

        if (oldVersion <= 63) {
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN pass_code TEXT;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN use_date INTEGER default -1;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN duration INTEGER default 0;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN duration_type TEXT ;");
            db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN live_begin INTEGER default -1;");

            // The split coupon tables are created here without received, which the next block
            // adds; after both blocks run they have the same columns as in onCreate.
            db.execSQL("CREATE TABLE feedscoupon_valid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY, " +
                    "card_id TEXT, " +
                    "detail TEXT," +
                    "expired INTEGER, " +
                    "created INTEGER," +
                    "updated INTEGER, " +
                    "image TEXT," +
                    "source_id TEXT, " +
                    "link TEXT," +
                    "pin INTEGER," +
                    "image_url TEXT, " +
                    "status TEXT, " +
                    "type TEXT," +
                    "readed INTEGER," +
                    "used INTEGER DEFAULT 0, " +
                    "limit_no  INTEGER default 0," +
                    "limited BOOLEAN DEFAULT 0," +
                    "useflag INTEGER default 127, " +
                    "begin_date INTEGER, " +
                    "total INTEGER default 1, " +
                    "avaiable default 1, " +
                    "pass_code Text, " +
                    "use_date INTEGER default -1, " +
                    "duration INTEGER default 0, " +
                    "duration_type TEXT, " +
                    "live_begin INTEGER default -1" +
                    ");");

            db.execSQL("CREATE TABLE feedscoupon_invalid(" +
                    "feed_id TEXT NOT NULL PRIMARY KEY, " +
                    "card_id TEXT, " +
                    "detail TEXT," +
                    "expired INTEGER, " +
                    "created INTEGER," +
                    "updated INTEGER, " +
                    "image TEXT," +
                    "source_id TEXT, " +
                    "link TEXT," +
                    "pin INTEGER," +
                    "image_url TEXT, " +
                    "status TEXT, " +
                    "type TEXT," +
                    "readed INTEGER," +
                    "used INTEGER DEFAULT 0, " +
                    "limit_no  INTEGER default 0," +
                    "limited BOOLEAN DEFAULT 0," +
                    "useflag INTEGER default 127, " +
                    "begin_date INTEGER, " +
                    "total INTEGER default 1, " +
                    "avaiable default 1, " +
                    "pass_code Text, " +
                    "use_date INTEGER default -1, " +
                    "duration INTEGER default 0, " +
                    "duration_type TEXT, " +
                    "live_begin INTEGER default -1" +
                    ");");
        }

        // The three statements share one try block, so an exception from any of them skips the
        // statements after it, and the upgrade continues with the next block.
        if (oldVersion <= 64) {
            try {
                db.execSQL("ALTER TABLE  feedscoupon ADD COLUMN received INTEGER default -1;");
                db.execSQL("ALTER TABLE  feedscoupon_valid ADD COLUMN received INTEGER default -1;");
                db.execSQL("ALTER TABLE  feedscoupon_invalid ADD COLUMN received INTEGER default -1;");
            } catch (Exception e) {
                // columns may already exist
            }

        }

        // Last step of the chain; onCreate already declares ffull, so a step for a database stored
        // at version 66 goes below this one.
        if (oldVersion <= 65) {
            db.execSQL("ALTER TABLE  cards_online ADD COLUMN ffull Boolean default 0;");
        }

    }
}
