/*
 * The system binds this service to reach the authenticator, which is created once in onCreate, so
 * onBind always returns the same binder.
 */
package com.synera.cards.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds the app's AccountAuthenticator for the system's AccountManager. */
public class AuthenticatorService extends Service {
    private AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return authenticator.getIBinder();
    }
}
