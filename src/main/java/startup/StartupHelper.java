/*
 * One shared instance, made from the first context given and holding only its application context,
 * so it keeps no activity alive. start reads the flag and, when it is set, marks the cards for
 * reload before clearing the flag.
 */
package startup;

import android.content.Context;
import android.preference.PreferenceManager;

import app.api.AppUtils;

/**
 * What the app does when its first screen starts: after a change of the device's language
 * (LocaleChangeReceiver sets "localechanged") the cards, whose texts the server localizes, are
 * marked to be fetched again. Running it again does nothing more.
 */
public class StartupHelper {
    private static StartupHelper instance;
    private final Context context;

    private StartupHelper(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized StartupHelper getInstance(Context context) {
        if (instance == null) {
            instance = new StartupHelper(context);
        }
        return instance;
    }

    public void start() {
        // A missing flag reads as false.
        if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("localechanged", false)) {
            AppUtils.setCardsReloadRequired(context, true);
            AppUtils.setLocaleChanged(context, false);
        }
    }
}
