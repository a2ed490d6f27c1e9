package com.zalvaza.niva;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.model.OptionMenuListModel;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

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

    /** Requests the app has queued and Volley has not finished (answered and delivered, or dropped). */
    private final AtomicInteger pending = new AtomicInteger();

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
        // what a new process starts with, whatever an earlier test left
        AppConstants.accessToken = null;
        AppConstants.userFullName = null;
        AppConstants.userID = null;
        AppConstants.timeZone = null;
        AppConstants.languageCode = "en";
        App.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                pending.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                pending.decrementAndGet();
            }
        });
    }

    @After
    public void stopServer() {
        // answers still on their way would reach the next test
        App.getInstance().cancelPendingRequests();
        App.getInstance().getRequestQueue().stop();
        server.stop();
    }

    /** Runs the main looper until the condition holds (answers arrive from Volley's or the engine's threads). */
    public static void waitUntil(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        idle();
    }

    /** Runs what the main looper has due now. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits until every request the app has sent is answered and its answer handled. */
    protected void waitForAnswers() throws Exception {
        idle();
        waitUntil(() -> pending.get() == 0);
    }

    /**
     * Logs in on the server and stores what the app's log-in leaves behind, so a screen starts as
     * for that user.
     */
    protected void signIn(String username, String password) throws Exception {
        JSONObject answer = post("api/login", null, new JSONObject().put("username", username).put("password", password));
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

    /** The server's answer to a call another client makes, with its HTTP status as "httpStatus". */
    protected JSONObject post(String endpoint, String token, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + endpoint).openConnection();
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        if (token != null) {
            connection.setRequestProperty("Authorization", "Bearer " + token);
        }
        connection.setDoOutput(true);
        connection.getOutputStream().write(body.toString().getBytes("UTF-8"));
        int code = connection.getResponseCode();
        Scanner scanner = new Scanner(code < 400 ? connection.getInputStream() : connection.getErrorStream(), "UTF-8");
        return new JSONObject(scanner.useDelimiter("\\A").next()).put("httpStatus", code);
    }

    /** The message of a dialog. */
    protected static String message(Dialog dialog) {
        TextView message = dialog.findViewById(android.R.id.message);
        return message == null ? null : message.getText().toString();
    }

    /** The message of the dialog showing last; null when none shows or it has none. */
    protected static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? null : message(dialog);
    }

    /** Presses a button (BUTTON_POSITIVE, ..) of the alert showing last. */
    protected static void pressDialogButton(int which) {
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    /** Opens the activity's menu list with this toolbar item and gives its entries' controller ids, in order. */
    protected static List<String> menuEntries(Activity activity, int menuItem) {
        // the menu button toggles: a screen opened from the menu closes first
        while (activity.findViewById(android.R.id.list) == null) {
            activity.onOptionsItemSelected(new RoboMenuItem(menuItem));
            idle();
        }
        ListView list = activity.findViewById(android.R.id.list);
        List<String> entries = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            entries.add(((OptionMenuListModel) list.getAdapter().getItem(i)).getFragmentTagId());
        }
        return entries;
    }

    /** Opens the activity's menu list with this toolbar item and picks the entry with this controller id. */
    protected static void choose(Activity activity, int menuItem, String controllerId) {
        int i = menuEntries(activity, menuItem).indexOf(controllerId);
        if (i < 0) {
            throw new AssertionError("no menu entry " + controllerId);
        }
        ListView list = activity.findViewById(android.R.id.list);
        list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
        idle();
    }

    /** Marks the guided tour of this single-shot id as seen, where the tour library keeps that. */
    protected static void tourSeen(long id) {
        RuntimeEnvironment.getApplication().getSharedPreferences("showcase_internal", Context.MODE_PRIVATE)
                .edit().putBoolean("hasShot" + id, true).commit();
    }

    /** The dashboard of the shipped patient coming back to the app (signed in, guided tour already seen). */
    protected DashboardActivity openDashboard() throws Exception {
        signIn("demopatient", "Demo@2024");
        tourSeen(11L);
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** The texts of every shown TextView under the activity's window, in layout order. */
    protected static List<String> visibleTexts(Activity activity) {
        List<String> texts = new ArrayList<>();
        for (TextView view : shownTexts(activity.getWindow().getDecorView(), new ArrayList<>())) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** The first shown view under root whose text contains text; null when none does. */
    protected static View find(View root, String text) {
        for (TextView view : shownTexts(root, new ArrayList<>())) {
            if (view.getText().toString().contains(text)) {
                return view;
            }
        }
        return null;
    }

    private static List<TextView> shownTexts(View view, List<TextView> found) {
        if (view.getVisibility() != View.VISIBLE) {
            return found;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            found.add((TextView) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                shownTexts(((ViewGroup) view).getChildAt(i), found);
            }
        }
        return found;
    }
}
