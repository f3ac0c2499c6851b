/*
 * Glide compares transformations to reuse cached images. equals and hashCode use the radius in
 * pixels, and the disk cache key is the class id followed by that radius. Images rounded on
 * screens of different density are therefore cached apart.
 */
package com.synera.cards.client.view;

import android.content.Context;
import android.graphics.Bitmap;

import androidx.annotation.NonNull;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;
import com.bumptech.glide.load.resource.bitmap.TransformationUtils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Rounds an image's corners (8 dp) as Glide loads it. */
public class RoundTransform extends BitmapTransformation {

    private static final String ID = "com.synera.cards.client.view.RoundTransform";
    private final int radius;

    public RoundTransform(Context context) {
        // 8 dp in pixels, which is 24 on a screen of density 3.
        this.radius = Math.round(8 * context.getResources().getDisplayMetrics().density);
    }

    @Override
    protected Bitmap transform(@NonNull BitmapPool pool, @NonNull Bitmap toTransform, int outWidth, int outHeight) {
        // outWidth and outHeight are not used; the bitmap keeps its size, only its corners are
        // cut, and bitmaps are reused from the pool.
        return TransformationUtils.roundedCorners(pool, toTransform, radius);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RoundTransform && ((RoundTransform) o).radius == radius;
    }

    @Override
    public int hashCode() {
        return ID.hashCode() * 31 + radius;
    }

    @Override
    public void updateDiskCacheKey(@NonNull MessageDigest messageDigest) {
        // This key must change whenever equals would differ, or Glide would serve a cached image
        // rounded with another radius.
        messageDigest.update((ID + radius).getBytes(StandardCharsets.UTF_8));
    }
}
