/*
 * Performs the same renew-and-verify flow as GcmRegisterService, but as a foreground service.
 * onCreate creates a notification channel and calls startForeground with a "Register push token"
 * notification, and onDestroy removes that notification again. The static running flag, read
 * through isRunning, is true from the end of onCreate until onHandleIntent finishes. The token
 * check itself is handed to ForegroundRegisterCheckTask on a separate thread, which reads the
 * context field set in onCreate.
 */
package com.synera.cards.client.services;

import android.app.IntentService;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.TaskStackBuilder;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.synera.cards.coral.R;

import app.api.AppUtils;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.IOException;

public class GcmRegisterServiceForground extends IntentService {

    Context context;
    /**
     * Static, so callers can query it through isRunning without an instance; it is set at the end
     * of onCreate and cleared at the end of onHandleIntent.
     */
    private static Boolean running = false;


    public GcmRegisterServiceForground() {
        super("gcmregisterservice");

    }

    public static Boolean isRunning() {
        return running;
    }

    @Override
    public void onCreate() {
        NotificationManager notificationManager =
                (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);

        String id = "my_channel_01";
        CharSequence name = "Cards Notification";
        String description = "Cards Notification";
        int importance = NotificationManager.IMPORTANCE_DEFAULT;
        // Creating a channel again with the same id updates its name and description instead of
        // adding a second channel.
        NotificationChannel mChannel = new NotificationChannel(id, name, importance);
// Configure the notification channel.
        mChannel.setDescription(description);
        mChannel.enableLights(true);
// Sets the notification light color for notifications posted to this
// channel, if the device supports this feature.
        mChannel.setLightColor(Color.RED);
        mChannel.enableVibration(true);

        // The values alternate off and on durations in milliseconds, starting with a 100 ms wait
        // before the first vibration.
        mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
        notificationManager.createNotificationChannel(mChannel);


        // The builder uses the channel id above, so the foreground notification is posted on that
        // channel.
        NotificationCompat.Builder mBuilder =
                new NotificationCompat.Builder(this,id)
                        .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        mBuilder.setSmallIcon(R.drawable.ic_launcher_white).setTicker("")
                .setWhen(0)
                .setAutoCancel(true)
                .setContentTitle("")
                .setStyle(new NotificationCompat.BigTextStyle()
                        .bigText("Register push token"))
                .setColor(getResources().getColor(R.color.accent))
                .setVibrate(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400})
                .setLights(Color.RED, 1000, 500)
                .setContentText("Register push token");

        mBuilder.setContentTitle("");

        // startForeground needs a non-zero notification id, and 1 is used here. The service is
        // marked running only after this call.
        startForeground(1, mBuilder.build());
        running = true;
        super.onCreate();
        context = this;
    }

    @Override
    public void onDestroy() {
        // Passing true also removes the foreground notification.
        stopForeground(true);
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        Log.d("mymy gcm service ","start");
        // The flag is cleared only when deleteInstanceId succeeds, so an IOException leaves it set
        // and the deletion is tried again next time.
        Boolean shouldRenew = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("shouldRenewFcm", true);
        if (shouldRenew) {
            Log.d("mymy gcm service ","renew");
            try {
                Log.d("mymy gcm service ","deleteintance");
                FirebaseInstanceId.getInstance().deleteInstanceId();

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

                    Thread thread = new Thread(new ForegroundRegisterCheckTask(GcmRegisterServiceForground.this,instanceIdResult));
                    thread.start();

                }

            });

        }
        // running drops to false before the asynchronous token check completes, so isRunning
        // covers only this method and not the ForegroundRegisterCheckTask thread.
        running = false;
        stopSelf();
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
