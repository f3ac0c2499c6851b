/*
 * Background IntentService that keeps the push token registered. For each intent it first deletes
 * the Firebase instance id if the "shouldRenewFcm" preference is set, which is true by default.
 * Then, unless "successregister" is already true, it requests the instance id and passes the
 * result to a RegisterCheckTask on a new thread.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import app.api.AppUtils;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;

public class GcmRegisterService extends IntentService {
    Context context;
	public GcmRegisterService() {
		super("gcmregisterservice");
	}



    @Override
    public void onCreate() {
        super.onCreate();
        // RegisterCheckTask reads service.context from its worker thread, so the field has to be
        // set here before any intent is handled.
        context = this;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mymy gcm service ","start");
        Boolean shouldRenew = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shouldRenewFcm", true);
        if (shouldRenew) {
            Log.d("mymy gcm service ","renew");
            try {
                Log.d("mymy gcm service ","deleteintance");
                FirebaseInstanceId.getInstance().deleteInstanceId();

                // The flag is cleared only after deleteInstanceId returns without an IOException,
                // so a failed deletion is tried again on the next intent.
                AppUtils.setShouldRenewFcm(this,false);
                Log.d("mymy gcm service ","deleteintance end");

            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Log.d("mymy gcm service ","start check regist");
        Boolean isRegistered = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("successregister", false);
        if(!isRegistered) {
            Log.d("mymy gcm service ","start check regist success");

            FirebaseInstanceId.getInstance().getInstanceId().addOnSuccessListener(new OnSuccessListener() {

                @Override
                public void onSuccess(Object result) {
                    InstanceIdResult instanceIdResult = (InstanceIdResult) result;

                    Thread thread = new Thread(new RegisterCheckTask(GcmRegisterService.this,instanceIdResult));
                    thread.start();

                }

            });

        }
        // The instance-id request completes asynchronously, so the registration check can run
        // after this method has returned and the service has stopped.
        stopSelf();


	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
