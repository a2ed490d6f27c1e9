/*
 * Walks the first-run language screen. Next starts nothing until a language is picked, and picking
 * row 2 relabels the button in Spanish. The demo-URL button stores the server's base URL and
 * toasts it. Next then stores languageSetup as es and starts the log-in screen.
 */
package com.zalvaza.niva.account;

import android.app.Activity;
import android.widget.Button;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ChooseLanguageActivity;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.PreferenceStore;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** The first-run language choice, and the server-URL buttons. */
public class ChooseLanguageTest extends AccountTest {

    @Test
    public void firstRunStoresTheChosenLanguageAndGoesToLogin() throws Exception {
        Activity screen = Robolectric.buildActivity(ChooseLanguageActivity.class).setup().get();
        click(root(screen), R.id.btn_next_to_login);
        // No language is picked yet, so Next starts no screen.
        assertNull(shadowOf(screen).getNextStartedActivity());

        // Row 2 is the language stored as es; the button text changes at once.
        select(root(screen), R.id.spinnerLanguageSelection, 2);
        assertEquals("Siguiente", ((Button) screen.findViewById(R.id.btn_next_to_login)).getText().toString());
        click(root(screen), R.id.btnDemoUrl);
        assertEquals("Selected URL: " + server.baseUrl(), ShadowToast.getTextOfLatestToast());
        PreferenceStore prefs = new PreferenceStore(screen);
        assertEquals(server.baseUrl(), prefs.getString("base_url"));

        click(root(screen), R.id.btn_next_to_login);
        assertEquals("es", prefs.getString("languageSetup"));
        awaitStarted(LoginActivity.class, screen);
    }
}
