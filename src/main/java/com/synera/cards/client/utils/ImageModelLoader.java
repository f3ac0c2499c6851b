/*
 * Glide model loader that fetches every GlideUrl as an InputStream over OkHttp. The nested factory
 * hands each loader it builds the client it was given, so all loaders share one client and its
 * settings.
 */
package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import com.bumptech.glide.integration.okhttp3.OkHttpStreamFetcher;
import com.bumptech.glide.load.Options;
import com.bumptech.glide.load.model.GlideUrl;
import com.bumptech.glide.load.model.ModelLoader;
import com.bumptech.glide.load.model.ModelLoaderFactory;
import com.bumptech.glide.load.model.MultiModelLoaderFactory;

import okhttp3.OkHttpClient;

import java.io.InputStream;

public class ImageModelLoader  implements ModelLoader<GlideUrl , InputStream> {


    private final OkHttpClient client;

        public ImageModelLoader(OkHttpClient client){
            this.client = client;
        }

        @Nullable
        @Override
        public ModelLoader.LoadData<InputStream> buildLoadData(GlideUrl glideUrl, int width, int height, Options options) {
            // The GlideUrl is the cache key, and width, height and options are ignored, so one URL
            // yields the same fetch at any size.
            return new ModelLoader.LoadData<>(glideUrl, new OkHttpStreamFetcher(client, glideUrl));
        }

        @Override
        public boolean handles(GlideUrl glideUrl) {
            // Claims every GlideUrl, so no URL is passed on to another loader.
            return true;
        }

        public static class ImageLoaderFactory implements ModelLoaderFactory<GlideUrl, InputStream> {

            private OkHttpClient client;
            public ImageLoaderFactory(OkHttpClient client) {
                this.client = client;
            }

            @Override
            public ModelLoader<GlideUrl, InputStream> build(MultiModelLoaderFactory multiFactory) {
                return new ImageModelLoader(client);
            }

            /**
             * Nothing to release here; the client belongs to whoever created the factory.
             */
            @Override
            public void teardown() {

            }
        }

}
