/*
 * Reads the app's accounts from AccountManager and draws QR codes with ZXing. getUserIds walks
 * every account of the app's type and collects its "uid" user data. getAccountData,
 * getAccountCodes and getAccount all return that same array, and generateQr returns what
 * createQrBitmap does. No state is kept, so each call asks AccountManager again.
 */
package app.api;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.synera.cards.coral.R;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in user as the AccountManager keeps it (accounts of type R.string.account_type with
 * the user data "token" and "uid"), and the QR codes the screens show for it.
 */
public class AccountStore {

    /** The "uid" user data of every account of the app's type, first account first; empty when none. */
    public static String[] getUserIds(Context context) {
        AccountManager manager = AccountManager.get(context);
        Account[] accounts = manager.getAccountsByType(context.getResources().getString(R.string.account_type));
        List<String> ids = new ArrayList<>();
        for (Account account : accounts) {
            // An account without "uid" data is skipped, so [0] is the first account that has one,
            // and the array is shorter than the account list when any is skipped.
            String uid = manager.getUserData(account, "uid");
            if (uid != null) {
                ids.add(uid);
            }
        }
        return ids.toArray(new String[0]);
    }

    /** The user ids ([0] = the signed-in user's id). */
    public static String[] getAccountData(Context context) {
        return getUserIds(context);
    }

    /** The user ids the card codes are built from ([0] = the signed-in user's id). */
    public static String[] getAccountCodes(Context context) {
        return getUserIds(context);
    }

    /** The user ids of the signed-in accounts ([0] = the signed-in user's id). */
    public static String[] getAccount(Context context) {
        return getUserIds(context);
    }

    /** A black-on-white QR code of the text, size x size pixels; null when the text can't be encoded. */
    public static Bitmap createQrBitmap(String text, int size) {
        Map<EncodeHintType, Object> hints = new EnumMap<>(EncodeHintType.class);
        // UTF-8 lets non-ASCII text be encoded, and MARGIN 1 keeps a one-module border instead of
        // the library's wider default.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 1);
        BitMatrix matrix;
        try {
            matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
        } catch (WriterException | IllegalArgumentException e) {
            e.printStackTrace();
            return null;
        }
        // The matrix can be larger than size when the content needs more modules, so the bitmap
        // takes the matrix's dimensions rather than size.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major fill: pixel (x, y) lands at y * width + x, e.g. x 3, y 2 in a 100-wide
                // matrix goes to index 203.
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }

    /** A QR code of the text (see createQrBitmap). */
    public static Bitmap generateQr(String text, int size) {
        return createQrBitmap(text, size);
    }
}
