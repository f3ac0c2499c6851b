/*
 * Runs on its own thread once GcmRegisterServiceForground has an instance id. It reads the token
 * and asks SessionStore.verifyRegistration to check it. On success it sets the "successregister"
 * preference, which makes later service runs skip the check. A null token, a false result or any
 * exception leaves the flag unset, so the check runs again next time.
 */
package com.synera.cards.client.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.InstanceIdResult;

import app.api.SessionStore;
import app.api.Urls;

class ForegroundRegisterCheckTask implements Runnable {

    final GcmRegisterServiceForground service;
    final InstanceIdResult instanceId;
    ForegroundRegisterCheckTask(GcmRegisterServiceForground service, InstanceIdResult instanceId) {
        this.service = service;
        this.instanceId = instanceId;
    }
    @Override
    public void run() {
        try {
            String gcmRegid = instanceId.getToken();
            Log.d("mymy gcm service ","start check regid "+gcmRegid);

            SessionStore mSessionStore = new SessionStore(service.context, Urls.CLIENT_JSON_URL);

            if(gcmRegid != null && mSessionStore.verifyRegistration(gcmRegid)) {
                Log.d("mymy gcm service ","start check register  host success");
                SharedPreferences.Editor editor = PreferenceManager
                        .getDefaultSharedPreferences(service.context).edit();
                editor.putBoolean("successregister", true);
                editor.commit();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
