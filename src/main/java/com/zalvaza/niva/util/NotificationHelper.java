package com.zalvaza.niva.util;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.zalvaza.niva.R;

import java.io.InputStream;
import java.net.URL;
import java.util.List;

/**
 * Tray notifications for push messages, and whether a screen of the app is up to take them
 * in-app instead.
 */
public class NotificationHelper {

    private static final String CHANNEL_ID = "pushNotification";
    private static final int NOTIFICATION_ID = 1;

    private final Context context;
    private final NotificationManager notificationManager;

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * True while the app's process is in the foreground, that is while one of its screens is
     * shown.
     */
    public static boolean isAppInForeground(Context context) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                        && context.getPackageName().equals(process.processName)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void clearNotifications() {
        notificationManager.cancelAll();
    }

    /**
     * Posts a notification that opens intent when tapped. id tags it, so a later one with the
     * same id replaces it.
     */
    public void showNotification(String title, String message, String id, Intent intent) {
        notificationManager.notify(id, NOTIFICATION_ID, buildNotification(title, message, intent).build());
    }

    /**
     * As showNotification, with the image at imageUrl below the text. Falls back to the plain
     * notification when the image can't be loaded.
     */
    public void showNotificationWithImage(String title, String message, String id, Intent intent, String imageUrl) {
        Bitmap image = null;
        try {
            InputStream in = new URL(imageUrl).openStream();
            image = BitmapFactory.decodeStream(in);
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (image == null) {
            showNotification(title, message, id, intent);
            return;
        }
        NotificationCompat.Builder builder = buildNotification(title, message, intent)
                .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(image).setSummaryText(message));
        notificationManager.notify(id, NOTIFICATION_ID, builder.build());
    }

    private NotificationCompat.Builder buildNotification(String title, String message, Intent intent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, flags);
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.app_logo)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
    }
}
