/*
 * Reads the title and content extras from the alarm's broadcast, makes sure the channel exists and
 * posts an auto-cancelling notification keyed by the same hash the alarm used.
 */
package com.kx.androidsdk;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Posts the local notification that BaseSdk.setupNotification set an alarm for. */
public class NotificationReceiver extends BroadcastReceiver {
    /**
     * One channel id for every local notification; its visible name is the application name.
     */
    private final static String CHANNEL = "sgqyz_local";

    @Override
    public void onReceive(Context context, Intent intent) {
        String title = intent.getStringExtra("title");
        String content = intent.getStringExtra("content");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating a channel with an existing id keeps that channel and the user's settings for
        // it, so running this on every broadcast is harmless; NotificationChannel needs API 26 or
        // later.
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, CommonUtil.getApplicationName(context), NotificationManager.IMPORTANCE_DEFAULT));
        Notification notification = new Notification.Builder(context, CHANNEL)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(title)
                .setContentText(content)
                .setAutoCancel(true)
                .build();
        // The id is the hash of title+content, so a second notification with the same text
        // replaces the shown one instead of adding another.
        manager.notify((title + content).hashCode(), notification);
    }
}
