/*
 * Static helpers shared by the screens, with no instance state except the cached Retrofit client.
 * Settings come from two stores: a private "debugconfig" file, read for backend URLs and shop
 * mode, and the default shared preferences, which hold flags and per-card search history. Account
 * helpers read the first account of the app's type from AccountManager. getRetrofit caches one
 * client until Urls.BASE_URL changes or clearSession drops it together with SessionStore's cache.
 * The rest formats epoch-second dates and numbers in the display locale, shows toasts, snackbars
 * and dialogs, saves views to the gallery and posts notifications with a back stack.
 */
package app.api;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;
import androidx.core.content.res.ResourcesCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.synera.cards.client.CardHomeActivity;
import com.synera.cards.coral.R;

import org.json.JSONArray;
import org.json.JSONException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

/**
 * The app's shared helpers: settings kept in the default preferences, formatting, dialogs and
 * URL resolution, as the screens call them.
 */
public class AppUtils {

    /** Set when the schema changed the card table, so the card list is fetched again from the server. */
    public static void setCardsReloadRequired(Context context, boolean required) {
        // Stored under "cardsreload" with apply(), which updates the in-memory value at once and
        // writes to disk in the background; nothing in this class reads it back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean("cardsreload", required).apply();
    }

    /** The preferences file of the debug configuration. */
    public static final String DEBUG_CONFIG = "debugconfig";
    /** debugconfig key: the backend base URL (Urls.BASE_URL), ending in "/". */
    public static final String KEY_BASE_URL = "baseurl";
    /** debugconfig key: the login pages' base URL (Urls.LOGIN_APP_URL), ending in "/". */
    public static final String KEY_LOGIN_BASE_URL = "loginbaseurl";
    /** debugconfig key: shop mode (a single-card app, see isOnlineMode). */
    public static final String KEY_SHOP_MODE = "shopmode";
    /** debugconfig key: the shop id, the id of the card the single-card app shows. */
    public static final String KEY_SHOP_ID = "shopid";

    /**
     * A private preferences file separate from the defaults; the getters below only read it, and
     * nothing in this class writes these keys.
     */
    private static SharedPreferences debugConfig(Context context) {
        return context.getSharedPreferences(DEBUG_CONFIG, Context.MODE_PRIVATE);
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    /** The backend base URL stored in the debug configuration, else the given default. */
    public static String resolveBaseUrl(Context context, String defaultUrl) {
        // getString falls back to the default only when the key is absent, so a stored value
        // always wins.
        return debugConfig(context).getString(KEY_BASE_URL, defaultUrl);
    }

    /** The login pages' base URL stored in the debug configuration, else the given default. */
    public static String resolveLoginUrl(Context context, String defaultUrl) {
        return debugConfig(context).getString(KEY_LOGIN_BASE_URL, defaultUrl);
    }

    /** Shop mode of the debug configuration (off unless set). */
    public static boolean isShopMode(Context context) {
        return debugConfig(context).getBoolean(KEY_SHOP_MODE, false);
    }

    /** The shop id of the debug configuration ("" unless set). */
    public static String getShopId(Context context) {
        return debugConfig(context).getString(KEY_SHOP_ID, "");
    }

    /**
     * Online mode is the single-card app: shop mode with a shop id. The app then opens that card's
     * web page instead of the card list.
     */
    public static boolean isOnlineMode(Context context) {
        // Both must hold: shop mode on with shop id "12" is online, while shop mode on with no id,
        // or an id with shop mode off, is not.
        return isShopMode(context) && !TextUtils.isEmpty(getShopId(context));
    }

    /** The custom app's id: the shop id. */
    public static String getCustomAppId(Context context) {
        return getShopId(context);
    }

    /** The card the single-card app shows ("OL" + shop id), or null outside online mode. */
    public static String getCardId(Context context) {
        if (!isOnlineMode(context)) {
            return null;
        }
        // E.g. shop id "12" gives card id "OL12".
        return "OL" + getShopId(context);
    }

    /** In online mode, pushes are shown for the app's own card only. */
    public static boolean isRestricted(Context context) {
        return isOnlineMode(context);
    }

    /** The card the app is restricted to (see getCardId). */
    public static String getRestrictedCardId(Context context) {
        return getCardId(context);
    }

    /**
     * Each setter below writes one boolean to the default preferences with apply(); of these
     * flags, only consent is read in this class, and it reads false until set.
     */
    public static void setShouldRenewFcm(Context context, boolean renew) {
        prefs(context).edit().putBoolean("shouldRenewFcm", renew).apply();
    }

    public static void setLocaleChanged(Context context, boolean changed) {
        prefs(context).edit().putBoolean("localechanged", changed).apply();
    }

    public static void setConsentAccepted(Context context, boolean accepted) {
        prefs(context).edit().putBoolean("consentaccepted", accepted).apply();
    }

    public static boolean hasAcceptedConsent(Context context) {
        return prefs(context).getBoolean("consentaccepted", false);
    }

    public static void setRegistered(Context context, boolean registered) {
        prefs(context).edit().putBoolean("registered", registered).apply();
    }

    /** The shop keywords searched on a card, latest first. */
    public static List<String> getSuggestions(Context context, String cardId) {
        List<String> keywords = new ArrayList<>();
        // History is kept per card under "searchhistory_" plus the card id, as a JSON array
        // string.
        String stored = prefs(context).getString("searchhistory_" + cardId, null);
        if (stored != null) {
            try {
                JSONArray array = new JSONArray(stored);
                for (int i = 0; i < array.length(); i++) {
                    keywords.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return keywords;
    }

    /** Puts the keyword first in the card's search history (once; at most 10 keywords kept). */
    public static void addSearchHistory(Context context, String cardId, String keyword) {
        // A null or empty keyword leaves the history unchanged.
        if (keyword == null || keyword.isEmpty()) {
            return;
        }
        List<String> keywords = getSuggestions(context, cardId);
        // Removing before inserting moves a repeated keyword to the front instead of storing it
        // twice: ["a","b","c"] plus "b" becomes ["b","a","c"].
        keywords.remove(keyword);
        keywords.add(0, keyword);
        JSONArray array = new JSONArray();
        // At most 10 are written, so with 10 stored and a new keyword the oldest one is dropped.
        for (int i = 0; i < keywords.size() && i < 10; i++) {
            array.put(keywords.get(i));
        }
        prefs(context).edit().putString("searchhistory_" + cardId, array.toString()).apply();
    }

    /**
     * The token, name and sync setting all come from this first account of the app's type; null
     * when there is none.
     */
    private static Account firstAccount(Context context) {
        Account[] accounts = AccountManager.get(context)
                .getAccountsByType(context.getResources().getString(R.string.account_type));
        return accounts.length > 0 ? accounts[0] : null;
    }

    /** The "token" user data of the first account, or null. */
    public static String getAuthToken(Context context) {
        Account account = firstAccount(context);
        // Null both when there is no account and when the account has no "token" data, so
        // isLoggedIn is false in either case.
        return account == null ? null : AccountManager.get(context).getUserData(account, "token");
    }

    /** The session token (the account's token). */
    public static String getSessionToken(Context context) {
        return getAuthToken(context);
    }

    /** True when an account with a token exists. */
    public static boolean isLoggedIn(Context context) {
        return getAuthToken(context) != null;
    }

    /** The account's name, which is the user's sign-in name (e-mail). */
    public static String getUserEmail(Context context) {
        Account account = firstAccount(context);
        // An empty string, not null, when no account exists.
        return account == null ? "" : account.name;
    }

    public static String getUserName(Context context) {
        return getUserEmail(context);
    }

    public static String getUsername(Context context) {
        return getUserEmail(context);
    }

    /** Drops the session held in memory (the API client and the cached session of SessionStore). */
    public static void clearSession() {
        // The next getRetrofit call then builds a fresh client.
        retrofit = null;
        SessionStore.clearCache();
    }

    /** Drops the session held in memory and removes the app's accounts. */
    public static void clearSession(Context context, AccountManagerCallback<Boolean> callback) {
        clearSession();
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType(context.getResources().getString(R.string.account_type))) {
            // Each account is removed separately, so the callback runs once per account; with a
            // null handler it runs on the main thread.
            manager.removeAccount(account, callback, null);
        }
    }

    /** The first account's sync setting for the app's authority. */
    public static boolean isSyncEnabled(Context context) {
        Account account = firstAccount(context);
        // False when there is no account.
        return account != null && ContentResolver.getSyncAutomatically(account,
                context.getResources().getString(R.string.account_authority));
    }

    /**
     * Shared by all callers and guarded by the synchronized getRetrofit; clearSession sets it back
     * to null.
     */
    private static Retrofit retrofit;

    /** A Retrofit client on Urls.BASE_URL with Gson (rebuilt when BASE_URL changes). */
    public static synchronized Retrofit getRetrofit() {
        // Comparing with the current Urls.BASE_URL makes a changed base URL take effect on the
        // next call; Retrofit rejects a base URL that does not end in "/".
        if (retrofit == null || !retrofit.baseUrl().toString().equals(Urls.BASE_URL)) {
            // Connect and read each wait up to 60 seconds before the call fails.
            OkHttpClient client = new OkHttpClient.Builder()
                    .connectTimeout(60, TimeUnit.SECONDS)
                    .readTimeout(60, TimeUnit.SECONDS)
                    .build();
            retrofit = new Retrofit.Builder()
                    .baseUrl(Urls.BASE_URL)
                    .client(client)
                    .addConverterFactory(GsonConverterFactory.create())
                    .build();
        }
        return retrofit;
    }

    /** The language code of the current locale ("th", "en", ...). */
    public static String getLocale(Context context) {
        return context.getResources().getConfiguration().locale.getLanguage();
    }

    public static Locale getDisplayLocale(Context context) {
        return context.getResources().getConfiguration().locale;
    }

    public static String getLocalizedString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getString(Context context, int resId) {
        return context.getString(resId);
    }

    public static String getStringRes(Context context, int resId) {
        return context.getString(resId);
    }

    /** The app's version name. */
    public static String getAppVersion(Context context) {
        try {
            // An empty string if the package cannot be found.
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "";
        }
    }

    /**
     * The active network's type (ConnectivityManager.TYPE_*), or -1 when offline or when there is
     * no context yet (a pager's page asks before it is attached).
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return -1;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        // No manager, no active network or a network that is not connected all give -1.
        if (info == null || !info.isConnected()) {
            return -1;
        }
        return info.getType();
    }

    public static int getNetworkState(Context context) {
        return getNetworkType(context);
    }

    public static boolean isNetworkAvailable(Context context) {
        // Only -1 means offline; TYPE_MOBILE is 0, so callers must compare with -1 rather than
        // with zero.
        return getNetworkType(context) != -1;
    }

    public static int getScreenWidth(Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static Drawable getDrawable(Resources resources, int resId) {
        return ResourcesCompat.getDrawable(resources, resId, null);
    }

    public static Drawable loadDrawable(Resources resources, int resId) {
        return getDrawable(resources, resId);
    }

    /** Greys the drawable out (a used coupon). */
    public static void applyUsedFilter(Drawable drawable) {
        ColorMatrix matrix = new ColorMatrix();
        // Saturation 0 maps every color to grey, and the filter is set on the drawable that is
        // passed in.
        matrix.setSaturation(0);
        drawable.setColorFilter(new ColorMatrixColorFilter(matrix));
    }

    /** Logs a user action to analytics. */
    public static void logEvent(Context context, String label) {
        Bundle params = new Bundle();
        // The label goes in as the item name of a SELECT_CONTENT event, so all actions share one
        // event type.
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
        FirebaseAnalytics.getInstance(context).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /** Opens the card's home screen. */
    public static void openCard(Activity activity, String cardId) {
        Intent intent = new Intent(activity, CardHomeActivity.class);
        // The card home screen reads the card under the "card_id" extra.
        intent.putExtra("card_id", cardId);
        activity.startActivity(intent);
    }

    /** Asks for the SMS permission the payment reply is read with (request 1237), if not granted. */
    public static void prepareSmsListener(Activity activity) {
        // Below API 23 permissions are granted at install, so nothing is asked; the answer reaches
        // the activity's onRequestPermissionsResult with request code 1237.
        if (Build.VERSION.SDK_INT >= 23
                && activity.checkSelfPermission(Manifest.permission.RECEIVE_SMS) != PackageManager.PERMISSION_GRANTED) {
            activity.requestPermissions(new String[]{Manifest.permission.RECEIVE_SMS}, 1237);
        }
    }

    public static void startSmsWaiting(Activity activity) {
        prepareSmsListener(activity);
    }

    public static String join(String separator, String[] parts) {
        return TextUtils.join(separator, parts);
    }

    /** A date (epoch seconds) in the locale's medium form. */
    public static String formatDate(long epochSeconds, Locale locale) {
        // Seconds become milliseconds in long arithmetic, e.g. 86400 gives 86,400,000 ms; the
        // device's time zone applies.
        return DateFormat.getDateInstance(DateFormat.MEDIUM, locale).format(new Date(epochSeconds * 1000L));
    }

    /** A date and time (epoch seconds) in the locale's medium/short form. */
    public static String formatDateTime(long epochSeconds, Locale locale) {
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale)
                .format(new Date(epochSeconds * 1000L));
    }

    /** "start - end" (epoch seconds) in the context's locale. */
    public static String formatDateRange(Context context, long startSeconds, long endSeconds) {
        Locale locale = getDisplayLocale(context);
        // Both ends use the same display locale, joined with " - ".
        return formatDate(startSeconds, locale) + " - " + formatDate(endSeconds, locale);
    }

    private static String withUnit(String amount, String currency) {
        // A null or empty currency gives the bare amount; "1,500" with "pts" gives "1,500 pts".
        return currency == null || currency.isEmpty() ? amount : amount + " " + currency;
    }

    public static String formatPrice(Context context, int price, String currency) {
        // %,d groups digits by locale: 1234567 gives "1,234,567" in English.
        return withUnit(String.format(getDisplayLocale(context), "%,d", price), currency);
    }

    public static String formatPrice(Context context, float price, String currency) {
        // %,.2f rounds to two decimals: 1234.5 gives "1,234.50".
        return withUnit(String.format(getDisplayLocale(context), "%,.2f", price), currency);
    }

    public static String formatNumber(Context context, int number) {
        return String.format(getDisplayLocale(context), "%,d", number);
    }

    public static String formatDecimal(Context context, double number) {
        return String.format(getDisplayLocale(context), "%,.2f", number);
    }

    public static String formatAmount(Context context, double amount) {
        return formatDecimal(context, amount);
    }

    /** Deletes a local file (a path or a file: URI); remote (http) images are left alone. */
    public static boolean deleteFile(String pathOrUri) {
        if (pathOrUri == null || pathOrUri.startsWith("http")) {
            return false;
        }
        String path = pathOrUri.startsWith("file:") ? Uri.parse(pathOrUri).getPath() : pathOrUri;
        // True only when a file was actually deleted.
        return path != null && new File(path).delete();
    }

    public static boolean deleteFile(File file) {
        return file != null && file.delete();
    }

    /** Deletes the temporary image file of a posted attachment. */
    public static void releaseImage(String path) {
        // The result is ignored, so a missing file goes unnoticed.
        deleteFile(path);
    }

    /**
     * Saves the bitmap as a JPEG under the app's pictures (named after the card) and adds it to the
     * gallery with the title and description; shows "title" on the parent view when saved. Returns
     * the gallery URI, or null when it could not be saved.
     */
    public static Uri saveBitmap(Context context, Bitmap bitmap, String title, String cardId, String description, View parent) {
        if (bitmap == null) {
            return null;
        }
        // Falls back to internal storage when external storage is unavailable.
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (dir == null) {
            dir = context.getFilesDir();
        }
        // The name is the card id, an underscore and the current time in milliseconds, so repeated
        // saves do not overwrite each other.
        File file = new File(dir, cardId + "_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        String url;
        try {
            // insertImage stores the image in MediaStore and returns its URI string, or null; the
            // file in the app's directory stays.
            url = MediaStore.Images.Media.insertImage(context.getContentResolver(), file.getAbsolutePath(), title, description);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        // Any failure before this point returns null without a snackbar.
        if (url == null) {
            return null;
        }
        if (parent != null) {
            Snackbar.make(parent, title, Snackbar.LENGTH_SHORT).show();
        }
        return Uri.parse(url);
    }

    /** Draws the view (laid out first when it has no size yet) and saves it as saveBitmap does. */
    public static Uri saveViewAsImage(Context context, View parent, View view, String title, String cardId, String description) {
        if (view.getWidth() == 0 || view.getHeight() == 0) {
            // A view that was never laid out is measured UNSPECIFIED, at its natural size, and
            // placed at 0,0.
            int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            view.measure(spec, spec);
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // Math.max(1, …) keeps both sizes positive, since createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return saveBitmap(context, bitmap, title, cardId, description, parent);
    }

    public static Uri saveReceipt(Context context, View parent, View receipt, String title, String cardId, String description) {
        return saveViewAsImage(context, parent, receipt, title, cardId, description);
    }

    /** Sends the action inside the app. */
    public static void sendBroadcast(Context context, String action) {
        Intent intent = new Intent(action);
        // Setting the package limits delivery to this app's own receivers.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    /** Sends the action inside the app with the value as extra "msg". */
    public static void sendBroadcast(Context context, String action, String value) {
        Intent intent = new Intent(action);
        intent.setPackage(context.getPackageName());
        // Receivers read the value from the "msg" extra.
        intent.putExtra("msg", value);
        context.sendBroadcast(intent);
    }

    /** Tells the open screens that the data named by the action changed. */
    public static void markUpdated(Context context, String action) {
        // The plain form is sent, so receivers see only the action.
        sendBroadcast(context, action);
    }

    public static void notifyUpdate(Context context, String action) {
        markUpdated(context, action);
    }

    public static void showToast(Context context, String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static void showToast(String msg, Context context) {
        showToast(context, msg);
    }

    public static void showToastMessage(String msg, Context context) {
        showToast(context, msg);
    }

    public static void showNotice(String msg, Context context) {
        showToast(context, msg);
    }

    public static void showErrorToast(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    public static void showMessage(String msg, Context context) {
        Toast.makeText(context, msg, Toast.LENGTH_LONG).show();
    }

    /** Shows the message in a snackbar on the view. */
    public static void showMessage(String msg, View view) {
        Snackbar.make(view, msg, Snackbar.LENGTH_LONG).show();
    }

    public static Snackbar showSnackbar(View view, String msg, Context context) {
        // Returns the snackbar so the caller can dismiss it.
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_LONG);
        snackbar.show();
        return snackbar;
    }

    /** A snackbar that stays until its action (e.g. "RETRY") is tapped or it is dismissed. */
    public static Snackbar showSnackbar(View view, String msg, String action, View.OnClickListener listener) {
        Snackbar snackbar = Snackbar.make(view, msg, Snackbar.LENGTH_INDEFINITE).setAction(action, listener);
        snackbar.show();
        return snackbar;
    }

    public static Snackbar showActionMessage(View view, String msg, String action, View.OnClickListener listener) {
        return showSnackbar(view, msg, action, listener);
    }

    private static AlertDialog showDialog(Context context, String title, String msg, DialogInterface.OnClickListener onOk) {
        // Only an OK button; a null listener means OK just closes the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(android.R.string.ok, onOk);
        // The title is set only when it is non-null; showTitledDialog is the only wrapper that
        // passes one.
        if (title != null) {
            builder.setTitle(title);
        }
        // Returns the dialog that is already shown.
        return builder.show();
    }

    /**
     * The wrappers below all show the same OK dialog through showDialog and differ only in whether
     * a listener or title is passed.
     */
    public static void showAlert(String msg, Context context) {
        showDialog(context, null, msg, null);
    }

    public static void showAlert(String msg, Context context, DialogInterface.OnClickListener onOk) {
        showDialog(context, null, msg, onOk);
    }

    public static void showWarning(String msg, Context context) {
        showDialog(context, null, msg, null);
    }

    public static void showMessageDialog(String msg, Context context) {
        showDialog(context, null, msg, null);
    }

    public static void showMessageDialog(String msg, Context context, DialogInterface.OnClickListener onOk) {
        showDialog(context, null, msg, onOk);
    }

    public static void showTitledDialog(String title, String msg, Context context) {
        showDialog(context, title, msg, null);
    }

    public static void showErrorDialog(String msg, Context context) {
        showDialog(context, null, msg, null);
    }

    public static void showSuccessDialog(String msg, Context context, DialogInterface.OnClickListener onOk) {
        showDialog(context, null, msg, onOk);
    }

    public static void showDialogWithAction(String msg, Context context, DialogInterface.OnClickListener onOk) {
        showDialog(context, null, msg, onOk);
    }

    /** A Yes/No question; the listener runs on Yes. */
    public static void showConfirm(String msg, Context context, DialogInterface.OnClickListener onYes) {
        // No has no listener, so it only closes the dialog.
        new AlertDialog.Builder(context)
                .setMessage(msg)
                .setPositiveButton(R.string.yes, onYes)
                .setNegativeButton(R.string.no, null)
                .show();
    }

    /** The channel the app's notifications are posted on. */
    private static final String CHANNEL_ID = "my_channel_01";

    private static void notify(Context context, String cardId, String title, String msg, Intent intent,
                               Class<?> parentActivity, Bitmap largeIcon) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist from API 26; creating an existing channel again leaves the user's
        // settings for it in place.
        if (Build.VERSION.SDK_INT >= 26) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Cards Notification",
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher_white)
                .setContentTitle(title != null ? title : context.getString(R.string.app_name))
                .setContentText(msg)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(msg))
                .setAutoCancel(true);
        if (largeIcon != null) {
            builder.setLargeIcon(largeIcon);
        }
        // One id per card, so a card's new notification replaces its previous one; without a card
        // the id is the current second, so two posted within one second share an id. The id is
        // also the PendingIntent request code, and FLAG_UPDATE_CURRENT refreshes the extras of a
        // matching one.
        int id = cardId != null ? cardId.hashCode() : (int) (System.currentTimeMillis() / 1000L);
        if (intent != null) {
            // Back from the opened screen leads to the parent screen.
            TaskStackBuilder stack = TaskStackBuilder.create(context);
            // The parent is added unless the intent already targets the parent class; an intent
            // with no component, such as a link, still gets it.
            if (parentActivity != null && (intent.getComponent() == null
                    || !intent.getComponent().getClassName().equals(parentActivity.getName()))) {
                stack.addNextIntent(new Intent(context, parentActivity).putExtra("card_id", cardId));
            }
            // The target intent goes last, so it is the screen that opens on tap.
            stack.addNextIntent(intent);
            builder.setContentIntent(stack.getPendingIntent(id, PendingIntent.FLAG_UPDATE_CURRENT));
        }
        manager.notify(id, builder.build());
        // Only card notifications get the icon step, which is posted to the main looper and runs
        // after this method returns.
        if (cardId != null) {
            // The card's icon is loaded afterwards and the notification posted again with it.
            new Handler(Looper.getMainLooper()).post(new CardIconTask(context, cardId, id, manager, builder));
        }
    }

    /** A card's notification (one per card), opening the intent above the parent screen. */
    public static void showNotification(Context context, String cardId, String msg, Intent intent, Class<?> parentActivity) {
        // No title and no large icon, so the title falls back to the app name.
        notify(context, cardId, null, msg, intent, parentActivity, null);
    }

    /** A news notification, opening the intent above the parent screen. */
    public static void showNews(Context context, String cardId, String msg, Intent intent, Class<?> parentActivity,
                                String title, Bitmap largeIcon) {
        notify(context, cardId, title, msg, intent, parentActivity, largeIcon);
    }

    /** A notification with a title that opens the intent (a link); nothing opens when it is null. */
    public static void showLink(Context context, String cardId, String msg, String title, Intent intent, Bitmap largeIcon) {
        // No parent activity is passed, so only the intent itself goes on the back stack.
        notify(context, cardId, title, msg, intent, null, largeIcon);
    }
}
