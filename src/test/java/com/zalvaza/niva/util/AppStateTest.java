package com.zalvaza.niva.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import java.util.Collections;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stored values, push routing and the sign-up page's policy links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void aValueNeverStoredReadsAsNull() {
        PreferenceStore store = new PreferenceStore(context);
        assertNull(store.getString("languageSetup"));
        store.putString("languageSetup", "fr");
        assertEquals("fr", new PreferenceStore(context).getString("languageSetup"));
        store.remove("languageSetup");
        assertNull(store.getString("languageSetup"));
    }

    @Test
    public void licencesComeFromTheStoredValueElseTheShippedAssetElseNone() throws Exception {
        assertTrue(new JSONArray(AppConstants.getCachedValue(context, "LicenseList")).length() > 0);
        assertEquals("[]", AppConstants.getCachedValue(context, "NoSuchList"));
        new PreferenceStore(context).putString("LicenseList", "[{\"title\":\"t\",\"type\":\"MIT\",\"description\":\"d\"}]");
        assertEquals("MIT", new JSONArray(AppConstants.getCachedValue(context, "LicenseList")).getJSONObject(0).getString("type"));
    }

    @Test
    public void pushIsTakenInAppOnlyWhileTheAppIsInTheForeground() {
        assertTrue(NotificationHelper.isAppInForeground(context));
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = context.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
        assertFalse(NotificationHelper.isAppInForeground(context));

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationHelper helper = new NotificationHelper(context);
        helper.showNotificationWithImage("Consult", "Your doctor is ready", null, new Intent(), "file:///no/such/image.png");
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Your doctor is ready", shadowOf(notification).getContentText());
        helper.clearNotifications();
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
    }

    @Test
    public void tappingAPolicyLinkHandsOverItsTarget() {
        final String[] clicked = new String[1];
        TextView text = new TextView(context);
        text.setText(Html.fromHtml("Read the <a href=\"privacyPolicy\">privacy policy</a>"));
        LinkClickHandler handler = new LinkClickHandler() {
            @Override
            public void onLinkClick(String linkURL) {
                clicked[0] = linkURL;
            }
        };
        text.setMovementMethod(handler);
        text.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        text.layout(0, 0, 1000, text.getMeasuredHeight());
        float x = text.getLayout().getPrimaryHorizontal(text.getText().toString().indexOf("privacy") + 2);
        float y = text.getLayout().getLineBaseline(0) - 1;

        handler.onTouchEvent(text, (Spannable) text.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        assertNull(clicked[0]);
        handler.onTouchEvent(text, (Spannable) text.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("privacyPolicy", clicked[0]);
    }
}
