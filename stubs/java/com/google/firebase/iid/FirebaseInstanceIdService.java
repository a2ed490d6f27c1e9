// Stand-in for Firebase's FirebaseInstanceIdService (the push service is not rebuilt here): a
// plain service whose subclasses hear of a new token in onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** Called when the token is issued or rotated. */
    public void onTokenRefresh() {
    }
}
