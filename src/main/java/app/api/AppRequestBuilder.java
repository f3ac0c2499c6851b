package app.api;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import java.io.File;

/**
 * Overrides narrow results to AppRequestBuilder so chained calls keep this type; each cast throws
 * ClassCastException if super returns another type.
 */
public class AppRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType>
{
    /**
     * Package-private, so only classes in app.api create builders; AppRequestManager.l is the one
     * shown.
     */
    AppRequestBuilder(@NonNull Glide glide, @NonNull RequestManager requestManager, @NonNull Class<TranscodeType> transcodeClass, @NonNull Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 N() {
        return (AppRequestBuilder)super.N();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 P() {
        return (AppRequestBuilder)super.P();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 Q() {
        return (AppRequestBuilder)super.Q();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 S(int width, int height) {
        return (AppRequestBuilder)super.S(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 U(@Nullable Drawable drawable) {
        return (AppRequestBuilder)super.U(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 W(@NonNull Priority priority) {
        return (AppRequestBuilder)super.W(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 Y(@NonNull f.d_2 option, @NonNull Object value) {
        return (AppRequestBuilder)super.Y(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 Z(@NonNull f.c_2 key) {
        return (AppRequestBuilder)super.Z(key);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 a0(boolean enabled) {
        return (AppRequestBuilder)super.a0(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 b(@NonNull y.a_2 options) {
        // b goes through super.h0_3, not super.b, so b and h0_3 below behave the same; change them
        // together.
        return (AppRequestBuilder)super.h0_3(options);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 b0(@NonNull f.h_2 transformation) {
        return (AppRequestBuilder)super.b0(transformation);
    }

    @Override
    @CheckResult
    public y.a_2 d_6() {
        // Calls the typed clone below, so the copy is an AppRequestBuilder.
        return this.clone();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 e(@NonNull Class<?> resourceClass) {
        return (AppRequestBuilder)super.e(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 e0(boolean enabled) {
        return (AppRequestBuilder)super.e0(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 g(@NonNull i.k_2 strategy) {
        return (AppRequestBuilder)super.g(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> g0(@Nullable y.d_2<TranscodeType> listener) {
        // Returns this, not super.g0's result; any other instance super returns is dropped.
        super.g0(listener);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> h0_3(@NonNull y.a_2<?> options) {
        return (AppRequestBuilder)super.h0_3(options);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 i(@NonNull p.l_2 strategy) {
        return (AppRequestBuilder)super.i(strategy);
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> n0(@Nullable File file) {
        // Like g0, returns this and ignores super.n0's result.
        super.n0(file);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> o0(@Nullable Object source) {
        super.o0(source);
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public RequestBuilder<TranscodeType> p0(@Nullable String source) {
        super.p0(source);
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
        // Same as p0 but typed as AppRequestBuilder; super's result is ignored.
        super.p0(source);
        return this;
    }

    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> overrideSize(int width, int height) {
        // Typed wrapper for S; the cast throws ClassCastException if super.S returns another type.
        return (AppRequestBuilder)super.S(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public AppRequestBuilder<TranscodeType> T(@DrawableRes int resourceId) {
        // Narrows T's return type so callers need no cast.
        return (AppRequestBuilder)super.T(resourceId);
    }
}
