/*
 * Lets the system bind the card sync; the adapter is built once with the application context
 * rather than the service itself.
 */
package com.synera.cards.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** Binds the app's CardSyncAdapter for the system's sync of the account authority. */
public class CardSyncService extends Service {
    private CardSyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new CardSyncAdapter(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
