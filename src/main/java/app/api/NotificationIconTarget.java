/*
 * This Glide target takes the loaded bitmap, sets it as the builder's large icon and calls notify
 * with the same id. That replaces the existing notification with one that carries the image.
 */
package app.api;

import android.app.NotificationManager;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

import com.bumptech.glide.request.target.SimpleTarget;
import com.bumptech.glide.request.transition.Transition;

class NotificationIconTarget extends SimpleTarget {
    final NotificationCompat.Builder builder;
    final NotificationManager notificationManager;
    final int notificationId;

    NotificationIconTarget(NotificationCompat.Builder builder, NotificationManager notificationManager, int notificationId) {
        this.builder = builder;
        this.notificationManager = notificationManager;
        this.notificationId = notificationId;
    }

    @Override
    public void onResourceReady(Object resource, Transition transition) {
        // Because SimpleTarget is used raw, the resource arrives as an Object. The cast relies on
        // the request having been made with asBitmap().
        this.builder.setLargeIcon((Bitmap) resource);
        this.notificationManager.notify(this.notificationId, this.builder.build());
    }
}
