/*
 * Worker that GcmRegisterService starts once the Firebase instance id is available. It sends the
 * token through SessionStore.verifyRegistration. Only a non-null token with a true result sets the
 * "successregister" preference, which makes later GcmRegisterService runs skip the check.
 * Exceptions are printed and swallowed, leaving the flag unset.
 */
package com.synera.cards.client.services;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.InstanceIdResult;

import app.api.SessionStore;
import app.api.Urls;

class RegisterCheckTask implements Runnable {

    final GcmRegisterService service;
    final InstanceIdResult instanceId;
    RegisterCheckTask(GcmRegisterService service, InstanceIdResult instanceId) {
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
