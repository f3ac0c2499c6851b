/*
 * Copies the string resource resId, looked up through context, into bundle under key.
 */
package app.api;

import android.content.Context;
import android.os.Bundle;

public final class BundleUtils
{
    public static void putStringResource(Context context, int resId, Bundle bundle, String key) {
        bundle.putString(key, context.getResources().getString(resId));
    }
}
