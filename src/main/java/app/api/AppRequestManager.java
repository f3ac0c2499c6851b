/*
 * Glide RequestManager whose builders are AppRequestBuilder and whose stored request options are
 * AppRequestOptions. as constructs the builders. asBitmap, asDrawable, both load overloads and the
 * two shortcuts cast the builder they get back to AppRequestBuilder. setRequestOptions wraps any
 * plain RequestOptions in a new AppRequestOptions before passing it to the base class.
 */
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
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

import java.io.File;

public class AppRequestManager extends RequestManager
{
    public AppRequestManager(@NonNull Glide glide, @NonNull Lifecycle lifecycle, @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    @NonNull
    public RequestManager applyDefaultRequestOptions(@NonNull RequestOptions options) {
        // super.applyDefaultRequestOptions runs while holding this manager's lock; the manager
        // itself is returned.
        synchronized (this) {
            super.applyDefaultRequestOptions(options);
            return this;
        }
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Bitmap> asBitmap() {
        // Throws ClassCastException unless super.asBitmap returns an AppRequestBuilder; as below is
        // what creates that type here.
        return (AppRequestBuilder<Bitmap>)super.asBitmap();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> asDrawable() {
        return (AppRequestBuilder<Drawable>)super.asDrawable();
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable File file) {
        // Starting from asDrawable means the file is delivered as a Drawable.
        RequestBuilder<Drawable> requestBuilder = this.asDrawable();
        // load's return value is ignored; the builder from asDrawable() is the one returned.
        requestBuilder.load(file);
        return (AppRequestBuilder<Drawable>)requestBuilder;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<Drawable> load(@Nullable String source) {
        RequestBuilder<Drawable> requestBuilder = this.asDrawable();
        requestBuilder.load(source);
        return (AppRequestBuilder<Drawable>)requestBuilder;
    }

    @Override
    protected void setRequestOptions(@NonNull RequestOptions options) {
        // Example: a plain RequestOptions carrying override(100, 100) is copied into a fresh
        // AppRequestOptions through applyFrom, so the stored options keep the 100x100 size and
        // gain the narrower type. An AppRequestOptions passes through as it is.
        if (options instanceof AppRequestOptions) {
            super.setRequestOptions(options);
        } else {
            super.setRequestOptions(new AppRequestOptions().applyFrom(options));
        }
    }

    @Override
    @CheckResult
    @NonNull
    public <ResourceType> AppRequestBuilder<ResourceType> as(@NonNull Class<ResourceType> resourceClass) {
        // Each builder is constructed with this manager as its owner and shares the manager's
        // glide and context fields.
        return new AppRequestBuilder<ResourceType>(this.glide, this, resourceClass, this.context);
    }

    /**
     * Shortcuts that return AppRequestBuilder directly.
     */
    @CheckResult
    @NonNull
    public AppRequestBuilder<Bitmap> bitmapRequest() {
        // Calls super.asBitmap directly, skipping the asBitmap override, but returns the same type.
        return (AppRequestBuilder<Bitmap>) super.asBitmap();
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<Drawable> drawableRequest(@Nullable String source) {
        // Same steps as load(String), but declared to return AppRequestBuilder so callers can
        // chain its typed methods without a cast.
        RequestBuilder<Drawable> requestBuilder = this.asDrawable();
        requestBuilder.load(source);
        return (AppRequestBuilder<Drawable>)requestBuilder;
    }

}
