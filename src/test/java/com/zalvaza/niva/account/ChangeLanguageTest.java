/*
 * Opens the language screen from the dashboard's Settings, and again from a Settings intent naming
 * Consult. Each time it switches to the other language and checks three things: the started screen
 * carries the Settings extra "true", its title and language label show in the new language, and
 * the server's user details now hold that locale. The private choose helper drives the spinner,
 * the Next button and the started-screen checks. The test calls it twice, so the second call
 * starts from the locale the first call stored.
 */
package com.zalvaza.niva.account;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ChooseLanguageActivity;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.util.AppConstants;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** A language chosen from Settings is stored on the server, then the screen it came from returns. */
public class ChangeLanguageTest extends AccountTest {

    /** Picks the one language other than the stored one, sends it and checks where it leads, in which language. */
    private String choose(Intent intent, Class<? extends Activity> expected, String title, String label) throws Exception {
        Activity screen = Robolectric.buildActivity(ChooseLanguageActivity.class, intent).setup().get();
        // Two rows means the MaterialSpinner hint at row 0 plus exactly one language, so row 1 is
        // the only real choice.
        assertEquals(2, ((Spinner) screen.findViewById(R.id.spinnerLanguageSelection)).getCount());
        select(root(screen), R.id.spinnerLanguageSelection, 1);
        click(root(screen), R.id.btn_next_to_login);
        Intent next = awaitStarted(expected, screen);
        assertEquals("true", next.getStringExtra("Settings"));
        AppCompatActivity shown = (AppCompatActivity) Robolectric.buildActivity(expected, next).setup().get();
        assertEquals(title, shown.getSupportActionBar().getTitle().toString());
        assertEquals(label, ((TextView) shown.findViewById(R.id.language_txt_view)).getText().toString());
        // The locale is read back from the server with the token signIn stored, so it proves the
        // choice reached the server and not only local preferences.
        return post("restEntityProvisioning/fetchLoggedInUserDetails", AppConstants.accessToken, new JSONObject()).getString("locale");
    }

    @Test
    public void theNewLanguageIsStoredAndTheDashboardOrConsultReturns() throws Exception {
        DashboardActivity dashboard = settings();
        click(root(dashboard), R.id.language_txt_view);
        Intent language = shadowOf(dashboard).getNextStartedActivity();
        assertEquals("Dashboard", language.getStringExtra("Settings"));
        // From English the one choice is Spanish, so the dashboard returns titled Configuración;
        // the Consult call then switches back to English.
        assertEquals("es", choose(language, DashboardActivity.class, "Configuración", "Idioma"));

        language = new Intent(RuntimeEnvironment.getApplication(), ChooseLanguageActivity.class).putExtra("Settings", "Consult");
        assertEquals("en", choose(language, ConsultActivity.class, "Settings", "Language"));
    }
}
