/*
 * Before the superclass onCreate runs, rewrites the static endpoint strings in Urls through
 * AppUtils resolvers, taking the client host from the "debugconfig" preferences when set, then
 * initialises the Facebook and Firebase SDKs, enables analytics and crash collection and
 * subscribes to the "news" messaging topic. Since an Application's onCreate runs before any
 * activity, activities reading Urls see the resolved values.
 */
package com.synera.cards.client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.multidex.MultiDexApplication;

import com.facebook.FacebookSdk;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.google.firebase.messaging.FirebaseMessaging;

import app.api.AppUtils;
import app.api.Urls;

import java.util.Objects;

public class MApplication extends MultiDexApplication {
    public static FirebaseAnalytics analytics;

    @Override
    public void onCreate() {
        // CLIENT_JSON_URL is computed before BASE_URL is overwritten, so it resolves from the
        // original default value.
        Urls.CLIENT_JSON_URL = AppUtils.resolveBaseUrl(this, Urls.BASE_URL) + "clientjson";
        Urls.BASE_URL = AppUtils.resolveBaseUrl(this, Urls.BASE_URL);
        // Drops the final character, so a base ending in "/" yields the host without it.
        Urls.HOST_URL = Urls.BASE_URL.substring(0, Urls.BASE_URL.length() - 1);
        Urls.APP_URL = AppUtils.resolveBaseUrl(this, Urls.BASE_URL) + "app";
        String defaultClientHostUrl = Urls.CLIENT_HOST_URL;
        SharedPreferences preferences = getSharedPreferences("debugconfig",  Context.MODE_PRIVATE);
        Urls.CLIENT_HOST_URL = preferences.getString("clientbaseurl", defaultClientHostUrl);
        Urls.LOGIN_APP_URL =  AppUtils.resolveLoginUrl(this,Urls.LOGIN_APP_URL);
        // Register and forgot-password URLs resolve from LOGIN_APP_URL after it was itself
        // resolved on the line above.
        Urls.REGISTER_URL =  AppUtils.resolveLoginUrl(this,Urls.LOGIN_APP_URL) + "register";
        Urls.FORGOT_PASSWORD_URL = AppUtils.resolveLoginUrl(this,Urls.LOGIN_APP_URL) + "forgotpassword";
        FacebookSdk.sdkInitialize(getApplicationContext());
        FirebaseApp.initializeApp(getApplicationContext());
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        analytics.setAnalyticsCollectionEnabled(true);
        FirebaseCrashlytics crashlytics = FirebaseApp.getInstance().get(FirebaseCrashlytics.class);
        Objects.requireNonNull(crashlytics, "FirebaseCrashlytics component is not present.");
        crashlytics.setCrashlyticsCollectionEnabled(true);
        FirebaseMessaging.getInstance().subscribeToTopic("news");
    }
}
