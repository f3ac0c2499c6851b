package com.synera.cards.client.utils;

import android.content.Context;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.load.DecodeFormat;

import ja.z_2;

import java.io.InputStream;

import m.g_2;

import y.e_2;

public class GlideConfig extends w.a_2 {

    @Override
    public void a(Context context, Glide glide, Registry registry) {
        z_2.a_2 builder = new z_2.a_2();
        z_2 okhttp = new z_2(builder);

        ImageModelLoader.ImageLoaderFactory imgFactory = new ImageModelLoader.ImageLoaderFactory(okhttp);
        glide.h().q(g_2.class, InputStream.class , imgFactory );
    }

    @Override
    public void b(Context context, GlideBuilder builder) {
        e_2 requestOptions = new e_2()
                .Y(p.m_2.f_4, DecodeFormat.PREFER_ARGB_8888)
                .Y(t.i_2.a , DecodeFormat.PREFER_ARGB_8888);

        builder.b(requestOptions.f());
    }
}
