/*
 * Runs as an IntentService, so requests are handled one at a time on its worker thread and the
 * service stops when none are left.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;

import app.api.AppUtils;
import app.api.SessionStore;
import app.api.Urls;

/**
 * Asks the server whether this version of the app must be updated, and keeps the answer in the
 * default preference "upgrade", which the welcome screen's update dialog reads.
 */
public class CheckVersionService extends IntentService {

    public CheckVersionService() {
        super("checkversionservice");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // The reply's "status" says whether the check itself succeeded.
        Bundle reply = new SessionStore(this, Urls.CLIENT_JSON_URL).checkVersion(AppUtils.getAppVersion(this));
        // After a failed check the stored "upgrade" keeps its last value instead of being reset.
        if (reply.getBoolean("status")) {
            PreferenceManager.getDefaultSharedPreferences(this).edit()
                    .putBoolean("upgrade", reply.getBoolean("upgrade")).apply();
        }
    }
}
