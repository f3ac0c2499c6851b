/*
 * RequestOptions subclass whose chainable setters return AppRequestOptions, so an option chain
 * keeps this type from start to finish. Most overrides call the base method and cast the result.
 * lock returns this after super.lock. disallowHardwareConfig and dontAnimate each route a fixed
 * option and value through this class's set. AppRequestManager copies plain options into a new
 * instance through applyFrom.
 */
package app.api;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class AppRequestOptions extends RequestOptions
{
    @Override
    @NonNull
    public AppRequestOptions lock() {
        // super.lock marks these options as locked in the base class. The same instance is
        // returned so it can be stored or shared.
        super.lock();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions optionalCenterCrop() {
        return (AppRequestOptions)super.optionalCenterCrop();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions optionalCenterInside() {
        return (AppRequestOptions)super.optionalCenterInside();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions optionalFitCenter() {
        return (AppRequestOptions)super.optionalFitCenter();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions override(int width, int height) {
        // Whether super returns this instance or a copy, the cast holds as long as the returned
        // object keeps this runtime class.
        return (AppRequestOptions)super.override(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions placeholder(@DrawableRes int resourceId) {
        return (AppRequestOptions)super.placeholder(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions placeholder(@Nullable Drawable drawable) {
        return (AppRequestOptions)super.placeholder(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions priority(@NonNull Priority priority) {
        return (AppRequestOptions)super.priority(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public <Y> AppRequestOptions set(@NonNull Option<Y> option, @NonNull Y value) {
        // Example: disallowHardwareConfig calls set(Downsampler.ALLOW_HARDWARE_CONFIG, false),
        // which stores false under that option. dontAnimate reaches this method in the same way.
        return (AppRequestOptions)super.set(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions signature(@NonNull Key key) {
        return (AppRequestOptions)super.signature(key);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions skipMemoryCache(boolean enabled) {
        return (AppRequestOptions)super.skipMemoryCache(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions apply(@NonNull BaseRequestOptions<?> options) {
        // Merges the given options into these. applyFrom reaches the same super.apply without
        // going through this override.
        return (AppRequestOptions)super.apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions transform(@NonNull Transformation<Bitmap> transformation) {
        return (AppRequestOptions)super.transform(transformation);
    }

    @Override
    @NonNull
    public AppRequestOptions autoClone() {
        // With autoClone on, Glide applies later changes to a locked instance on a copy instead of
        // throwing.
        return (AppRequestOptions)super.autoClone();
    }

    @Override
    @CheckResult
    public AppRequestOptions clone() {
        // The copy comes from super.clone, and the cast only narrows its static type.
        return (AppRequestOptions)super.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions decode(@NonNull Class<?> resourceClass) {
        return (AppRequestOptions)super.decode(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions useAnimationPool(boolean enabled) {
        return (AppRequestOptions)super.useAnimationPool(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions disallowHardwareConfig() {
        // Goes through this class's set, not super.set, so the result is cast like any other set
        // call.
        return (AppRequestOptions)set(Downsampler.ALLOW_HARDWARE_CONFIG, false);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions diskCacheStrategy(@NonNull DiskCacheStrategy strategy) {
        return (AppRequestOptions)super.diskCacheStrategy(strategy);
    }

    @CheckResult
    @NonNull
    public AppRequestOptions applyFrom(@NonNull BaseRequestOptions<?> options) {
        // Typed entry point for apply that calls super.apply directly and skips the apply override
        // above.
        return (AppRequestOptions)super.apply(options);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions dontAnimate() {
        // Like disallowHardwareConfig, but sets GifOptions.DISABLE_ANIMATION to true through set.
        return (AppRequestOptions)set(GifOptions.DISABLE_ANIMATION, true);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestOptions downsample(@NonNull DownsampleStrategy strategy) {
        return (AppRequestOptions)super.downsample(strategy);
    }
}
