/*
 * Checks the AppUtils date helpers, which read the static AppConstants.timeZone and languageCode.
 * These statics are shared by the whole process, so setUp pins the default locale to US, and
 * tearDown restores the locale and resets both statics so that one test does not leak into the
 * next. The cases cover formatting epoch 0 in a zone, which zone id wins, turning slot times into
 * the chosen language's form, and nulling long Date literals in JSON text.
 */
package com.zalvaza.niva.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.zalvaza.niva.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Locale;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Dates and times as the screens show them and as the requests send them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DateFormatsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private Locale defaultLocale;

    @Before
    public void setUp() {
        defaultLocale = Locale.getDefault();
        Locale.setDefault(Locale.US);
    }

    @After
    public void tearDown() {
        Locale.setDefault(defaultLocale);
        AppConstants.timeZone = null;
        AppConstants.languageCode = "en";
    }

    @Test
    public void timesAreShownInTheZoneTheServerGaveAtLogin() {
        AppConstants.timeZone = "Asia/Kolkata";
        // Epoch 0 is midnight UTC, and Kolkata is five and a half hours ahead, so the shown time
        // is 05:30 AM on the same day.
        assertEquals("1970-01-01 05:30 AM IST", AppUtils.formatDateTimeMillis(0));
        AppConstants.timeZone = "America/New_York";
        // New York is behind UTC, so epoch 0 falls on the previous calendar day.
        assertEquals("1969-12-31", AppUtils.formatDateMillis(0));
    }

    @Test
    public void theZoneInMemoryWinsOverTheStoredOne() {
        new PreferenceStore(context).putString(context.getString(R.string.time_zone_key), "Europe/Paris");
        assertEquals("Europe/Paris", AppUtils.getTimeZoneId(context));
        AppConstants.timeZone = "Asia/Tokyo";
        // Once set in memory, the zone is returned instead of the stored preference value.
        assertEquals("Asia/Tokyo", AppUtils.getTimeZoneId(context));
    }

    @Test
    public void slotTimesFollowTheChosenLanguageAndAPickedDayJoinsThem() throws Exception {
        AppConstants.languageCode = "de";
        // With German chosen, a 12-hour text with AM/PM becomes 24-hour form, and text that does
        // not parse gives an empty string.
        assertEquals("14:30", AppUtils.localizedTimeFromText("02:30 PM"));
        assertEquals("", AppUtils.localizedTimeFromText("14h30"));

        Calendar day = new GregorianCalendar(2030, Calendar.JANUARY, 31, 9, 15);
        // The day comes from formatIsoDate and is joined to the slot text. Parsing must keep 31
        // January and take 14:30 from the slot, dropping the 09:15 of the picked day.
        String slot = AppUtils.formatIsoDate(day.getTime()) + " " + "02:30 PM";
        Calendar booked = Calendar.getInstance();
        booked.setTime(new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US).parse(slot));
        assertEquals(new GregorianCalendar(2030, Calendar.JANUARY, 31, 14, 30).getTime(), booked.getTime());
    }

    @Test
    public void javaScriptDateLiteralsOfTenToThirteenDigitsBecomeNull() {
        // Only the arguments of 10 to 13 digits, signed or not, become null; the nine-digit one is
        // left as is.
        assertEquals("{\"a\":null,\"b\":null,\"c\":new Date(123456789)}",
                AppUtils.nullDateLiterals("{\"a\":new Date(1514764800000),\"b\":new Date(-1514764800),\"c\":new Date(123456789)}"));
    }
}
