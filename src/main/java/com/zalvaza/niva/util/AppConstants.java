package com.zalvaza.niva.util;

import android.content.Context;

import java.util.TimeZone;

/**
 * Values shared by every screen for the life of the process. Each value has one field; the
 * mutable ones start unset (null) unless a reader would fail on null.
 */
public final class AppConstants {

    /** Server every request goes to; App.onCreate sets it. Must end with "/". */
    public static String baseUrl;

    /** Bearer token of the logged-in user; null means logged out. */
    public static String accessToken;
    public static String userFullName;
    public static String userID;
    /** The user's zone id from the server, also stored under the time_zone_key preference. */
    public static String timeZone;

    /**
     * Language the user chose (stored as "languageSetup"). It is sent as "locale" and used for
     * date formats, so it starts as "en", the language ChooseLanguageActivity falls back to.
     */
    public static String languageCode = "en";

    /** Fixed locale names for date patterns, apart from the user's languageCode. */
    public static final String LANGUAGE = "en";
    public static final String LOCALE = "en";
    public static final String CANADA_LANG = "en";

    /** Zone the server counts calendar days in (UTC, as the +00:00 slot bounds show). */
    public static String serverTimeZone = "UTC";
    /** Zone for turning a bare "hh:mm a" into a localized time; parse and format share it. */
    public static String defaultTimeZoneId = TimeZone.getDefault().getID();

    /** Consult open in ConsultActivity; "" when none. */
    public static String currentConsultEID = "";
    public static int lastProcessedMilestoneId = 0;
    public static boolean isFirstMilestoneFetch = true;
    public static long serverTimestampMillis = 0;
    public static int consultState;
    public static boolean consultActive;
    public static long consultStartTime;

    private AppConstants() {
    }

    /**
     * The stored preference for key, else the asset "key.json", else an empty JSON array.
     */
    public static String getCachedValue(Context context, String key) {
        String value = new PreferenceStore(context).getString(key);
        if (value == null) {
            value = AppUtils.readAssetText(key + ".json", context);
        }
        return value != null ? value : "[]";
    }
}
