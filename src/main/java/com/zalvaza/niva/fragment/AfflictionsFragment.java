/*
 * Builds the affliction questionnaire at run time from the bundled PrimaryCareNew.json asset,
 * fills it from answers already held in the hosting DashboardActivity's appointment details, and
 * writes every answer back whenever a field changes. loadForm picks the form named
 * Patient_ConsultInformation and walks its fieldGroups, sections and fields. It adds a header for
 * each section and one tagged widget per field to formContainer, according to the field's
 * inputType. saveAfflictions then rebuilds the whole answer map from formContainer's direct
 * children, keyed by each widget's tag, and hands it to the activity. It shows the next button
 * only when no text or date input is empty, and that button replaces this fragment with
 * AppointmentSummaryFragment.
 */
package com.zalvaza.niva.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.model.Option;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.view.DateField;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AfflictionsFragment extends Fragment {

    /**
     * Holds every generated view as a direct child; saveAfflictions reads only this level, so an
     * input is saved only if it is added straight to this container, with text and date inputs
     * wrapped in a TextInputLayout.
     */
    private LinearLayout formContainer;
    private Button nextButton;
    /**
     * The answers read at load time. saveAfflictions never changes this map and stores a new one
     * on the activity instead, so later fields still restore from these values after restoring an
     * earlier field has triggered a save.
     */
    private Map<String, String> afflictions = null;
    private Typeface typeface;
    /**
     * Each combo box replaces this list with its own options and keeps it on its spinner under
     * tag_view. saveAfflictions looks a spinner's entries up there by its selected position.
     */
    private ArrayList<Option> options = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_appointment_affliction, container, false);
        // load the Roboto font from assets
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.roboto_font_txt));
        bindViews(view);
        loadForm();
        return view;
    }

    private void loadForm() {
        /*
         * Load the json file into the medicalForms object of type JSONObject
         */
        String jsonFile = AppUtils.readAssetText("PrimaryCareNew.json", getActivity());
        // The cast requires the host activity to be a DashboardActivity; the map may be null, and
        // every restore step checks for that.
        afflictions = ((DashboardActivity) getActivity()).appointmentDetails.getAfflictions();
        try {
            JSONArray medicalForms;
            JSONObject consultInformation = null;
            JSONObject medicalForms_object = new JSONObject(jsonFile);
            JSONArray fieldGroups;
            medicalForms = medicalForms_object.getJSONArray("medicalForms"); // medicalForms array
            for (int i = 0; i < medicalForms.length(); i++) {
                JSONObject form = medicalForms.getJSONObject(i);
                if (form.get("name").equals("Patient_ConsultInformation")) {
                    consultInformation = form;
                    break; //breaking the loop on specific form
                }
            }
            // Without a matching form the method returns before clearing, so the container keeps
            // whatever views it already has.
            if (consultInformation == null) return;
            fieldGroups = consultInformation.getJSONArray("fieldGroups"); //fetching the fieldGroup objects
            // Clearing first keeps a rebuilt form from stacking on top of views left by an earlier
            // build.
            if (formContainer.getChildCount() > 0) { //Removing all the views if any
                formContainer.removeAllViews();
            }
            /*
             * Looping for generating form
             * fieldGroup>sections>[fields]
             */
            for (int i = 0; i < fieldGroups.length(); i++) { //Iterating for the fieldGroup objects
                JSONObject fieldGroup = (JSONObject) fieldGroups.get(i); //fieldGroup object retrieval
                JSONArray sections = fieldGroup.getJSONArray("sections"); // sections array retrieval
                for (int sectionID = 0; sectionID < sections.length(); sectionID++) { // looping through the sections
                    JSONArray fields = ((JSONObject) sections.get(sectionID)).getJSONArray("fields"); // json array retrieval of individual field objects
                    // A message code with no matching string resource is shown as the header
                    // itself, as field labels do.
                    int resId = getResources().getIdentifier(((JSONObject) sections.get(sectionID)).getString("i18nMessageCode"), "string", "com.zalvaza.niva"); // fetching the string resource corresponding to section message code
                    // sectionID restarts at 0 in each field group, so the first section of every
                    // group gets no divider; two groups of two sections each get a divider above
                    // the second header of each group only.
                    addSectionHeader((resId > 0) ? getResources().getString(resId) : ((JSONObject) sections.get(sectionID)).getString("i18nMessageCode"), sectionID != 0); // adding section header to layout
                    for (int fieldID = 0; fieldID < fields.length(); fieldID++) {
                        JSONObject fieldObject = (JSONObject) fields.get(fieldID); // json object of single field
                        // Fields with any other inputType are skipped silently; getString throws
                        // if inputType is missing, which ends the whole build in the catch below
                        // with only the views added so far.
                        switch (fieldObject.getString("inputType")) { // analysing input type of the field
                            case "TEXTAREA":
                                addTextArea(fieldObject);
                                break;
                            case "COMBOBOX":
                                addComboBox(fieldObject);
                                break;
                            case "CHECKBOX":
                                addCheckBox(fieldObject);
                                break;
                            case "DATEFIELD":
                                addDateField(fieldObject);
                                break;
                        }
                    }
                }
            }
        } catch (JSONException e) {
            // A JSON error stops the build part way; views already added stay and the error is
            // only logged.
            e.printStackTrace();
        }
    }

    //For creating a horizontal section header with horizontal line
    private void addSectionHeader(String secName, boolean showDivider) {
        // With showDivider, a 3px grey divider with a 15px top margin is drawn above the header.
        if (showDivider) {
            View view = new View(getActivity());
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 3);
            layoutParam.setMargins(0, 15, 0, 0);
            view.setLayoutParams(layoutParam);
            view.setBackgroundColor(Color.parseColor("#B3B3B3"));
            formContainer.addView(view);
        }
        TextView textView = new TextView(getActivity());
        // Every header shares this tag; headers are plain TextViews, which saveAfflictions
        // ignores.
        textView.setTag("sectionHeader");
        textView.setText(secName);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextSize(16);
        textView.setTextColor(getResources().getColor(R.color.black_overlay));
        LinearLayout.LayoutParams textParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are raw pixels, not scaled by density: 20 * 1.00 gives 20px.
        textParam.topMargin = (int) (20 * 1.00);
        textParam.bottomMargin = (int) (20 * 1.00);
        textView.setLayoutParams(textParam);
        formContainer.addView(textView);
    }

    //For adding a text area
    private void addTextArea(final JSONObject textArea) {
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = (int) (10 * 1.00);
            params.bottomMargin = (int) (10 * 1.00);

            TextInputLayout text_input_layout = new TextInputLayout(getActivity());
            text_input_layout.setLayoutParams(params);

            final EditText edTxtTextArea = new EditText(getActivity());

            // getIdentifier returns 0 when no string resource matches the message code, so the
            // code itself becomes the hint.
            int resId = getResources().getIdentifier(textArea.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String hint = (resId > 0) ? getResources().getString(resId) : textArea.getString("i18nMessageCode");
            edTxtTextArea.setHint(hint);
            // The field name is the key saveAfflictions stores this value under; the wrapper
            // carries the same tag.
            edTxtTextArea.setTag(textArea.getString("name"));
            edTxtTextArea.setTypeface(typeface);
            edTxtTextArea.setSingleLine(false);
            edTxtTextArea.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            edTxtTextArea.setMaxLines(10);

            // Make the EditText content scrollable within itself
            edTxtTextArea.setVerticalScrollBarEnabled(true);
            // With at most ten visible lines, this lets longer text scroll inside the box.
            edTxtTextArea.setMovementMethod(ScrollingMovementMethod.getInstance());
            edTxtTextArea.setScrollBarStyle(View.SCROLLBARS_INSIDE_INSET);

            text_input_layout.setTag(textArea.getString("name"));

            text_input_layout.addView(edTxtTextArea);
            // maxLength is required: getInt throws here when it is absent or not numeric, and the
            // field is then never shown, because the wrapper is added to the container only
            // further down.
            int maxLength = textArea.getInt("maxLength");
            // Caps typed and pasted text at maxLength characters.
            edTxtTextArea.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});

            // Typing refreshes the counter and saves the text, as date, spinner and checkbox
            // changes do.
            edTxtTextArea.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // The counter is looked up by tag on the container; if it is not found,
                        // only the count update is skipped and the save below still runs.
                        TextView countTV = (TextView) formContainer.findViewWithTag(textArea.getString("name") + "CountTextView");
                        if (countTV != null) {
                            // For example, 12 characters with maxLength 500 reads "12 / 500".
                            countTV.setText(s.length() + " / " + textArea.getInt("maxLength"));
                        }
                    } catch (JSONException e2) {
                        e2.printStackTrace();
                    }
                    // Runs after every edit, so each keystroke rebuilds and stores the whole
                    // answer map.
                    saveAfflictions();
                }
            });

            formContainer.addView(text_input_layout);
            // The counter is added before the stored text is restored, so the restore below
            // updates it through the watcher.
            TextView textView = createCountView(textArea.getString("name"), "0/" + textArea.getInt("maxLength"));
            formContainer.addView(textView);

            // Check if this value has been recorded
            if (afflictions != null && afflictions.containsKey(textArea.getString("name"))) {
                // Setting the text fires the watcher, which saves the form as built so far.
                edTxtTextArea.setText(afflictions.get(textArea.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the right-aligned character counter shown below a text area, tagged with the field
     * name plus CountTextView so the text watcher can find it.
     */
    private TextView createCountView(String fieldName, String countText) {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.setMargins(0, 0, 50, 0);
        TextView textView = new TextView(getActivity());
        textView.setLayoutParams(params);
        textView.setTag(fieldName + "CountTextView");
        textView.setText(countText);
        textView.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
        textView.setTypeface(typeface);
        return textView;
    }


    private void addDateField(final JSONObject datefield_json_object) {
        try {

            // One calendar is shared by the picker callback. It starts at today in the app's time
            // zone, the zone the date is formatted in, and every pick overwrites only year, month
            // and day.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
            // The TextInputLayout wrapper makes saveAfflictions read this field as a text input,
            // so an empty date also hides the next button.
            TextInputLayout text_input_layout = new TextInputLayout(getActivity());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.weight = 1.0f;
            text_input_layout.setLayoutParams(params);
            final DateField dateField = new DateField(getActivity());
            LinearLayout.LayoutParams dateFieldParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            dateField.setLayoutParams(dateFieldParam);
            dateField.setTag(datefield_json_object.getString("name"));
            int resId = getResources().getIdentifier(datefield_json_object.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            // Unlike the other fields, the hint falls back to the field's label rather than its
            // message code, and getString throws if label is missing.
            String hint = (resId > 0) ? getResources().getString(resId) : datefield_json_object.getString("label");
            dateField.setHint(hint);

            // The dialog is created once per field and opens at the date the shared calendar held
            // at build time, which is today.
            final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {
                @Override
                public void onDateSet(DatePickerDialog view, int year, int month, int day) {
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, month);
                    calendar.set(Calendar.DAY_OF_MONTH, day);
                    // Calendar months are zero-based, so month 0 is formatted as 01; the result is
                    // yyyy-MM-dd, the text stored for this field.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(AppConstants.LANGUAGE));
                    sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                    dateField.setText(sdf.format(calendar.getTime()));
                    saveAfflictions();
                }
            }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));

            dateField.setClickable(true);

            dateField.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Only the finger lift opens the picker; returning true below consumes every
                    // touch, so the field's own touch handling never runs.
                    if (MotionEvent.ACTION_UP == event.getAction()) {
                        // Reapplied on each open: years 1890 to the current year and no date after
                        // now, both taken in the device's default zone, not the app zone used for
                        // formatting.
                        datePickerDialog.setYearRange(1890, Calendar.getInstance().get(Calendar.YEAR));
                        Calendar day = Calendar.getInstance();
                        day.setTime(new Date());
                        datePickerDialog.setMaxDate(day);
                        datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                        int resId = 0;
                        try {
                            resId = getResources().getIdentifier(datefield_json_object.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // Without a matching string resource the dialog gets no custom title.
                        if (resId > 0) {
                            datePickerDialog.setTitle(getResources().getString(resId));
                        }
                        datePickerDialog.setOkText(getResources().getString(R.string.ok));
                        datePickerDialog.setCancelText(getResources().getString(R.string.cancel));
                        datePickerDialog.show(getActivity().getFragmentManager(), "Date Picker Tag");
                    }
                    return true;
                }
            });
            text_input_layout.addView(dateField);
            formContainer.addView(text_input_layout);
            // The stored string is shown as is, in the yyyy-MM-dd form the picker writes.
            if (afflictions != null && afflictions.containsKey(datefield_json_object.getString("name"))) {
                dateField.setText(afflictions.get(datefield_json_object.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addComboBox(final JSONObject combo_json_object) {
        TextView textViewLabel = null;
        try {
            // The label is a plain TextView added before the spinner, so saveAfflictions skips it.
            textViewLabel = new TextView(getActivity());
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.topMargin = (int) (10 * 1.00);
            textViewLabel.setTypeface(typeface);

            int resId = getResources().getIdentifier(combo_json_object.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String hint = (resId > 0) ? getResources().getString(resId) : combo_json_object.getString("i18nMessageCode");
            textViewLabel.setText(hint);
            textViewLabel.setLayoutParams(layoutParam);
            formContainer.addView(textViewLabel);

            //Adding the spinner
            Spinner spinner = new Spinner(getActivity());
            layoutParam.bottomMargin = (int) (10 * 1.00);
            spinner.setLayoutParams(layoutParam);
            spinner.setTag(combo_json_object.getString("name"));
            formContainer.addView(spinner);
            List<String> spinnerLabels = new ArrayList<>();

            JSONArray options;
            options = combo_json_object.getJSONArray("options");

            this.options = new ArrayList<>();

            // Labels and options are filled in the same order, so one spinner position indexes
            // both the shown label and its Option.
            for (int optionID = 0; optionID < options.length(); optionID++) {
                JSONObject op_obj = (JSONObject) options.get(optionID);
                resId = getResources().getIdentifier(op_obj.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
                String optionHint = (resId > 0) ? getResources().getString(resId) : op_obj.getString("i18nMessageCode");
                spinnerLabels.add(optionHint);
                Option opt = new Option();
                opt.setLabel(optionHint);
                // optString gives an empty string when name is missing, and saveAfflictions then
                // stores nothing for that choice.
                opt.setName(op_obj.optString("name"));
                opt.setMessageCode(op_obj.getString("i18nMessageCode"));
                this.options.add(opt);
            }

            ArrayAdapter adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, spinnerLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            spinner.setAdapter(adapter);
            spinner.setTag(R.id.tag_view, this.options);
            // Android spinners also report their first and restored selections here, so saves
            // happen without user input too.
            spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
                    saveAfflictions();
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                    saveAfflictions();
                }

            });
            // The stored value is compared with option names, the value saveAfflictions stores.
            // If several names match, the last one is selected.
            if (afflictions != null) {
                for (int k = 0; k < spinnerLabels.size(); k++) {
                    if (afflictions.containsKey(combo_json_object.getString("name")) && afflictions.get(combo_json_object.getString("name")).equals(this.options.get(k).getName())) {
                        spinner.setSelection(k, true);
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void addCheckBox(final JSONObject checkBoxField) {
        CheckBox checkBox;
        try {
            checkBox = new CheckBox(getActivity());
            LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParam.topMargin = (int) (10 * 1.00);
            checkBox.setTypeface(typeface);

            int resId = getResources().getIdentifier(checkBoxField.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String hint = (resId > 0) ? getResources().getString(resId) : checkBoxField.getString("i18nMessageCode");
            checkBox.setText(hint);
            checkBox.setLayoutParams(layoutParam);
            checkBox.setTag(checkBoxField.getString("name"));
            formContainer.addView(checkBox);
            // The listener is set before restoring, so checking a stored box below triggers a
            // save.
            checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    saveAfflictions();
                }
            });
            // Only the key's presence matters, since saveAfflictions stores a checkbox only when
            // it is checked, with the value "true".
            if (afflictions != null && afflictions.containsKey(checkBoxField.getString("name"))) {
                checkBox.setChecked(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh map from formContainer's direct children on each call, so an empty or
     * unselected field simply has no key; other TextViews such as headers, labels and counters
     * match no branch and are skipped.
     */
    private void saveAfflictions() {
        Map<String, String> packet = new HashMap<>();
        int childCount = formContainer.getChildCount();
        boolean validFlag = true;
        for (int k = 0; k < childCount; k++) {
            View childView = formContainer.getChildAt(k);
            if (childView instanceof TextInputLayout) {
                TextInputLayout textInputLayout = ((TextInputLayout) childView);
                // Expects the wrapper's first child to be a ViewGroup whose first child is the
                // input, the structure addTextArea and addDateField create by adding one field to
                // a TextInputLayout.
                ViewGroup inputFrame = (ViewGroup) textInputLayout.getChildAt(0);
                EditText editText = (EditText) inputFrame.getChildAt(0);
                String value = editText.getText().toString().trim();

                // The value is trimmed first, so whitespace-only input counts as empty.
                if (value.matches(""))//if edit text is empty then set the validFlag flag to false
                {
                    // The map is new on each call, so this only drops a value put earlier in the
                    // same pass under the same tag.
                    packet.remove(editText.getTag().toString());
                    validFlag = false;
                } else {
                    packet.put(editText.getTag().toString(), value);
                }
            } else if (childView instanceof Spinner) {
                // getSelectedItem is null when the spinner has no entries, for example when the
                // options array is empty.
                String value = (String) ((Spinner) childView).getSelectedItem();
                if (value != null) {
                    // An entry shown as Select, in any letter case, counts as no answer and leaves
                    // the key absent.
                    if (!"Select".equalsIgnoreCase(value)) {
                        int spinnerPosition = ((Spinner) childView).getSelectedItemPosition();
                        // Save the name instead of the label
                        Option spOption = ((ArrayList<Option>) childView.getTag(R.id.tag_view)).get(spinnerPosition);
                        if (spOption.getName() != null && !spOption.getName().equalsIgnoreCase("")) {
                            packet.put(childView.getTag().toString(), spOption.getName());
                        } else {
                            packet.remove(childView.getTag().toString());
                        }
                    }
                } else {
                    packet.remove(childView.getTag().toString());
                }

            } else if (childView instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) childView;
                if (checkBox.isChecked())
                    packet.put(childView.getTag().toString(), "true");
                else
                    packet.remove(childView.getTag().toString());
            }
        }
        // For example, a map holding accidentDate also gains accidentDate_DATE with the same
        // string.
        if (packet.containsKey("accidentDate")) {
            packet.put("accidentDate_DATE", packet.get("accidentDate"));
        }
        ((DashboardActivity) getActivity()).appointmentDetails.setAfflictions(packet);

        //Show the next button only if no text or date field is empty
        if (validFlag) {
            // Spinners and checkboxes never affect the flag, so a form with no text or date inputs
            // always shows the button.
            nextButton.setVisibility(View.VISIBLE);
        } else {
            nextButton.setVisibility(View.GONE);
        }
    }

    private void bindViews(View view) {
        ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.afflictions));
        // Both views must exist in the inflated layout, since the next button is used straight
        // after.
        formContainer = (LinearLayout) view.findViewById(R.id.medical_form_container);
        nextButton = (Button) view.findViewById(R.id.afflictions_next);
        nextButton.setTypeface(typeface);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSummary();
            }
        });
    }

    private void openSummary() {
        try {
            ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.check_summary));
            Fragment nextFragment = new AppointmentSummaryFragment();
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            // Back returns to this form, and its answers, kept on the activity, are restored when
            // the view is rebuilt.
            fragmentTransaction.addToBackStack(null);
            // Replace whatever is in the fragment_container view with this
            // fragment,
            // and add the transaction to the back stack
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);

//                Commit the Transaction
            fragmentTransaction.commit();

        } catch (Exception e) {
            // Any failure, such as a null activity after detaching, is only logged and the current
            // screen stays.
            e.printStackTrace();
        }

    }

}
