/*
 * Runs one card sync per system request, on a thread the framework provides, and reads the outcome
 * from the "status" of the request's reply bundle.
 */
package com.synera.cards.client.services;

import android.accounts.Account;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.SyncResult;
import android.os.Bundle;

import app.task.CardSyncRequest;

/**
 * The sync the app asks of the system (ContentResolver.requestSync with R.string.account_authority)
 * for the signed-in account: the card sync (CardSyncRequest, the "getCards" call) on the sync's
 * thread. A failed call counts as an I/O error, so the system tries again later.
 */
public class CardSyncAdapter extends AbstractThreadedSyncAdapter {

    public CardSyncAdapter(Context context) {
        // true asks the framework to mark the account syncable on its own while that is still
        // unknown.
        super(context, true);
    }

    @Override
    public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
                              SyncResult syncResult) {
        // doInBackground is called directly, so the request runs on the sync thread and its reply
        // is read at once.
        if (!new CardSyncRequest(getContext(), null).doInBackground(extras).getBoolean("status")) {
            syncResult.stats.numIoExceptions++;
        }
    }
}
