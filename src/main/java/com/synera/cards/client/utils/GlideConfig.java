/*
 * Glide app module that sends every GlideUrl load through ImageModelLoader, backed by one
 * OkHttpClient. It also makes ARGB_8888 the default decode format for bitmaps and GIFs and
 * disables hardware bitmaps.
 */
package com.synera.cards.client.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.resource.bitmap.Downsampler;
import com.bumptech.glide.load.resource.gif.GifOptions;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

import okhttp3.OkHttpClient;

import java.io.InputStream;

@GlideModule
public class GlideConfig extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        // One client with default settings is built here and shared by every loader the factory
        // creates.
        OkHttpClient okhttp = builder.build();

        ImageModelLoader.ImageLoaderFactory imgFactory = new ImageModelLoader.ImageLoaderFactory(okhttp);
        // replace, not append, removes the existing GlideUrl-to-InputStream loaders, so this
        // factory serves every such request.
        registry.replace(GlideUrl.class, InputStream.class , imgFactory );
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions requestOptions = new RequestOptions()
                .set(Downsampler.DECODE_FORMAT, DecodeFormat.PREFER_ARGB_8888)
                .set(GifOptions.DECODE_FORMAT , DecodeFormat.PREFER_ARGB_8888);

        // Without hardware bitmaps, decoded pixels stay in ordinary memory and can be read or
        // drawn on a software canvas.
        builder.setDefaultRequestOptions(requestOptions.disallowHardwareConfig());
    }
}
