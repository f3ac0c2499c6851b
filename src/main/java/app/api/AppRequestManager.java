package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

public class AppRequestManager extends RequestManager
{
    public AppRequestManager(@NonNull Glide glide, @NonNull v.h_2 lifecycle, @NonNull v.m_2 treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    public RequestManager k(@NonNull y.e_2 options) {
        // super.k runs while holding this manager's lock; the manager itself is returned.
        synchronized (this) {
            super.k(options);
            return this;
        }
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Bitmap> m() {
        // Throws ClassCastException unless super.m returns an AppRequestBuilder; l below is what
        // creates that type here.
        return (AppRequestBuilder<Bitmap>)super.m();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> n() {
        return (AppRequestBuilder<Drawable>)super.n();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> s(@Nullable File file) {
        RequestBuilder<Drawable> requestBuilder = this.n();
        // n0's return value is ignored; the builder from n() is the one returned.
        requestBuilder.n0(file);
        return (AppRequestBuilder<Drawable>)requestBuilder;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> t(@Nullable String source) {
        RequestBuilder<Drawable> requestBuilder = this.n();
        requestBuilder.p0(source);
        return (AppRequestBuilder<Drawable>)requestBuilder;
    }

    @Override
    protected void u(@NonNull y.e_2 options) {
        // Options of any other class are copied into a new AppRequestOptions, so the stored
        // options always have this type.
        if (options instanceof AppRequestOptions) {
            super.u(options);
        } else {
            super.u(new AppRequestOptions().applyFrom(options));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> AppRequestBuilder<ResourceType> l(@NonNull Class<ResourceType> resourceClass) {
        // Every builder from this manager is created here as an AppRequestBuilder.
        return new AppRequestBuilder<ResourceType>(this.a, this, resourceClass, this.k);
    }

    /**
     * Shortcuts that return AppRequestBuilder directly.
     */
    @CheckResult
    @NonNull
    public AppRequestBuilder<Bitmap> bitmapRequest() {
        // Calls super.m directly, skipping the m override, but returns the same type.
        return (AppRequestBuilder<Bitmap>) super.m();
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> drawableRequest(@Nullable String source) {
        RequestBuilder<Drawable> requestBuilder = this.n();
        requestBuilder.p0(source);
        return (AppRequestBuilder<Drawable>)requestBuilder;
    }

}
