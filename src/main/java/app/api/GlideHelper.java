/*
 * Returns Glide's request manager for a context, cast to AppRequestManager.
 */
package app.api;

import android.content.Context;

import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;

public final class GlideHelper
{
    @NonNull
    public static AppRequestManager getRequestManager(@NonNull Context context)
    {
        return (AppRequestManager) Glide.with(context);
    }
}
