/*
 * Exercises the consult screen's medical forms on the consult that ConsultTest sets up, with a
 * doctor's Objective form seeded through forms(). Each test waits for Milestone.formDetails to
 * hold the seeded form or simply opens the screen, then switches fragments through the consult
 * action list. Form fields are found by view tags that match the form's field names, and the
 * read-only views are checked through the ordered visible texts. The date test moves the JVM
 * default time zone and restores it in a finally block.
 */
package com.zalvaza.niva.consult;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;
import android.widget.Spinner;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.model.Milestone;
import com.zalvaza.niva.util.AppConstants;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import org.junit.Test;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The Subjective form edited and submitted, and the doctor's Objective form viewed. */
public class ConsultFormsTest extends ConsultTest {

    @Override
    protected String forms() {
        // Seeds one Objective form by the consultant, whose two values the read-only view must
        // show as given.
        return "{\"name\": \"Objective_General\", \"by\": \"akeller\","
                + " \"values\": {\"examFindings\": \"Mild redness\", \"followUpNeeded\": \"yes\"}}";
    }

    @Test
    public void submitsTheSubjectiveFormAndShowsTheObjectiveOne() throws Exception {
        ConsultActivity activity = open(CONSULT);
        // The seeded form is in formDetails only once the consult's forms have loaded; waiting
        // keeps the test from running ahead of that load.
        waitUntil(() -> Milestone.formDetails.containsKey("Objective_General"));

        choose(activity, R.id.action_list_consult, "SubjectiveFragment");
        View form = activity.findViewById(R.id.medical_form_container);
        ((TextInputLayout) form.findViewWithTag("chiefComplaint")).getEditText().setText("Sore throat");
        ((TextInputLayout) form.findViewWithTag("accidentDate")).getEditText().setText("2026-12-10");
        ((Spinner) form.findViewWithTag("symptomDuration")).setSelection(2);
        ((CheckBox) form.findViewWithTag("hasFever")).setChecked(true);
        activity.findViewById(R.id.medical_form_save).performClick();
        // After saving, the form is shown in its read-only container, and a view with the
        // chiefComplaint tag appearing there marks that the submission has come back.
        waitUntil(() -> activity.findViewById(R.id.medical_form_container_non_editable).findViewWithTag("chiefComplaint") != null);
        List<String> texts = visibleTexts(activity);
        // The sublist starts at the form's header, so texts from the toolbar and other views above
        // it do not matter; the ticked fever box is shown by its label rather than a yes or no
        // value.
        assertEquals(Arrays.asList("Consult information", "Reason for the consult", "What is the main problem?", "Sore throat",
                "Date the problem began", "2026-12-10",
                "Symptoms", "How long have you had it?", "A few days", "I have a fever", "Edit"),
                texts.subList(texts.indexOf("Consult information"), texts.size()));

        // the doctor's form is read only
        choose(activity, R.id.action_list_consult, "ObjectiveFragment");
        texts = visibleTexts(activity);
        // The doctor's values appear as stored, the lower-case "yes" included, under labels from
        // the form definition.
        assertEquals(Arrays.asList("Objective findings", "Examination", "Examination findings", "Mild redness",
                "Follow-up", "Follow-up needed (yes or no)", "yes"), texts.subList(texts.indexOf("Objective findings"), texts.size()));
    }

    @Test
    public void anEmptyFormIsNotSent() throws Exception {
        ConsultActivity activity = open(CONSULT);
        waitUntil(() -> Milestone.formDetails.containsKey("Objective_General"));
        choose(activity, R.id.action_list_consult, "SubjectiveFragment");
        activity.findViewById(R.id.medical_form_save).performClick();
        waitForAnswers();
        // The editable view stays up with a notice, and no Patient_ConsultInformation entry
        // reaches formDetails, so nothing was stored.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editable_view).getVisibility());
        assertTrue(visibleTexts(activity).contains("Fill in at least one field."));
        assertFalse(Milestone.formDetails.containsKey("Patient_ConsultInformation"));
    }

    @Test
    public void aPickedDateIsTheDayPickedAndAFormNotSentStaysOpen() throws Exception {
        // device and user zones 26 hours apart: at any hour the picked day is another day in the other zone
        TimeZone device = TimeZone.getDefault();
        // Etc/GMT+12 is twelve hours behind UTC and Etc/GMT-14 fourteen hours ahead, because these
        // zone IDs invert the sign; 26 hours apart means the two calendar days always differ.
        TimeZone.setDefault(TimeZone.getTimeZone("Etc/GMT+12"));
        try {
            ConsultActivity activity = open(CONSULT);
            AppConstants.timeZone = "Etc/GMT-14";
            choose(activity, R.id.action_list_consult, "SubjectiveFragment");
            EditText date = ((TextInputLayout) activity.findViewById(R.id.medical_form_container).findViewWithTag("accidentDate")).getEditText();
            long now = SystemClock.uptimeMillis();
            // An ACTION_UP touch on the date field is what opens the picker, and idle then lets
            // its dialog fragment be added.
            date.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 0, 0, 0));
            idle();
            DatePickerDialog picker = (DatePickerDialog) activity.getFragmentManager().findFragmentByTag("Date Picker Tag");
            // Calendar months count from zero, so JANUARY (0) must appear as month 01 in the
            // field, and the day must not be moved by either zone.
            picker.onDayOfMonthSelected(2020, Calendar.JANUARY, 10);
            picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
            idle();
            assertEquals("2020-01-10", date.getText().toString());

            // sent offline: the no-connection notice shows over the form, still open with its date
            shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
            activity.findViewById(R.id.medical_form_save).performClick();
            idle();
            assertEquals("Please check your internet connection.", dialogMessage());
            assertEquals(View.VISIBLE, activity.findViewById(R.id.editable_view).getVisibility());
            assertEquals("2020-01-10", date.getText().toString());
        } finally {
            // TimeZone.setDefault changes the zone for the whole JVM, so it is put back even when
            // an assertion fails.
            TimeZone.setDefault(device);
        }
    }
}
