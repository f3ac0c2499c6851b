package app.api;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The app's shared helpers: settings kept in the default preferences, formatting, dialogs and
 * URL resolution, as the screens call them.
 */
public class AppUtils {

    /** Set when the schema changed the card table, so the card list is fetched again from the server. */
    public static void setCardsReloadRequired(Context context, boolean required) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("cardsreload", required).apply();
    }
}
