/*
 * Fetches the current Firebase instance ID token each time Firebase reports that it was refreshed.
 */
package com.zalvaza.niva.service;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseMessageInstance extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
    }
}
