/*
 * Sends HTTP requests for the app through the Volley queue held by App. requestString posts form
 * parameters and requestJson sends a JSON body with any method; both prefix the endpoint with
 * AppConstants.baseUrl, add a locale and attach a bearer token. A successful body reaches the
 * single ResponseCallback as a string, after the loading dialog is dismissed; all requests of an
 * instance share that dialog through one field. Failures become alert dialogs on the given
 * context, with some endpoints and status codes left silent, and a 401 on the JSON path shows a
 * login-failure alert or starts the logout flow. The context must be an Activity for dialogs and
 * logout, and the static connectivity check needs an AppCompatActivity.
 */
package com.zalvaza.niva.service;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.widget.LinearLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.pnikosis.materialishprogress.ProgressWheel;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.ResponseParser;
import com.zalvaza.niva.view.LoadingDialog;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one listener receives the body of every request this instance sends, so a caller issuing
 * several requests through one instance must tell the bodies apart itself.
 */
public class ApiClient {

    private ResponseCallback listener = null;
    /**
     * Shared by all requests of this instance: whichever response or error arrives first dismisses
     * the dialog held at that time, even if it was opened for a later request.
     */
    private Dialog progressDialog = null;
    /**
     * Holds only the latest alert; a new alert overwrites it without dismissing the earlier one,
     * so several alerts can stack on screen.
     */
    private AlertDialog alertDialog = null;
    private Context context;
    private static boolean errorDialogShown = false;

    public ApiClient() {
    }

    public ApiClient(ResponseCallback listener, Context context) {
        this.listener = listener;
        this.context = context;
    }

    public interface ResponseCallback {
        void onResponse(String response) throws JSONException;
    }

    /**
     * Returns whether the active network is connected or still connecting, so a connecting network
     * counts as available. When it returns false it has also queued a connection-error alert,
     * which runs at once on the UI thread or later when called from another thread.
     */
    public static boolean isNetworkAvailable(final Context context) {
        ConnectivityManager connectivityManager
                = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

        boolean hasConnection = activeNetworkInfo != null && activeNetworkInfo.isConnectedOrConnecting();

        if (!hasConnection) {
            // show an popup to inform an error
            ((AppCompatActivity) context).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog alert = new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.txt_connection_error))
                            .setMessage(context.getString(R.string.txt_check_internet))
                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    errorDialogShown = false;
                                }
                            })
                            .create();
                    AppUtils.styleDialogButtons(alert, context);
                    alert.show();
                }
            });
        }

        return hasConnection;
    }

    /**
     * Posts params form-encoded and returns at once; the body arrives later in
     * listener.onResponse. params must be non-null and mutable, because the locale is added to it
     * and its null values are overwritten in the caller's own map.
     */
    public void requestString(final String endpoint, final Map<String, String> params, final boolean showProgress, final String progressMessage) {

        String url = AppConstants.baseUrl + endpoint;

        // set the locale for localized data
        params.put("locale", AppConstants.languageCode);

        StringRequest postRequest = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // process the JSON response from remote server
                String json = ResponseParser.parseResponse(response);
                try {
                    // The dialog is dismissed before the callback runs, so a dialog or screen the
                    // callback opens is not covered by it.
                    if (progressDialog != null) {
                        if (progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    }

                    json = AppUtils.nullDateLiterals(json);
                    listener.onResponse(json);

                } catch (JSONException | IllegalArgumentException e) {
                    // Only JSONException and IllegalArgumentException from nullDateLiterals or the
                    // callback are printed and dropped; the caller then gets no alert, and any
                    // other exception propagates.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }

                NetworkResponse networkResponse = error.networkResponse;
                // With a response, status 102 never alerts, and status 500 stays silent only for
                // restConsultation/currentConsultJSON; a 500 from restPatient/patientDashboard, or
                // a 404 from any endpoint, still shows the cannot-connect alert.
                if (error != null && networkResponse != null) {
                    int statusCode = networkResponse.statusCode;
                    if ((networkResponse == null || statusCode != 102)
                            && (networkResponse == null || statusCode != 500 || !endpoint.equalsIgnoreCase("restConsultation/currentConsultJSON"))) {
                        showAlert(context.getString(R.string.txt_unable_to_connect), context.getString(R.string.msg_cannot_connect_server));
                    }
                } else {
                    // No response at all, as on a timeout or with no connection: the alert is
                    // suppressed for these three endpoints, compared case-insensitively, and shown
                    // for every other.
                    if (!endpoint.equalsIgnoreCase("restPatient/patientDashboard")
                            && !endpoint.equalsIgnoreCase("restSchedule/fetchPatientAppointments")
                            && !endpoint.equalsIgnoreCase("restConsultation/getCurrentConsultRecentMilestones")) {

                        showAlert(context.getString(R.string.txt_unable_to_connect), context.getString(R.string.msg_cannot_connect_server));
                    }
                }
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<String, String>();

                // Headers are added only when the in-memory token is non-null; unlike requestJson
                // there is no fallback to the stored token, and an empty token still sends Bearer
                // with nothing after it.
                if (AppConstants.accessToken != null) {
                    headers.put("Authorization", "Bearer " + AppConstants.accessToken);
                    headers.put("Content-Type", "application/json");
                }
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return replaceNullValues(params);
            }
        };

        postRequest.setShouldCache(false);
        // Timeout 100000 ms, two retries, backoff multiplier 2: each retry adds the timeout times
        // 2, so the three attempts wait up to 100 s, 300 s and 900 s.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(100000, 2, 2));

        // add the request object to the queue to be executed
        App.getInstance().addToRequestQueue(postRequest);

        // The dialog opens only after the request is queued; with showProgress false the field
        // keeps any earlier dialog, which this request's handlers will still dismiss.
        if (showProgress) {
            showProgressDialog(progressMessage);
        }

        createLoadingIndicator().spin();
    }

    /**
     * Builds and shows a one-button alert on context; any exception, such as the window token
     * error raised when the activity has finished, is printed instead of propagated.
     */
    public void showAlert(String title, String message) {
        try {
            alertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, null)
                    .create();
            AppUtils.styleDialogButtons(alertDialog, context);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces each null value with an empty string in the given map itself and returns that same
     * map, so a key with a null value is still sent, as an empty field. For a HashMap, changing an
     * existing key's value is not a structural change, so the iteration is not disturbed.
     */
    private Map<String, String> replaceNullValues(Map<String, String> params) {
        for (Map.Entry<String, String> entry : params.entrySet()) {
            if (entry.getValue() == null) {
                params.put(entry.getKey(), "");
            }
        }

        return params;
    }

    /**
     * Not cancelable; only the response and error handlers dismiss it. Each call replaces the
     * field, so an earlier dialog from this client, still up while its request overlaps the new
     * one, is dismissed first.
     */
    private void showProgressDialog(String message) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressDialog = new LoadingDialog(context, R.drawable.progress_img);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private ProgressWheel createLoadingIndicator() {
        ProgressWheel progress = new ProgressWheel(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.CENTER;

        progress.setLayoutParams(params);
        progress.setBarColor(context.getResources().getColor(R.color.colorPrimary));

        return progress;
    }

    /**
     * Sends jsonRequest as the body with the given Volley method and returns at once; the parsed
     * reply is turned back into a string for the same callback requestString uses. jsonRequest
     * must be non-null and receives the locale key in place.
     */
    public void requestJson(final int method, final String endpoint, JSONObject jsonRequest, final boolean showProgress, final
    String progressMessage) {

        String url = AppConstants.baseUrl + endpoint;

        try {
            // set the locale for localized data
            jsonRequest.put("locale", AppConstants.languageCode);
        } catch (JSONException ex) {
            ex.printStackTrace();
        }

        JsonObjectRequest postRequest = new JsonObjectRequest(method, url, jsonRequest,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // Re-serialises the parsed object; an empty reply body arrives here as {}
                        // because parseNetworkResponse maps it to an empty JSONObject.
                        String json = response.toString();
                        try {
                            if (progressDialog != null) {
                                if (progressDialog.isShowing()) {
                                    progressDialog.dismiss();
                                }
                            }

                            listener.onResponse(json);

                        } catch (JSONException | IllegalArgumentException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Message msg = new Message();
                msg.obj = error.getMessage();

                // Every alert and the 401 handling below run only when this instance has ever
                // shown a progress dialog, since the field is not cleared on dismissal; a client
                // that never passed showProgress true drops errors silently.
                if (progressDialog != null) {
                    progressDialog.dismiss();
                    error.printStackTrace();

                    // we need to logout if users access token is invalid
                    if (error != null && error.networkResponse != null && error.networkResponse.statusCode == 401) {

                        // if its a login error, show the login failed message,
                        // else its an unauthorized error so tell users to login again
                        if (!endpoint.equalsIgnoreCase("api/login")) {
                            handleUnauthorized();

                        } else {
                            // The api/login 401 body is decoded with the charset from its
                            // Content-Type, defaulting to UTF-8, and its message field names a
                            // string resource of this app.
                            try {
                                // show invalid username/password notice to users
                                String jsonString = new String(error.networkResponse.data,
                                        HttpHeaderParser.parseCharset(error.networkResponse.headers, "utf-8"));
                                if (jsonString != null) {
                                    JSONObject json = new JSONObject(jsonString);
                                    // getIdentifier looks the name up among string resources of
                                    // the com.zalvaza.niva package and returns 0 when none exists,
                                    // which leads to the generic login-failed text.
                                    int messageId = context.getResources().getIdentifier(json.getString("message"),
                                            "string", "com.zalvaza.niva");
                                    if (messageId > 0) {
                                        showAlert(context.getString(R.string.login_failed_title),
                                                context.getResources().getString(messageId));
                                    } else {
                                        showAlert(context.getString(R.string.login_failed_title),
                                                context.getString(R.string.login_failed_message));
                                    }

                                } else {
                                    showAlert(context.getString(R.string.login_failed_title),
                                            context.getString(R.string.login_failed_message));
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                                // A body that is not JSON or has no message gets the generic text.
                                showAlert(context.getString(R.string.login_failed_title),
                                        context.getString(R.string.login_failed_message));
                            }
                        }
                    } else {
                        // Any other failure, including a non-401 status, a timeout or a ParseError
                        // from parseNetworkResponse, which carries no networkResponse, shows the
                        // cannot-connect alert.
                        showAlert(context.getString(R.string.txt_unable_to_connect), context.getString(R.string.msg_cannot_connect_server));
                    }
                }
            }
        }) {
            @Override
            protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
                // Runs on a Volley worker thread; decoding and JSON errors become ParseError,
                // which Volley hands to the error listener instead of the success listener.
                Response rs;
                try {
                    JSONObject json;
                    String jsonString = new String(response.data,
                            HttpHeaderParser.parseCharset(response.headers, "utf-8"));

                    // An empty body, as from a 204 reply, becomes an empty object so it counts as
                    // success instead of failing to parse.
                    if (jsonString == null || jsonString.length() <= 0) {
                        json = new JSONObject();
                    } else {
                        json = new JSONObject(jsonString);
                    }

                    rs = Response.success(json, HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    rs = Response.error(new ParseError(e));
                } catch (JSONException je) {
                    rs = Response.error(new ParseError(je));
                }
                return rs;
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                HashMap<String, String> headers = new HashMap<String, String>();

                // The session's token in memory is sent, else the stored one read through AppUtils
                // (requestString sends AppConstants.accessToken alone); a forced password reset
                // has its token in memory only. An empty token counts as absent.
                String accessToken = AppConstants.accessToken;
                if (accessToken == null || accessToken.isEmpty()) {
                    accessToken = AppUtils.getAccessToken(context);
                }
                if (accessToken != null && !accessToken.isEmpty()) {
                    headers.put("Authorization", "Bearer " + accessToken);
                    headers.put("Content-Type", "application/json");
                }

                return headers;
            }
        };

        postRequest.setShouldCache(false);
        // A tenth of requestString's first timeout: attempts wait up to 10 s, then 30 s, then 90
        // s.
        postRequest.setRetryPolicy(new DefaultRetryPolicy(10000, 2, 2));

        // add the request object to the queue to be executed
        App.getInstance().addToRequestQueue(postRequest);

        if (showProgress) {
            showProgressDialog(progressMessage);
        }

        createLoadingIndicator().spin();
    }

    /**
     * Shows a logout prompt; only tapping OK logs out, and because the dialog keeps the default
     * cancelable setting, dismissing it with Back leaves the session untouched.
     */
    public void handleUnauthorized() {
        String title = context.getString(R.string.user_not_authorized_title);
        String message = context.getString(R.string.user_not_authorized_please_login_again);

        try {
            alertDialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setMessage(message)
                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Only the in-memory token is cleared here; requestJson's header code
                            // then falls back to whatever AppUtils.getAccessToken returns for this
                            // context.
                            AppConstants.accessToken = null;
                            // An active call is hung up before the SDK connection is dropped; when
                            // get returns null only disconnect runs.
                            Call currentCall = Rtcc.instance().call().get();
                            // check to see if there is an active call
                            if (currentCall != null) {
                                currentCall.hangup();
                            }
                            Rtcc.instance().disconnect();
                            App.getInstance().cancelPendingRequests();

                            // navigate the user back to the login page
                            context.startActivity(new Intent(context, LoginActivity.class));
                            ((Activity) context).finish();
                        }
                    })
                    .create();
            AppUtils.styleDialogButtons(alertDialog, context);
            alertDialog.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
