/*
 * Posts the daily reminder when the alarm broadcast arrives. On Android O and later it first
 * registers the "daily_recipe" channel, because a notification naming an unregistered channel is
 * not shown there. It then wraps a MainActivity launch carrying "type" = "notification" in a
 * PendingIntent and posts the notification under one fixed id.
 */
package com.rallatro.basicapp;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

/**
 * Receives the daily alarm that MainActivity.setAlarm schedules and posts a reminder whose tap
 * opens MainActivity with the launch type "notification".
 */
public class AlarmReceiver extends BroadcastReceiver {

    private static final String CHANNEL_ID = "daily_recipe";
    /**
     * A fixed id makes each day's notify replace a reminder that is still showing instead of
     * stacking a second one.
     */
    private static final int NOTIFICATION_ID = 1;

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating the channel again on every alarm does no harm,
        // because an existing channel keeps its settings.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    "Daily recipe", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent launch = new Intent(context, MainActivity.class);
        launch.putExtra("type", "notification");
        // NEW_TASK is required because a receiver's context is not an activity. CLEAR_TOP reuses a
        // running MainActivity by closing the screens above it.
        launch.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // UPDATE_CURRENT refreshes the extras of an earlier PendingIntent with request code 0.
        // FLAG_IMMUTABLE is required when targeting Android 12 and later.
        PendingIntent pi = PendingIntent.getActivity(context, 0, launch,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_today)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText("What's for dinner tonight? Find a recipe.")
                .setContentIntent(pi)
                .setAutoCancel(true);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
