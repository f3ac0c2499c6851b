package app.api;

import android.graphics.drawable.Drawable;

import androidx.annotation.CheckResult;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.Priority;

/**
 * Each override returns the superclass result cast to AppRequestOptions, so chained calls keep
 * this type; the cast throws ClassCastException if super ever returns another type.
 */
public final class AppRequestOptions extends y.e_2
{
    @Override
    @NonNull
    public y.a_2 M() {
        // Returns this rather than the superclass result.
        super.M();
        return this;
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 N() {
        return (AppRequestOptions)super.N();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 P() {
        return (AppRequestOptions)super.P();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 Q() {
        return (AppRequestOptions)super.Q();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 S(int width, int height) {
        return (AppRequestOptions)super.S(width, height);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 T(@DrawableRes int resourceId) {
        return (AppRequestOptions)super.T(resourceId);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 U(@Nullable Drawable drawable) {
        return (AppRequestOptions)super.U(drawable);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 W(@NonNull Priority priority) {
        return (AppRequestOptions)super.W(priority);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 Y(@NonNull f.d_2 option, @NonNull Object value) {
        return (AppRequestOptions)super.Y(option, value);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 Z(@NonNull f.c_2 key) {
        return (AppRequestOptions)super.Z(key);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 a0(boolean enabled) {
        return (AppRequestOptions)super.a0(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 b(@NonNull y.a_2 options) {
        return (AppRequestOptions)super.b(options);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 b0(@NonNull f.h_2 transformation) {
        return (AppRequestOptions)super.b0(transformation);
    }

    @Override
    @NonNull
    public y.a_2 c() {
        return (AppRequestOptions)super.c();
    }

    @Override
    @CheckResult
    public Object clone() {
        // Copies through d_6 instead of Object.clone, so clone and d_6 give the same kind of copy.
        return (AppRequestOptions)super.d_6();
    }

    @Override
    @CheckResult
    public y.a_2 d_6() {
        return (AppRequestOptions)super.d_6();
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 e(@NonNull Class<?> resourceClass) {
        return (AppRequestOptions)super.e(resourceClass);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 e0(boolean enabled) {
        return (AppRequestOptions)super.e0(enabled);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 f() {
        // Goes through this class's Y, not super.Y, so the result is cast like any other Y call.
        return (AppRequestOptions)Y(p.m_2.i, false);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 g(@NonNull i.k_2 strategy) {
        return (AppRequestOptions)super.g(strategy);
    }

    @CheckResult
    @NonNull
    public AppRequestOptions applyFrom(@NonNull y.a_2<?> options) {
        // Typed entry point for b that calls super.b directly and skips the b override above.
        return (AppRequestOptions)super.b(options);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 h() {
        // Like f, but sets option t.i_2.b to true through Y.
        return (AppRequestOptions)Y(t.i_2.b, true);
    }

    @Override
    @CheckResult
    @NonNull
    public y.a_2 i(@NonNull p.l_2 strategy) {
        return (AppRequestOptions)super.i(strategy);
    }
}
