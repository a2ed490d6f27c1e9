/*
 * Application subclass run once at process start. It sets the shared base URL in AppConstants,
 * initializes Rtcc with itself, builds one Volley request queue, and then publishes itself through
 * getInstance so other code can enqueue or cancel requests on that queue.
 */
package com.zalvaza.niva;

import android.app.Application;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.zalvaza.niva.util.AppConstants;

import net.midanex.sdk.Rtcc;

public class App extends Application {

    public static final String TAG = App.class.getSimpleName();

    private RequestQueue requestQueue;
    private static App instance;
    /**
     * Returns null until onCreate has run, because instance is assigned as its last step.
     */
    public static synchronized App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        setupServices();

        AppConstants.baseUrl = "https://demo.example/portal/";

        Rtcc.init(this);

        requestQueue = Volley.newRequestQueue(getApplicationContext());
        instance = this;
    }

    private void setupServices() {
    }


    public RequestQueue getRequestQueue() {
        return requestQueue;
    }

    /**
     * Tagging every request with TAG lets cancelPendingRequests drop all of them with one
     * cancelAll call.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    public void cancelPendingRequests() {
        getRequestQueue().cancelAll(TAG);
    }
}
