// Stand-in for Firebase's FirebaseMessagingService (the push service is not rebuilt here): a
// plain service whose subclasses are handed each push message in onMessageReceived().
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called for each message the push service delivers. */
    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
