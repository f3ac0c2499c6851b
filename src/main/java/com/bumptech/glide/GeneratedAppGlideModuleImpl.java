/*
 * Each of Glide's start-up hooks forwards to one GlideConfig made in the constructor, so options
 * and components come from that single instance. registerComponents must keep its order: the
 * OkHttp library module's components go in before the app's. The request manager factory decides
 * which class every request manager is.
 */
package com.bumptech.glide;

import android.content.Context;

import androidx.annotation.NonNull;

import app.api.AppRequestManager;

import com.bumptech.glide.integration.okhttp3.OkHttpLibraryGlideModule;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerRetriever;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.synera.cards.client.utils.GlideConfig;

import java.util.Collections;
import java.util.Set;

/**
 * The module Glide looks up by this name at start: it runs the app's @GlideModule (GlideConfig)
 * after the OkHttp library module, and makes Glide.with hand out AppRequestManagers (the app's
 * kept copies of the generated request classes, see app.api.GlideHelper). Kept by hand like those
 * copies, so the build needs no Glide annotation processor (which would generate a second class of
 * this name).
 */
@SuppressWarnings("deprecation")
final class GeneratedAppGlideModuleImpl extends GeneratedAppGlideModule {
    private final GlideConfig appGlideModule;

    /**
     * The Context argument is not used; GlideConfig is built without it.
     */
    public GeneratedAppGlideModuleImpl(Context context) {
        appGlideModule = new GlideConfig();
    }

    @Override
    public void applyOptions(@NonNull Context context, @NonNull GlideBuilder builder) {
        appGlideModule.applyOptions(context, builder);
    }

    @Override
    public void registerComponents(@NonNull Context context, @NonNull Glide glide, @NonNull Registry registry) {
        new OkHttpLibraryGlideModule().registerComponents(context, glide, registry);
        // The app's components are registered after the library's, on the same registry.
        appGlideModule.registerComponents(context, glide, registry);
    }

    @Override
    public boolean isManifestParsingEnabled() {
        // This class adds no rule of its own; whatever GlideConfig answers decides whether
        // manifest-declared modules are also read.
        return appGlideModule.isManifestParsingEnabled();
    }

    @Override
    @NonNull
    Set<Class<?>> getExcludedModuleClasses() {
        // An empty set, so no module class is skipped.
        return Collections.emptySet();
    }

    @Override
    RequestManagerRetriever.RequestManagerFactory getRequestManagerFactory() {
        // The factory holds no state. Each build makes a fresh AppRequestManager for the lifecycle
        // and tree node Glide passes in.
        return new RequestManagerRetriever.RequestManagerFactory() {
            @Override
            @NonNull
            public RequestManager build(@NonNull Glide glide, @NonNull Lifecycle lifecycle,
                                        @NonNull RequestManagerTreeNode treeNode, @NonNull Context context) {
                return new AppRequestManager(glide, lifecycle, treeNode, context);
            }
        };
    }
}
