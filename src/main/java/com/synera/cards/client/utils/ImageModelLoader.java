package com.synera.cards.client.utils;

import androidx.annotation.Nullable;

import f.e_2;

import ja.z_2;

import java.io.InputStream;

import m.g_2;
import m.n_2;
import m.o_2;
import m.r_2;

public class ImageModelLoader  implements n_2<g_2 , InputStream> {


    private final z_2 source;

        public ImageModelLoader(z_2 source){
            this.source = source;
        }

        @Nullable
        @Override
        public n_2.a_2<InputStream> a(g_2 glideUrl, int width, int height, e_2 options) {
            return new n_2.a_2<>(glideUrl, new e.a_2(source, glideUrl));
        }

        @Override
        public boolean b(g_2 glideUrl) {
            return true;
        }

        public static class ImageLoaderFactory implements o_2<g_2, InputStream> {

            private z_2 loader;
            public ImageLoaderFactory(z_2 loader) {
                this.loader = loader;
            }

            @Override
            public n_2<g_2, InputStream> b(r_2 multiFactory) {
                return new ImageModelLoader(loader);
            }

            @Override
            public void c() {

            }
        }

}
