/*
 * Subclasses Glide's RequestBuilder so that chained option calls keep returning AppRequestBuilder
 * instead of the base type. Most overrides call the matching super method and cast its result to
 * this class. listener, the three load overloads and loadString instead call super for its effect
 * on this builder and then return this. AppRequestManager casts the builders it hands out to this
 * type, and its as override is where they are constructed.
 */
package app.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

import java.io.File;

/**
 * TranscodeType is the resource type the finished request delivers; for example, a builder made by
 * as(Bitmap.class) has TranscodeType Bitmap.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
{
    /**
     * Package-private, so only classes in app.api create builders; AppRequestManager.as is the one
     * shown.
     */
    AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> optionalCenterCrop() {
        // Every cast override here follows this pattern: super applies the option and returns a
        // builder, and the cast narrows it. The cast holds only while that builder is an
        // AppRequestBuilder; otherwise a ClassCastException is thrown.
        return (AppRequestBuilder)super.optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> optionalCenterInside() {
        return (AppRequestBuilder)super.optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> optionalFitCenter() {
        return (AppRequestBuilder)super.optionalFitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> override(int width, int height) {
        return (AppRequestBuilder)super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> placeholder(@Nullable Drawable drawable) {
        return (AppRequestBuilder)super.placeholder(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> priority(@NonNull Priority priority) {
        return (AppRequestBuilder)super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> AppRequestBuilder<TranscodeType> set(@NonNull Option<Y> option, @NonNull Y value) {
        // Y ties the value to the option's type, so set(anOption<Boolean>, false) compiles and a
        // String value for that option does not.
        return (AppRequestBuilder)super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> signature(@NonNull Key key) {
        // A different key makes Glide treat the same source as a separate cache entry.
        return (AppRequestBuilder)super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> skipMemoryCache(boolean enabled) {
        return (AppRequestBuilder)super.skipMemoryCache(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> transform(@NonNull Transformation<Bitmap> transformation) {
        // Only Bitmap transformations fit this signature.
        return (AppRequestBuilder)super.transform(transformation);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> decode(@NonNull Class<?> resourceClass) {
        return (AppRequestBuilder)super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> useAnimationPool(boolean enabled) {
        return (AppRequestBuilder)super.useAnimationPool(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (AppRequestBuilder)super.diskCacheStrategy(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> listener(@Nullable RequestListener<TranscodeType> listener) {
        // Returns this, not super.listener's result; any other instance super returns is dropped.
        super.listener(listener);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> apply(@NonNull BaseRequestOptions<?> options) {
        // Takes any BaseRequestOptions, so a plain RequestOptions or an AppRequestOptions can be
        // merged into this builder.
        return (AppRequestBuilder)super.apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> downsample(@NonNull DownsampleStrategy strategy) {
        return (AppRequestBuilder)super.downsample(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> load(@Nullable File file) {
        // Like listener, returns this and ignores super.load's result.
        super.load(file);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> load(@Nullable Object source) {
        // Object covers any model Glide has a loader for. The method keeps the base return type,
        // so chaining the narrower methods afterwards needs a cast.
        super.load(source);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> load(@Nullable String source) {
        // Declared as returning RequestBuilder. loadString offers the same call typed as
        // AppRequestBuilder.
        super.load(source);
        return this;
    }

    /**
     * Returns a copy typed as AppRequestBuilder.
     */
    @Override
    @CheckResult
    public AppRequestBuilder<TranscodeType> clone() {
        return (AppRequestBuilder)super.clone();
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> loadString(@Nullable String source) {
        // Same as load(String) but typed as AppRequestBuilder; super's result is ignored.
        super.load(source);
        return this;
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        // Typed wrapper for override; the cast throws ClassCastException if super.override returns
        // another type.
        return (AppRequestBuilder)super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> placeholder(@DrawableRes int resourceId) {
        // Narrows placeholder's return type so callers need no cast.
        return (AppRequestBuilder)super.placeholder(resourceId);
    }
}
