/*
 * Seeds a patient whose chart holds age, weight, birth date, blood group, a smoker flag and a last
 * checkup time. Checks that the chart screen shows these values, saves edits, keeps them after a
 * reset and shows them again when reopened. Fields are found by view tags named like the chart's
 * JSON keys. The patient's time zone differs from the device's, and the checkup time must still
 * start with the stored wall time.
 */
package com.zalvaza.niva.menu;

import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.model.SpinnerModel;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The medical chart loads the patient's values, and saved values come back. */
public class MedicalChartTest extends MenuTest {

    @Override
    protected String seed() {
        return "{\"patients\": [{\"username\": \"demopatient\", \"password\": \"Demo@2024\", \"email\": \"demo@example.com\","
                + " \"firstName\": \"Dana\", \"lastName\": \"Miller\", \"state\": \"NY\", \"verified\": true,"
                // a zone other than the device's (UTC)
                + " \"timeZone\": \"America/Chicago\", \"chart\": {\"age\": \"34\", \"weight\": \"81.5\", \"dob\": \"1990-05-01\","
                + " \"bloodGroup\": \"B\", \"smoker\": \"on\","
                + " \"lastCheckup\": \"2026-01-02 14:30:00\"}}]}";
    }

    @Test
    public void chartLoadsAndSavesBackUnderTheNamesItReads() throws Exception {
        DashboardActivity dashboard = openDashboard();
        View chart = openChart(dashboard);
        assertEquals("1990-05-01", text(chart, "dob"));
        assertEquals("81.5", text(chart, "weight"));
        // Only the date, hour and minute are compared.
        assertTrue(text(chart, "lastCheckup").startsWith("2026-01-02 14:30"));
        // The stored value "on" checks the box.
        assertTrue(((CheckBox) chart.findViewWithTag("smoker")).isChecked());
        // The spinner's selected SpinnerModel has key "B", matching the seed.
        assertEquals("B", ((SpinnerModel) ((MaterialSpinner) chart.findViewWithTag("bloodGroup")).getSelectedItem()).getKey());

        ((TextView) chart.findViewWithTag("age")).setText("35");
        ((TextView) chart.findViewWithTag("occupation")).setText("Teacher");
        ((TextView) chart.findViewWithTag("dob")).setText("1985-03-04");
        ((TextView) chart.findViewWithTag("mobilePhone")).setText("05550100");
        chart.findViewWithTag("buttonSave").performClick();
        waitUntil(() -> "Your medical chart has been saved.".equals(dialogMessage()));
        // The leading zero of the phone number survives the save.
        assertEquals("05550100", text(chart, "mobilePhone"));
        ShadowDialog.getLatestDialog().dismiss();
        // Reset after a save keeps the saved date of birth rather than the seeded one.
        chart.findViewWithTag("buttonReset").performClick();
        assertEquals("1985-03-04", text(chart, "dob"));

        // Reopening loads the chart again: the edited values come back, and the untouched weight
        // and checkup time survive the save.
        chart = openChart(dashboard);
        assertEquals("35", text(chart, "age"));
        assertEquals("Teacher", text(chart, "occupation"));
        assertEquals("1985-03-04", text(chart, "dob"));
        assertEquals("81.5", text(chart, "weight"));
        assertTrue(text(chart, "lastCheckup").startsWith("2026-01-02 14:30"));
        assertEquals("05550100", text(chart, "mobilePhone"));
    }

    private View openChart(DashboardActivity dashboard) throws Exception {
        dashboard.findViewById(R.id.patient_chart_btn).performClick();
        idle();
        final View chart = dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView();
        // Waits until age is filled, because the chart's values arrive after the screen opens.
        waitUntil(() -> text(chart, "age").length() > 0);
        return chart;
    }

    private static String text(View chart, String name) {
        return ((TextView) chart.findViewWithTag(name)).getText().toString();
    }
}
