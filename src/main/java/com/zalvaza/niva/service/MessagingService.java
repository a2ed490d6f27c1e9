/*
 * Handles incoming Firebase Cloud Messaging messages. While the app is in the foreground, a
 * notification payload's body and a data payload's fields are each re-sent as a local
 * pushNotification broadcast, so a message with both payloads yields two broadcasts. In the
 * background a data payload instead becomes a tray notification, with an image when one is given,
 * whose tap opens the dashboard when a stored token exists and the login screen otherwise; a
 * notification payload is then not broadcast.
 */
package com.zalvaza.niva.service;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.NotificationHelper;
import com.zalvaza.niva.util.PreferenceStore;

import java.util.Map;

import org.json.JSONObject;

public class MessagingService extends FirebaseMessagingService {

    private static String TAG = MessagingService.class.getSimpleName();

    /**
     * Replaced by each tray notification, so it keeps only the helper of the last one shown.
     */
    private NotificationHelper notificationHelper;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        if (remoteMessage == null) return;

        // Check if message contains a data payload.
        Map<String, String> data = remoteMessage.getData();

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            broadcastMessage(remoteMessage.getNotification().getBody());
        }

        // An empty data map skips the data path; JSONObject copies the map's values, and any
        // exception here or in handleDataMessage is swallowed, so a bad payload is dropped without
        // a trace.
        if (data.size() > 0) {
            try {
                JSONObject json = new JSONObject(data);
                handleDataMessage(json);
            } catch (Exception e) {
            }
        }
    }

    private void broadcastMessage(String message) {

        // The body is forwarded only when isAppInForeground returns true; otherwise nothing is
        // broadcast.
        if (NotificationHelper.isAppInForeground(getApplicationContext())) {
            Intent pushNotification = new Intent("pushNotification");
            pushNotification.putExtra("message", message);
            // An empty page, as a data message without one has: the receivers switch on it.
            pushNotification.putExtra("page", "");
            LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);
        }
    }

    private void handleDataMessage(JSONObject json) {
        try {
            // optString yields an empty string for a missing key, so every extra below is
            // non-null, and a message without page or image carries an empty string for it.
            String title = json.optString("title");
            String message = json.optString("body");
            String action = json.optString("action");
            String notificationType = json.optString("type");
            String page = json.optString("page");
            String bigImage = json.optString("image");
            String consultEID = json.optString("consultEID");

            if (NotificationHelper.isAppInForeground(getApplicationContext())) {
                // broadcast the push message
                Intent pushNotification = new Intent("pushNotification");
                pushNotification.putExtra("message", message);
                pushNotification.putExtra("page", page);
                pushNotification.putExtra("action", action);
                pushNotification.putExtra("type", notificationType);
                pushNotification.putExtra("consultEID", consultEID);
                LocalBroadcastManager.getInstance(this).sendBroadcast(pushNotification);

                // Tray notifications are cleared for every page except consult, compared
                // case-insensitively.
                if (!"consult".equalsIgnoreCase(page)) {
                    new NotificationHelper(getApplicationContext()).clearNotifications();
                }
            } else {
                // show the notification in notification tray
                Intent resultIntent;
                PreferenceStore pref = new PreferenceStore(getApplicationContext());
                // Only a null token leads to the login screen; an empty stored string still opens
                // the dashboard.
                String token = pref.getString("accessToken");
                if (token != null) {
                    // Both targets get the same message, page and action extras; type and
                    // consultEID, which the foreground broadcast carries, are not passed to the
                    // tapped notification.
                    resultIntent = new Intent(getApplicationContext(), DashboardActivity.class);
                    resultIntent.putExtra("message", message);
                    resultIntent.putExtra("page", page);
                    resultIntent.putExtra("action", action);
                } else {
                    resultIntent = new Intent(getApplicationContext(), LoginActivity.class);
                    resultIntent.putExtra("message", message);
                    resultIntent.putExtra("page", page);
                    resultIntent.putExtra("action", action);
                }

                // Unlike the foreground check, this comparison is case-sensitive: a page of
                // consult posts nothing, while Consult is still shown.
                if (!"consult".equals(page)) {
                    // An image value that is missing, and so empty, gives the plain notification;
                    // any other value goes to the image variant.
                    if (TextUtils.isEmpty(bigImage)) {
                        showNotification(getApplicationContext(), title, message, null, resultIntent);
                    } else {
                        showNotificationWithImage(getApplicationContext(), title, message, null, resultIntent, bigImage);
                    }
                }
            }
        } catch (Exception e) {
        }
    }

    /**
     * The id is passed as null at both call sites in this class.
     */
    private void showNotification(Context context, String title, String msg, String id, Intent intent) {
        notificationHelper = new NotificationHelper(context);

        // NEW_TASK is needed to start an activity from the service's non-activity context, and
        // CLEAR_TASK removes the app's existing task so the opened screen becomes its root.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showNotification(title, msg, id, intent);
    }

    private void showNotificationWithImage(Context context, String title, String msg, String id, Intent intent, String image) {
        notificationHelper = new NotificationHelper(context);

        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        notificationHelper.showNotificationWithImage(title, msg, id, intent, image);
    }

}
