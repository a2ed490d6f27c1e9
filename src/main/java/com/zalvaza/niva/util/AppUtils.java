/*
 * Static helpers used across screens. They rewrite `new Date(...)` literals in script text and
 * read asset files. They format dates and times with awareness of locale and time zone, adjust the
 * keyboard, menu icon and dialogs, and find views or spinner items. The formatting helpers read
 * the shared language code and time zone from AppConstants, and getTimeZoneId falls back to the
 * preference store, so those settings should be in place before formatting. Several methods catch
 * any exception, print its stack trace and return an empty or default value instead of throwing.
 */
package com.zalvaza.niva.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.InputFilter;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.model.SpinnerModel;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Utility methods that can be accessed via {@code AppUtils.<methodName>}
 */
public final class AppUtils {

    /**
     * Walks the tree depth-first and collects every descendant of root whose tag equals the given
     * string; root itself is never tested. Matches inside a child group are added before the child
     * itself, and an empty list comes back when nothing matches.
     */
    static ArrayList<View> findViewsByTag(ViewGroup root, String tag) {
        ArrayList<View> views = new ArrayList<>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(findViewsByTag((ViewGroup) child, tag));
            }

            // equals is called on the view's tag, so a tag matches only when that object considers
            // itself equal to the string; views with no tag are skipped.
            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }
        }
        return views;
    }

    public static String blankDateLiterals(String jsData) {
        // Matches `new Date`, any single character, an optional minus sign, 10 to 13 digits and
        // one more character. For example, `new Date(1234567890123)` becomes `""`.
        String patternString = "new Date.-{0,1}\\d{10,13}.";

        jsData = jsData.replaceAll(patternString, "\"\"");
        return jsData;
    }

    /**
     * Same match as blankDateLiterals, but each literal becomes the bare word `null`; if the
     * replacement throws, the whole text is discarded and an empty string is returned.
     */
    public static String nullDateLiterals(String jsData) {
        try {
            String patternString = "new Date.-{0,1}\\d{10,13}.";

            jsData = jsData.replaceAll(patternString, "null");

        } catch (Exception e) {
            e.printStackTrace();
            jsData = "";
        }
        return jsData;
    }

    /**
     * Performs exactly the same replacement as blankDateLiterals.
     */
    public static String quoteDateLiterals(String jsData) {
        String patternString = "new Date.-{0,1}\\d{10,13}.";

        jsData = jsData.replaceAll(patternString, "\"\"");
        return jsData;
    }

    /**
     * Reads the whole asset as UTF-8 and returns null if opening or reading throws an IOException.
     */
    public static String readAssetText(String assetName, Context ctx) {
        String text = null;
        try {
            InputStream is = ctx.getAssets().open(assetName);
            // The buffer is sized from available() and filled by a single read call, so the text
            // is exactly what that one read returns.
            int size = is.available();
            byte[] buffer = new byte[size];
            is.read(buffer);
            is.close();
            text = new String(buffer, "UTF-8");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        return text;
    }

    /**
     * Change localizations globally
     */
    public static boolean setAppLocale(Context context, String lang) {
        // Sets both the JVM default locale and the resource configuration, so formatters built
        // with the default locale and strings loaded afterwards both follow the new language; the
        // method always returns true.
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Resources res = context.getResources();
        Configuration conf = res.getConfiguration();
        conf.setLocale(locale);
        DisplayMetrics dm = res.getDisplayMetrics();
        res.updateConfiguration(conf, dm);
        return true;
    }

    /**
     * Unlike hideKeyboard, this runs whether or not anything has focus, and any exception is
     * printed and swallowed.
     */
    public static void hideKeyboardSafely(Activity activity) {
        try {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.
                    INPUT_METHOD_SERVICE);
            View currentFocusView = activity.getCurrentFocus();
            if (currentFocusView == null) {
                // With no focused view, a new unattached View stands in so there is still a window
                // token to pass, though such a view has no window.
                currentFocusView = new View(activity);
            }
            inputMethodManager.hideSoftInputFromWindow(currentFocusView.getWindowToken(), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String formatIsoDate(Date date) {
        // Locale.US keeps the output as plain ASCII digits in `yyyy-MM-dd` form whatever the
        // device language; the JVM default time zone is used.
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
    }


    /**
     * Uses the JVM default locale and time zone, so day and month names follow whatever
     * setAppLocale last set.
     */
    public static String formatLongDate(Calendar calendar) {
        return new SimpleDateFormat("EEEE, MMM d, yyyy").format(calendar.getTime());
    }

    public static String formatTime12h(Calendar calendar) {
        return new SimpleDateFormat("hh:mm a").format(calendar.getTime());

    }

    /**
     * 24-hour clock in the app's configured language; the zone is still the JVM default.
     */
    public static String formatTime24h(Calendar calendar) {
        return new SimpleDateFormat("HH:mm", new Locale(AppConstants.languageCode)).format(calendar.getTime());
    }


    public static String formatDateTimeWithZone(Calendar calendar, Context context) {
        // `zz` appends the short zone name. Formatting uses the zone from getTimeZoneId rather
        // than the device zone, and an empty or unknown id makes TimeZone fall back to GMT.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm zz", new Locale(AppConstants.languageCode));
        format.setTimeZone(TimeZone.getTimeZone(getTimeZoneId(context)));
        return format.format(calendar.getTime());
    }


    /**
     * An in-memory AppConstants.timeZone takes precedence; otherwise the stored preference keyed
     * by the time_zone_key string is used. An empty string is returned if the lookup throws.
     */
    public static String getTimeZoneId(Context context) {
        String timeZoneId = "";
        try {
            if (AppConstants.timeZone != null && !TextUtils.isEmpty(AppConstants.timeZone)) {
                timeZoneId = AppConstants.timeZone;
            } else {
                timeZoneId = new PreferenceStore(context).getString(context.getString(R.string.time_zone_key));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return timeZoneId;
    }

    /**
     * Swaps the icon of the first menu item only, so the menu must already contain at least one
     * item; a failure is printed and ignored.
     */
    public static void setMenuIcon(Context context, Menu menu, boolean closeOn) {
        try {
            int resource;
            if (closeOn) {
                resource = R.drawable.ic_close;
            } else {
                resource = R.drawable.menu_icon;
            }

            // From Lollipop on, the theme-aware getDrawable overload is used; older versions only
            // have the single-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                menu.getItem(0).setIcon(context.getResources().getDrawable(resource, context.getTheme()));
            } else {
                menu.getItem(0).setIcon(context.getResources().getDrawable(resource));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Format the date in the app's configured time zone encoded in UnixStamp (milliseconds)
     *
     * @param ms Unix time stamp to be formatted
     * @return {String} formatted timestamp
     */
    public static String formatDateTimeMillis(long ms) {
        String formattedDate = "";
        try {
            // `hh` and `a` give a 12-hour clock. For example, ms 0 with AppConstants.timeZone
            // "UTC" gives "1970-01-01 12:00 AM UTC" in an English default locale.
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd hh:mm a zz");
            format.setTimeZone(TimeZone.getTimeZone(AppConstants.timeZone));
            Date resultDate = new Date(ms);
            formattedDate = format.format(resultDate);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }

    /**
     * Date-only counterpart of formatDateTimeMillis, using the same zone setting and the same
     * empty-string result on failure.
     */
    public static String formatDateMillis(long ms) {
        String formattedDate = "";
        try {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            format.setTimeZone(TimeZone.getTimeZone(AppConstants.timeZone));
            formattedDate = format.format(new Date(ms));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedDate;
    }


    /**
     * Takes a US-style "hh:mm a" string and redisplays it in the configured language, or returns
     * an empty string if parsing fails. Parsing and formatting share the default time zone id, so
     * the wall-clock time is kept.
     */
    public static String localizedTimeFromText(String timeText) {
        String formattedTime = "";
        try {
            Calendar cal = Calendar.getInstance();
            TimeZone tz = TimeZone.getTimeZone(AppConstants.defaultTimeZoneId);
            long millis = 0;

            SimpleDateFormat inputFormat = new SimpleDateFormat("hh:mm a", Locale.US);
            inputFormat.setTimeZone(tz);
            // Only a time of day is parsed, so the calendar holds that time on the pattern's base
            // date; just the time part is formatted later.
            cal.setTime(inputFormat.parse(timeText));

            DateFormat df = DateFormat.getTimeInstance(DateFormat.SHORT, new Locale(AppConstants.languageCode));
            df.setTimeZone(tz);

            // On API 19 and below, languages listed in usesTwentyFourHourLocale get an explicit
            // "HH:mm" pattern instead of the locale's short style. For example, "02:30 PM" with
            // language "de" becomes "14:30".
            if (Build.VERSION.SDK_INT <= 19 && usesTwentyFourHourLocale()) {
                SimpleDateFormat format = new SimpleDateFormat("HH:mm", new Locale(AppConstants.languageCode));
                format.setTimeZone(tz);
                millis = cal.getTimeInMillis();
                formattedTime = format.format(millis);

            } else {
                millis = cal.getTimeInMillis();
                formattedTime = df.format(millis);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return formattedTime;
    }


    /**
     * True only for the seven language codes listed, compared ignoring case. A null language code
     * throws inside the try and yields false.
     */
    public static boolean usesTwentyFourHourLocale() {
        boolean result = false;
        try {
            if (AppConstants.languageCode.equalsIgnoreCase("de") ||
                    AppConstants.languageCode.equalsIgnoreCase("fr") ||
                    AppConstants.languageCode.equalsIgnoreCase("it") ||
                    AppConstants.languageCode.equalsIgnoreCase("nl") ||
                    AppConstants.languageCode.equalsIgnoreCase("pl") ||
                    AppConstants.languageCode.equalsIgnoreCase("el") ||
                    AppConstants.languageCode.equalsIgnoreCase("ro")) {
                result = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads the "accessToken" preference; an empty string is returned if the store throws.
     */
    public static String getAccessToken(Context context) {
        String accessToken = "";
        try {
            accessToken = new PreferenceStore(context).getString("accessToken");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return accessToken;
    }

    /**
     * The show listener disables all-caps on the positive and negative buttons once they exist;
     * setting it replaces any show listener set earlier.
     */
    public static void styleDialogButtons(final AlertDialog dialog, final Context context) {
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_POSITIVE).setAllCaps(false);
                ((AlertDialog) dialogInterface).getButton(DialogInterface.BUTTON_NEGATIVE).setAllCaps(false);
            }
        });

        // On Marshmallow and later, all three buttons are tinted with colorPrimary straight away;
        // each is null-checked because a button may not exist yet or may not have been configured.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            if (positiveButton != null) {
                positiveButton.setTextColor(context.getColor(R.color.colorPrimary));
            }
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            if (negativeButton != null) {
                negativeButton.setTextColor(context.getColor(R.color.colorPrimary));
            }
            Button neutralButton = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            if (neutralButton != null) {
                neutralButton.setTextColor(context.getColor(R.color.colorPrimary));
            }
        }
    }

    /**
     * NEW_TASK allows starting from a non-activity context, and CLEAR_TASK removes every existing
     * activity in the task, so back cannot return to the screens before login.
     */
    public static void startLoginActivity(Context context) {
        Intent i = new Intent(context, LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(i);
    }

    /**
     * The context must be an Activity, since it is cast to post the dialog onto the UI thread; the
     * callback gets true for the positive button and false for the negative button or a cancel.
     */
    public static void showConfirmDialog(final Context context, final String title, final String message, final String positiveText, final String negativeText, final boolean isCancellable, final DialogCallback callback) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                Drawable d = context.getResources().getDrawable(
                        android.R.drawable.ic_dialog_info);
                builder.setTitle(title)
                        .setMessage(message)
                        .setIcon(d)
                        .setCancelable(false)
                        .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                callback.onResult(true);
                            }
                        })
                        .setNegativeButton(negativeText, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                callback.onResult(false);
                            }
                        });

                AlertDialog alertDialog = builder.create();
                // This overrides the builder's setCancelable(false), so isCancellable alone
                // decides whether back or an outside tap can dismiss the dialog.
                alertDialog.setCancelable(isCancellable);
                alertDialog.show();
                if (isCancellable) {
                    // The cancel listener is attached only when cancelling is allowed, reporting a
                    // dismissal as a negative answer.
                    alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            callback.onResult(false);
                        }
                    });
                }
            }
        });
    }

    /**
     * Replaces every existing input filter with a single length filter and returns the same
     * EditText so calls can be chained.
     */
    public static EditText limitInputLength(EditText editText, int lengthLimit) {
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(lengthLimit);
        editText.setFilters(filterArray);
        return editText;
    }

    /**
     * Returns one more than the position of the first item whose key matches ignoring case, or 0
     * when nothing matches. The scan covers positions 0 through count minus 2. For example, with a
     * count of 4 and the key at position 1, the result is 2. Every scanned item must be a
     * SpinnerModel.
     */
    public static int indexOfSpinnerKey(MaterialSpinner spinner, String key) {
        int index = 0;
        for (int i = 0; i < spinner.getCount() - 1; i++) {
            SpinnerModel spinnerModel = (SpinnerModel) spinner.getItemAtPosition(i);
            if (spinnerModel.getKey().equalsIgnoreCase(key)) {
                index = i + 1;
                break;
            }
        }
        return index;
    }

    /**
     * Acts only when the focused view is an EditText: it hides the keyboard with HIDE_NOT_ALWAYS
     * and then clears that view's focus.
     */
    public static void hideKeyboard(Activity  activity) {
        if (activity.getCurrentFocus() != null && activity.getCurrentFocus() instanceof EditText) {
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            activity.getCurrentFocus().clearFocus();
        }
    }
}
