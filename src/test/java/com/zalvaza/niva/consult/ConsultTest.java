/*
 * Base class for the consult tests. Before each test it grants permissions, resets the static
 * consult state, marks the tour as seen and signs in the demo patient; after each test it tears
 * down the screen, any video call and any relay. Subclasses add seeded forms through forms() or
 * replace seed() outright. open builds the consult screen with the same id in AppConstants and in
 * the intent. relay lets a test rewrite or hold back one endpoint's answers by pointing
 * AppConstants.baseUrl at a local proxy.
 */
package com.zalvaza.niva.consult;

import android.Manifest;
import android.content.Intent;
import android.support.v7.app.AlertDialog;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;
import com.zalvaza.niva.AppTest;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.model.Form;
import com.zalvaza.niva.model.Milestone;
import com.zalvaza.niva.model.SingleMilestone;
import com.zalvaza.niva.util.AppConstants;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Scanner;
import java.util.function.Consumer;

import static org.robolectric.Shadows.shadowOf;

/**
 * A started consult (E900) of the demo patient with Dr. anna keller, opened on the consult screen
 * as the dashboard's consult card opens it, by a patient who has seen the screen's tour.
 */
public abstract class ConsultTest extends AppTest {

    protected static final String CONSULT = "E900";

    /**
     * Set by open; closeConsult destroys its screen unless a test already has.
     */
    protected ActivityController<ConsultActivity> controller;

    private HttpServer relay;

    /** Forms already on the consult, as seed JSON objects. */
    protected String forms() {
        // The default is no forms, which gives an empty forms array in the seed.
        return "";
    }

    @Override
    protected String seed() {
        // forms() is spliced between the brackets, so subclasses return bare JSON objects
        // separated by commas; the empty default yields "forms": [].
        return "{\"appointments\": [{\"id\": \"" + CONSULT + "\", \"patient\": \"demopatient\", \"consultant\": \"akeller\","
                + " \"start\": \"today 00:00\", \"approvalStatus\": \"APPROVED\", \"consultStatus\": \"STARTED\","
                + " \"forms\": [" + forms() + "]}]}";
    }

    @Before
    public void freshConsultState() throws Exception {
        // granted when the dashboard asked for them
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        // what a new process starts with
        AppConstants.currentConsultEID = "";
        // Static state carries over from one test to the next in the same JVM, so every test
        // starts from these values.
        AppConstants.lastProcessedMilestoneId = 0;
        AppConstants.isFirstMilestoneFetch = true;
        ConsultActivity.milestones = new ArrayList<SingleMilestone>();
        Milestone.formDetails = new HashMap<String, Form>();
        tourSeen(10L);
        signIn("demopatient", "Demo@2024");
    }

    @After
    public void closeConsult() throws Exception {
        // A test may already have destroyed the screen, as PushTest does, so it is torn down only
        // while still alive.
        if (controller != null && !controller.get().isDestroyed()) {
            controller.pause().stop().destroy();
        }
        // The caller property and any call still open are cleared so the next test starts with no
        // call.
        System.clearProperty("rtcc.caller");
        Call call = Rtcc.instance().call().get();
        if (call != null) {
            call.hangup();
        }
        if (Rtcc.instance().status() == Rtcc.Status.CONNECTED) {
            Rtcc.instance().disconnect();
        }
        // Waiting for IDLE keeps a disconnect that is still in progress from reaching the next
        // test.
        waitUntil(() -> Rtcc.instance().status() == Rtcc.Status.IDLE);
        if (relay != null) {
            relay.stop(0);
        }
    }

    /** Puts the server behind a relay that hands the app its answers to this endpoint as edit changes them. */
    protected void relay(String endpoint, Consumer<JsonObject> edit) throws IOException {
        // Port 0 binds the relay to a free loopback port, read back below to build the base URL.
        relay = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        relay.createContext("/portal/", exchange -> {
            // The part after /portal/ is the endpoint name, matched against endpoint below and
            // appended to the real server's base URL.
            String path = exchange.getRequestURI().getPath().substring("/portal/".length());
            HttpURLConnection connection = (HttpURLConnection) new URL(server.baseUrl() + path).openConnection();
            // Each request is forwarded as a POST with the caller's Authorization header and its
            // whole body, read in one piece through the \A delimiter.
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Authorization", exchange.getRequestHeaders().getFirst("Authorization"));
            connection.setDoOutput(true);
            connection.getOutputStream().write(new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A").next().getBytes("UTF-8"));
            JsonObject answer = JsonParser.parseReader(new InputStreamReader(connection.getInputStream(), "UTF-8")).getAsJsonObject();
            // Only the chosen endpoint's answer goes to edit, which may change it in place or
            // block; other answers pass through unchanged.
            if (path.equals(endpoint)) {
                edit.accept(answer);
            }
            byte[] body = answer.toString().getBytes("UTF-8");
            // The answer, edited or not, is serialised again, so the length sent matches the new
            // body; the status is always 200.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        relay.start();
        // From here on the app's requests go to the relay, and the tests here call relay before
        // open.
        AppConstants.baseUrl = "http://127.0.0.1:" + relay.getAddress().getPort() + "/portal/";
    }

    /** Opens the consult as the dashboard's consult card (ConsultListAdapter) does. */
    protected ConsultActivity open(String consultId) throws Exception {
        // The id is set both in AppConstants and in the intent extra before the screen is built.
        AppConstants.currentConsultEID = consultId;
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ConsultActivity.class).putExtra("consultID", consultId);
        // setup() takes the screen through create, start and resume before it is returned.
        controller = Robolectric.buildActivity(ConsultActivity.class, intent).setup();
        return controller.get();
    }

    /** Waits for an alert dialog showing this message, then presses its button (BUTTON_POSITIVE, ..). */
    protected static void answer(String message, int button) throws Exception {
        // Polls until the newest dialog is an AlertDialog with exactly this message, so an earlier
        // dialog with other text is never pressed.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && message.equals(dialogMessage()));
        pressDialogButton(button);
    }
}
