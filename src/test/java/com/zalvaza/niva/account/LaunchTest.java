/*
 * launch builds the splash, runs the main looper five seconds ahead, and checks which screen it
 * starts. The test walks the three routes by changing stored preferences between launches. No
 * language leads to language choice, a language without a token leads to log-in, and a signed-in
 * user reaches the dashboard. The last two launches differ only in network state: offline they use
 * the stored details, online they refresh them from the server.
 */
package com.zalvaza.niva.account;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ChooseLanguageActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.activity.SplashActivity;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The splash routes by the stored language and token, and refreshes a signed-in user's details. */
public class LaunchTest extends AccountTest {

    private static void launch(Class<?> expected) throws Exception {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        awaitStarted(expected, splash);
    }

    @Test
    public void splashRoutesToLanguageThenLoginThenDashboard() throws Exception {
        PreferenceStore prefs = new PreferenceStore(RuntimeEnvironment.getApplication());
        launch(ChooseLanguageActivity.class);
        prefs.putString("languageSetup", "en");
        launch(LoginActivity.class);

        signIn("demopatient", "Demo@2024");
        String zoneKey = RuntimeEnvironment.getApplication().getString(R.string.time_zone_key);
        // These values differ from the seed's NY and UTC so a refresh is visible; timeZone is
        // cleared so the launch itself must set it.
        prefs.putString("state", "CA");
        prefs.putString(zoneKey, "Europe/Paris");
        AppConstants.timeZone = null;
        // Offline, the details stored at the last log-in are used as they are.
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        launch(DashboardActivity.class);
        assertEquals("Europe/Paris", AppConstants.timeZone);

        shadowOf(network).setActiveNetworkInfo(online);
        launch(DashboardActivity.class);
        // Online, the launch replaces the stored state and zone with the server's.
        waitUntil(() -> "NY".equals(prefs.getString("state")));
        assertEquals("UTC", prefs.getString(zoneKey));
    }
}
