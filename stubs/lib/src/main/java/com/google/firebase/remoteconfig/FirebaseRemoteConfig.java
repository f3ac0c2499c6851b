/*
 * Keys are ignored; the real class returns activated fetched values.
 */
package com.google.firebase.remoteconfig;

/**
 * Stand-in for Firebase Remote Config (not served by any registry). Nothing is fetched from a
 * config server here, so every key has the library's static default, as the real one answers
 * before any fetch: false for booleans, 0 for numbers.
 */
public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public boolean getBoolean(String key) {
        return false;
    }

    public long getLong(String key) {
        return 0L;
    }
}
