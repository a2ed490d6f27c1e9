package com.zalvaza.niva;

import android.Manifest;
import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;

import portal.Billing;
import portal.PortalServer;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app (its App application, started by Robolectric) against the stand-in portal server,
 * started on a free port with the seed a test gives, and the base URL pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTest.HostApp.class)
public abstract class AppTest {

    /**
     * The app as a device runs it: the platform grants the manifest's install-time permissions
     * before the application starts, which Robolectric leaves to the test.
     */
    public static class HostApp extends App {
        @Override
        public void onCreate() {
            shadowOf(this).grantPermissions(Manifest.permission.INTERNET,
                    Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.MODIFY_AUDIO_SETTINGS);
            super.onCreate();
        }
    }

    protected PortalServer server;

    /** Seed data whose top-level keys replace the shipped seed's. */
    protected String seed() {
        return "{}";
    }

    protected Billing billing() {
        return Billing.UNPAID;
    }

    @Before
    public void startServer() throws Exception {
        server = PortalServer.start(0, seed(), billing());
        AppConstants.baseUrl = server.baseUrl();
    }

    @After
    public void stopServer() {
        // answers still on their way would reach the next test
        App.getInstance().cancelPendingRequests();
        App.getInstance().getRequestQueue().stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive from Volley's threads). */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Logs in on the server and stores what the app's log-in leaves behind, so a screen starts as
     * for that user.
     */
    protected void signIn(String username, String password) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + "api/login").openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        JSONObject body = new JSONObject().put("username", username).put("password", password);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        JSONObject answer = new JSONObject(new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A").next());
        JSONObject user = answer.getJSONObject("currentUserDetails");
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        prefs.putString("languageSetup", "en");
        prefs.putString("accessToken", answer.getString("access_token"));
        prefs.putString("userFullName", user.getString("userFullName"));
        prefs.putString("userID", user.getString("userID"));
        prefs.putString("state", user.optString("state"));
        prefs.putString(RuntimeEnvironment.getApplication().getString(R.string.time_zone_key), user.getString("timeZone"));
        AppConstants.accessToken = answer.getString("access_token");
        AppConstants.userFullName = user.getString("userFullName");
        AppConstants.userID = user.getString("userID");
        AppConstants.timeZone = user.getString("timeZone");
    }

    /** The texts of every shown TextView under the activity's window, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
