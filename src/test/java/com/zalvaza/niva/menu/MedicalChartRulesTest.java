package com.zalvaza.niva.menu;

import android.support.design.widget.TextInputLayout;
import android.text.InputType;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.MedicalChartFragment;

import org.json.JSONObject;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The chart screen's own checks on save, on a patient with an empty chart. */
public class MedicalChartRulesTest extends MenuTest {

    @Test
    public void saveShowsTheBrokenRulesAndSendsNothing() throws Exception {
        DashboardActivity dashboard = openDashboard();
        dashboard.findViewById(R.id.patient_chart_btn).performClick();
        idle();
        MedicalChartFragment fragment = (MedicalChartFragment) dashboard.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        View chart = fragment.getView();
        waitForAnswers();
        // an answer with no values fills nothing
        fragment.populateFromJson(new JSONObject());
        // the text area takes text from the keyboard
        assertEquals(InputType.TYPE_CLASS_TEXT, ((TextView) chart.findViewWithTag("allergies")).getInputType() & InputType.TYPE_MASK_CLASS);

        // Nothing filled: the form-wide rule speaks.
        chart.findViewWithTag("buttonSave").performClick();
        TextView formError = (TextView) chart.findViewWithTag("txtErr");
        assertEquals(View.VISIBLE, formError.getVisibility());
        assertEquals("Fill in at least one field.", formError.getText().toString());

        // Something filled but some values break their rules: each field shows its own message.
        type(chart, "age", "200");
        type(chart, "bpSystolic", "80");
        type(chart, "bpDiastolic", "90");
        type(chart, "mobilePhone", "5550100");
        chart.findViewWithTag("buttonSave").performClick();
        waitForAnswers();
        assertEquals("Please enter value between 0 and 130", error(chart, "age"));
        assertEquals("Diastolic must not be higher than systolic.", error(chart, "bpDiastolic"));
        assertEquals(0, calls("restPatient/addPatientPortalFormDetails"));

        // "No known allergies" empties and locks the allergies field.
        type(chart, "allergies", "pollen");
        ((CheckBox) chart.findViewWithTag("noKnownAllergies")).setChecked(true);
        assertEquals("", ((TextView) chart.findViewWithTag("allergies")).getText().toString());
        assertFalse(chart.findViewWithTag("allergies").isEnabled());
    }

    private static void type(View chart, String field, String text) {
        ((TextView) chart.findViewWithTag(field)).setText(text);
    }

    private static String error(View chart, String field) {
        return String.valueOf(((TextInputLayout) chart.findViewWithTag(field).getParent().getParent()).getError());
    }
}
