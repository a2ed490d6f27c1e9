package com.zalvaza.niva.consult;

import android.view.View;
import android.widget.CheckBox;
import android.support.design.widget.TextInputLayout;
import android.widget.Spinner;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.model.Milestone;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** J20: the Subjective form edited and submitted, and the doctor's Objective form viewed. */
public class ConsultFormsTest extends ConsultTest {

    @Override
    protected String forms() {
        return "{\"name\": \"Objective_General\", \"by\": \"akeller\","
                + " \"values\": {\"examFindings\": \"Mild redness\", \"followUpNeeded\": \"yes\"}}";
    }

    @Test
    public void submitsTheSubjectiveFormAndShowsTheObjectiveOne() throws Exception {
        ConsultActivity activity = open(CONSULT);
        waitUntil(() -> Milestone.formDetails.containsKey("Objective_General"));

        choose(activity, R.id.action_list_consult, "SubjectiveFragment");
        View form = activity.findViewById(R.id.medical_form_container);
        ((TextInputLayout) form.findViewWithTag("chiefComplaint")).getEditText().setText("Sore throat");
        ((TextInputLayout) form.findViewWithTag("accidentDate")).getEditText().setText("2026-12-10");
        ((Spinner) form.findViewWithTag("symptomDuration")).setSelection(2);
        ((CheckBox) form.findViewWithTag("hasFever")).setChecked(true);
        activity.findViewById(R.id.medical_form_save).performClick();
        waitUntil(() -> activity.findViewById(R.id.medical_form_container_non_editable).findViewWithTag("chiefComplaint") != null);
        List<String> texts = visibleTexts(activity);
        assertEquals(Arrays.asList("Consult information", "Reason for the consult", "What is the main problem?", "Sore throat",
                "Date the problem began", "2026-12-10",
                "Symptoms", "How long have you had it?", "A few days", "I have a fever", "Edit"),
                texts.subList(texts.indexOf("Consult information"), texts.size()));

        // the doctor's form is read only
        choose(activity, R.id.action_list_consult, "ObjectiveFragment");
        texts = visibleTexts(activity);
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
        assertEquals(View.VISIBLE, activity.findViewById(R.id.editable_view).getVisibility());
        assertTrue(visibleTexts(activity).contains("Fill in at least one field."));
        assertFalse(Milestone.formDetails.containsKey("Patient_ConsultInformation"));
    }
}
