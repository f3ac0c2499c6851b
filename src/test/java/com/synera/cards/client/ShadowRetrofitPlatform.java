/*
 * Replaces retrofit2.Platform's default callback executor with one that posts each callback to the
 * main looper, so Retrofit responses run only when a test idles that looper.
 */
package com.synera.cards.client;

import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Retrofit as on a device: on Android it hands its callbacks to the main thread, while on the
 * JVM Robolectric runs on it finds no Android and calls back on OkHttp's threads. In force for
 * every run, the start included: robolectric.properties names it (and instruments retrofit2).
 */
@Implements(className = "retrofit2.Platform", isInAndroidSdk = false)
public class ShadowRetrofitPlatform {

    @Implementation
    protected Executor defaultCallbackExecutor() {
        // Robolectric runs this Handler's messages only when the main looper is idled.
        Handler main = new Handler(Looper.getMainLooper());
        return main::post;
    }
}
