/*
 * Checks two app helpers under Robolectric: how AppConstants.getCachedValue picks a JSON list, and
 * how a LinkClickHandler set as a TextView's movement method reports the href of a tapped link.
 * The first test reads before and after writing through PreferenceStore, so its order matters: the
 * fallback read must come before a stored value replaces it. The second test lays the TextView out
 * at a fixed width so that touch coordinates can be taken from its Layout.
 */
package com.zalvaza.niva.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.text.Html;
import android.text.Spannable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;


import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Stored lists and the sign-up page's policy links.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppStateTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void licencesComeFromTheStoredValueElseTheShippedAssetElseNone() throws Exception {
        // With nothing stored yet, the licence list still parses as a non-empty array, so it must
        // come from a source other than the preference store.
        assertTrue(new JSONArray(AppConstants.getCachedValue(context, "LicenseList")).length() > 0);
        // A key with no stored value and no fallback yields the literal empty JSON array, not
        // null.
        assertEquals("[]", AppConstants.getCachedValue(context, "NoSuchList"));
        new PreferenceStore(context).putString("LicenseList", "[{\"title\":\"t\",\"type\":\"MIT\",\"description\":\"d\"}]");
        // Once a value is stored under the key, it wins over the fallback.
        assertEquals("MIT", new JSONArray(AppConstants.getCachedValue(context, "LicenseList")).getJSONObject(0).getString("type"));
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

        // At x = 1 the touch falls on the plain text before the link, so no target may be
        // reported.
        handler.onTouchEvent(text, (Spannable) text.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 1, y, 0));
        assertNull(clicked[0]);
        handler.onTouchEvent(text, (Spannable) text.getText(), MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
        assertEquals("privacyPolicy", clicked[0]);
    }
}
