/*
 * Builds a patient's medical chart form at run time from a JSON description in the app's assets,
 * fills it with saved answers from the server, checks it against the form's validation rules and
 * posts the answers back. buildSections walks field groups, sections and fields, creates one input
 * view per field and records each field name's widget kind in inputTypes; every later lookup finds
 * views by tags derived from field names. loadFormData and submitToServer pass server values
 * through populateFromJson and populateFromMap, which also store each value under R.id.tag_view so
 * resetForm can restore it. validateForm collects valid values into formValues and submits only
 * when no rule fails.
 */
package com.zalvaza.niva.fragment;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.InputType;
import android.text.method.ScrollingMovementMethod;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.SpinnerModelAdapter;
import com.zalvaza.niva.model.DateTime;
import com.zalvaza.niva.model.SpinnerModel;
import com.zalvaza.niva.model.medicalcharts.DataModelFields;
import com.zalvaza.niva.model.medicalcharts.FieldDependencies;
import com.zalvaza.niva.model.medicalcharts.FieldGroups;
import com.zalvaza.niva.model.medicalcharts.Options;
import com.zalvaza.niva.model.medicalcharts.PatientRegistrationForm;
import com.zalvaza.niva.model.medicalcharts.Sections;
import com.zalvaza.niva.model.medicalcharts.SubFields;
import com.zalvaza.niva.model.medicalcharts.UiFields;
import com.zalvaza.niva.model.medicalcharts.ValidationRule;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.RuleValidator;
import com.zalvaza.niva.view.DateField;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the medical chart form
 */
public class MedicalChartFragment extends Fragment {

    /**
     * Root layout that receives every section card, the form-wide error view and the button bar.
     * All tag lookups in the populate, reset and validate methods search below it, so a view
     * outside it is never found.
     */
    private LinearLayout sectionsContainer;
    /**
     * Parsed form description. Its field groups drive building, resetting and validating, while
     * its validation rules, dependencies and data model fields are read when needed.
     */
    private PatientRegistrationForm registrationForm;
    /**
     * Answers gathered by the latest validateForm run, keyed by field or subfield name, plus the
     * access token. It is rebuilt on every run and only sent when no rule failed.
     */
    Map<String, String> formValues;
    private List<FieldGroups> fieldGroups;
    /**
     * Maps each field or subfield name to the lowercase kind of widget built for it, such as
     * "textfield" or "datefield". The populate methods skip any key missing here, so a server
     * value only reaches the screen when a field of that name was built. Composite parents are
     * never added; their subfields are.
     */
    private final HashMap<String, String> inputTypes = new HashMap<>();
    /**
     * Shared by every date and date-time picker and by the date-time branches of both populate
     * methods. Each date or date-time field replaces it while being built, and the listeners read
     * the field when they run, so after building they all work on the instance made by the last
     * such field.
     */
    private Calendar calendar;
    /**
     * Outcome of one validateForm run: hasFilledValue turns true once any field holds a value,
     * hasError once any rule fails. Both are reset at the start of each run and only set to true
     * by the validate helpers.
     */
    boolean hasFilledValue = false, hasError = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_medical_chart, container, false);

        sectionsContainer = (LinearLayout) view.findViewById(R.id.layout_medical_charts);
        buildSections();

        // Loading must come after buildSections, because populating finds views by tag and relies
        // on the inputTypes entries made while building.
        loadFormData();

        return view;
    }

    /**
     * Build the medical charts dynamically from JSON file
     */
    @SuppressWarnings({"ConstantConditions"})
    public void buildSections() {
        //Read the medical chart form json file
        try {
            // The asset holds a JSON object whose patientRegistrationForm member is read as a
            // string and then mapped by Gson onto the model classes. If either JSON step throws,
            // the exception is only printed and nothing is added to the form, not even the
            // buttons.
            JSONObject jsonMedicalSections = new JSONObject(AppUtils.readAssetText("PrimaryCareNew.json", getActivity()));
            String registrationFormJson = jsonMedicalSections.getString("patientRegistrationForm");
            registrationForm = new Gson().fromJson(registrationFormJson, PatientRegistrationForm.class);
            fieldGroups = registrationForm.getFieldGroups();

            //Read the outer field groups and iterate through each fields for fields description
            for (int i = 0; i < fieldGroups.size(); i++) {
                List<Sections> sections = fieldGroups.get(i).getSections();

                for (int j = 0; j < sections.size(); j++) {

                    //Main section to hold dynamic form fields
                    Sections section = sections.get(j);

                    // Each section becomes a white vertical card with margins on the sides and
                    // top, so consecutive cards are separated by a 12-pixel gap.
                    final LinearLayout linearLayout = new LinearLayout(getActivity());
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    params.setMargins(12, 12, 12, 0);
                    linearLayout.setLayoutParams(params);
                    linearLayout.setOrientation(LinearLayout.VERTICAL);
                    linearLayout.setBackgroundColor(Color.parseColor("#ffffff"));
                    linearLayout.setPadding(17, 17, 17, 17);
                    // The tags "layoutSection" + name and "sectionLabel" + name let a section card
                    // and its header be found by the section's name.
                    linearLayout.setTag("layoutSection" + section.getName());

                    //Section header
                    final TextView textView = new TextView(getActivity());
                    textView.setLayoutParams(params);
                    textView.setPadding(7, 7, 7, 15);
                    // getIdentifier returns 0 when no string resource has the given name, so the
                    // header then stays blank instead of failing. Every label and hint in this
                    // class follows the same rule.
                    int value = getResources().getIdentifier(section.getI18nMessageCode(), "string", "com.zalvaza.niva");
                    if (value > 0) {
                        textView.setText(getResources().getString(value));
                    }
                    textView.setTag("sectionLabel" + section.getName());
                    textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
                    textView.setTextColor(getResources().getColor(R.color.colorPrimary));
                    textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT));

                    linearLayout.addView(textView);

                    List<UiFields> fields = section.getFields();

                    //Loop through each section fields field types
                    for (int k = 0; k < fields.size(); k++) {
                        // Only these seven input types produce views. Any other type gets no view
                        // and no inputTypes entry, and validateForm skips it the same way, so such
                        // a field is neither shown, filled nor checked.
                        switch (fields.get(k).getInputType()) {
                            case "TEXTFIELD":
                                //Generating TextFields for each field
                                addTextField(linearLayout, fields.get(k), k);
                                break;
                            case "CHECKBOX":
                                //Generating CheckBox for each field
                                addCheckBoxField(linearLayout, fields.get(k));
                                break;
                            case "COMBOBOX":
                                addComboBoxField(linearLayout, fields.get(k));
                                break;
                            case "TEXTAREA":
                                addTextAreaField(linearLayout, fields.get(k));
                                break;
                            case "DATEFIELD":
                                addDateField(linearLayout, fields.get(k));
                                break;
                            case "DATETIMEFIELD":
                                addDateTimeField(linearLayout, fields.get(k));
                                break;
                            case "COMPOSITEFIELD":
                                addCompositeField(linearLayout, fields.get(k));
                                break;
                        }
                    }
                    sectionsContainer.addView(linearLayout);
                }
            }
            // With an empty name this error view gets the plain tag "txtErr"; validateForm shows
            // the form-wide "at least one field" message in it. It sits between the last section
            // and the button bar and starts hidden.
            sectionsContainer.addView(createErrorView(""));
            //Adding reset/save buttons to the bottom of the form
            sectionsContainer.addView(createButtonBar());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Use to create TextField for the form
     *
     * @param linearLayout view where the TextView will be added
     * @param fields       Fields Object
     */
    @SuppressWarnings({"ConstantConditions", "ResourceType"})
    private void addTextField(final LinearLayout linearLayout, final UiFields fields, int index) {
        //Per field view holding the controls
        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        textInputLayout.setLayoutParams(params);
        textInputLayout.setPadding(7, 7, 7, 7);

        // Every text-like input in this form is a DateField, plain text boxes included. The
        // validate and populate methods cast to DateField and read values through getTextWithTrim,
        // so a text input built from another class would break them.
        final DateField editText = new DateField(getActivity());
        editText.setTag(fields.getName());

        //Setting hint for the field
        int value = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            editText.setHint(getResources().getString(value));
        }

        editText.setFocusableInTouchMode(true);
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        // Length limiting goes through AppUtils, and from here on the returned EditText is the one
        // whose input type is set and which is placed in the layout.
        final EditText triggerView = AppUtils.limitInputLength(editText, fields.getMaxLength());
        // The type starts as the data model entry at the same position as this field within its
        // section, then is replaced by the entry whose name matches, if one exists. A type outside
        // the five cases below leaves the default input type of the text box.
        String inputType = registrationForm.getDataModelFields().get(index).getType();
        for (DataModelFields dataModel : registrationForm.getDataModelFields()) {
            if (dataModel.getName().equals(fields.getName())) {
                inputType = dataModel.getType();
                break;
            }
        }

        switch (inputType) {
            case "STRING":
                triggerView.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "INTEGER":
                triggerView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "NUMBER":
                triggerView.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "DECIMAL":
                triggerView.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "PHONE":
                triggerView.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
        }

        textInputLayout.addView(triggerView);

        // The row is tagged "container" + name; validateForm looks it up and passes it to
        // RuleValidator along with the field.
        LinearLayout container = createContainer(fields.getName());

        container.addView(textInputLayout);
        linearLayout.addView(container);

        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));

        // Registering the kind lets the populate methods know to set text and keep the raw value
        // on this DateField.
        inputTypes.put(fields.getName(), "textfield");
    }

    /**
     * Used to add date field to the form
     *
     * @param linearLayout
     * @param fields
     */
    @SuppressWarnings({"ConstantConditions", "ResourceType"})
    private void addDateField(final LinearLayout linearLayout, final UiFields fields) {
        // A new calendar in the app's configured time zone gives today's date as the picker's
        // starting point. It replaces the shared calendar field.
        calendar = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));

        //Per field view holding the controls
        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        textInputLayout.setLayoutParams(params);
        textInputLayout.setPadding(7, 7, 7, 7);

        final DateField dateField = new DateField(getActivity());
        dateField.setTag(fields.getName());
        dateField.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        int value = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            dateField.setHint(getResources().getString(value));
        }

        // The chosen year, month and day go into the shared calendar and the field shows them as
        // yyyy-MM-dd in the app's time zone and locale. Month numbers follow Calendar, where
        // January is 0.
        final DatePickerDialog dialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(AppConstants.LOCALE));
                        sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                        dateField.setText(sdf.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE));

        dateField.setClickable(true);
        // Returning true consumes every touch, so a tap never reaches the text box itself and
        // typing is not offered; the picker opens only on ACTION_UP, once per tap, and is the only
        // way to set a value.
        dateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    // Range and maximum are recomputed on each tap, so the latest selectable day
                    // is always the current day: years run from 1890 to the current year and
                    // nothing after today can be picked.
                    dialog.setYearRange(1890, Calendar.getInstance().get(Calendar.YEAR));
                    Calendar today = Calendar.getInstance();
                    today.setTime(new Date());
                    dialog.setMaxDate(today);
                    dialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                    int title = getResources().getIdentifier(
                            fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
                    if (title > 0) {
                        dialog.setTitle(getResources().getString(title));
                    }
                    dialog.setOkText(getResources().getString(R.string.ok));
                    dialog.setCancelText(getResources().getString(R.string.cancel));
                    dialog.show(getActivity().getFragmentManager(), "Date Picker Tag");
                }
                return true;
            }
        });
        LinearLayout container = createContainer(fields.getName());

        textInputLayout.addView(dateField);
        container.addView(textInputLayout);
        linearLayout.addView(container);
        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));
        inputTypes.put(fields.getName(), "datefield");
    }


    /**
     * Adds dateTime field to the form
     *
     * @param linearLayout
     * @param fields
     */
    @SuppressWarnings({"ConstantConditions", "ResourceType"})
    private void addDateTimeField(final LinearLayout linearLayout, final UiFields fields) {
        //Per field view holding the controls
        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        textInputLayout.setLayoutParams(params);
        textInputLayout.setPadding(7, 7, 7, 7);

        final DateField dateField = new DateField(getActivity());
        dateField.setTag(fields.getName());
        dateField.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        int value = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            dateField.setHint(getResources().getString(value));
        }

        LinearLayout container = createContainer(fields.getName());

        textInputLayout.addView(dateField);
        container.addView(textInputLayout);
        linearLayout.addView(container);
        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));
        // Created after the row is added but before both pickers, so their start values come from
        // this new instance. It replaces the shared calendar field.
        calendar = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
        // Second step of the flow: the hour and minute are written into the shared calendar, which
        // already holds the chosen date, and the field shows yyyy-MM-dd HH:mm:ss, replacing the
        // date-only text. The seconds argument is not used, so seconds keep whatever the calendar
        // held.
        final TimePickerDialog timePickerDialog = TimePickerDialog.newInstance(
                new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePickerDialog view, int hourOfDay, int minute, int second) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale(AppConstants.LOCALE));
                        sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                        dateField.setText(sdf.format(calendar.getTime()));
                    }
                }, calendar.get(Calendar.HOUR), calendar.get(Calendar.MINUTE), false);

        // First step: the chosen date is shown alone as yyyy-MM-dd, then the time picker is opened
        // and set to start at the current hour, minute and second, with the field's label as its
        // title.
        final DatePickerDialog datePickerDialog = DatePickerDialog.newInstance(
                new DatePickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        calendar.set(Calendar.YEAR, year);
                        calendar.set(Calendar.MONTH, monthOfYear);
                        calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                        @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(AppConstants.LOCALE));
                        sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                        dateField.setText(sdf.format(calendar.getTime()));
                        timePickerDialog.show(getActivity().getFragmentManager(), "time picker");
                        Calendar cal = Calendar.getInstance();
                        int hour = cal.get(Calendar.HOUR_OF_DAY);
                        int minutes = cal.get(Calendar.MINUTE);
                        int seconds = cal.get(Calendar.SECOND);
                        timePickerDialog.setStartTime(hour, minutes, seconds);
                        timePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                        int title = getResources().getIdentifier(
                                fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
                        if (title > 0) {
                            timePickerDialog.setTitle(getResources().getString(title));
                        }

                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE)
        );

        dateField.setClickable(true);
        // Same tap handling as a plain date field: the touch is consumed and the date picker opens
        // on ACTION_UP with today as the latest choice.
        dateField.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                    datePickerDialog.setYearRange(1890, Calendar.getInstance().get(Calendar.YEAR));
                    Calendar today = Calendar.getInstance();
                    today.setTime(new Date());
                    datePickerDialog.setMaxDate(today);
                    datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                    int title = getResources().getIdentifier(
                            fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
                    if (title > 0) {
                        datePickerDialog.setTitle(getResources().getString(title));
                    }
                    datePickerDialog.show(getActivity().getFragmentManager(), "Date Picker Tag");
                }
                return true;
            }
        });


        // Cancelling the time picker reopens the date picker, taking the user back a step. The
        // field keeps the date-only text written when the date was chosen until a time is set.
        timePickerDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                datePickerDialog.setYearRange(1890, Calendar.getInstance().get(Calendar.YEAR));
                Calendar today = Calendar.getInstance();
                today.setTime(new Date());
                datePickerDialog.setMaxDate(today);
                int title = getResources().getIdentifier(
                        fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
                if (title > 0) {
                    datePickerDialog.setTitle(getResources().getString(title));
                }
                datePickerDialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                datePickerDialog.show(getActivity().getFragmentManager(), "Date Picker Tag");
            }
        });

        // Registered as "datetimefield", so the populate methods parse server values through
        // DateTime instead of showing them as they come.
        inputTypes.put(fields.getName(), "datetimefield");
    }

    /**
     * Add CheckBox to the view
     *
     * @param linearLayout add to the parent layout
     * @param fields       Field object for retrieving names
     */
    @SuppressWarnings({"ConstantConditions", "ResourceType"})
    private void addCheckBoxField(final LinearLayout linearLayout, final UiFields fields) {

        final CheckBox checkBox = new CheckBox(getActivity());
        //Per field view holding the controls
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        checkBox.setLayoutParams(params);
        checkBox.setPadding(7, 7, 7, 7);
        checkBox.setTag(fields.getName());

        int value = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            // A checkbox's label is set as its hint text.
            checkBox.setHint(getResources().getString(value));
        }

        LinearLayout container = createContainer(fields.getName());

        container.addView(checkBox);
        linearLayout.addView(container);
        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));

        inputTypes.put(fields.getName(), "checkbox");

        // Dependencies come from the form description. When this box is checked, each dependent
        // field found in the same section is cleared and disabled; when unchecked, each is enabled
        // again with its content left as it is. The search covers only this section's layout, so a
        // dependent placed in another section is left alone.
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                for (FieldDependencies fieldDependencies : registrationForm.getFieldDependencies()) {
                    if (fields.getName().equals(fieldDependencies.getField())) {
                        for (String dependentField : fieldDependencies.getDependentFields()) {
                            View view = linearLayout.findViewWithTag(dependentField);
                            if (view != null && isChecked) {
                                if (view instanceof DateField) {
                                    ((DateField) view).getText().clear();
                                    // TextInputLayout wraps its text box in an internal frame, so
                                    // the box's grandparent is the TextInputLayout whose error is
                                    // cleared.
                                    TextInputLayout dependentLayout = (TextInputLayout) view.getParent().getParent();
                                    dependentLayout.setError(null);
                                    dependentLayout.setErrorEnabled(false);
                                } else if (view instanceof CheckBox) {
                                    ((CheckBox) view).setChecked(false);
                                } else if (view instanceof MaterialSpinner) {
                                    MaterialSpinner materialSpinner = (MaterialSpinner) view;
                                    // The listener is removed first so clearing the selection
                                    // fires no item callback, and setSelection(-1, false) leaves
                                    // nothing chosen. A listener that does nothing is put back
                                    // 2000 ms later.
                                    materialSpinner.setOnItemSelectedListener(null);
                                    materialSpinner.setSelection(-1, false);
                                    materialSpinner.setError(null);
                                    final AdapterView.OnItemSelectedListener onItemSelectedListener = createNoOpSelectionListener();
                                    materialSpinner.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            materialSpinner.setOnItemSelectedListener(onItemSelectedListener);
                                        }
                                    }, 2000);
                                }
                                // Disabling comes after the kind-specific clearing, so every
                                // dependent view found is disabled, including kinds not matched
                                // above.
                                view.setEnabled(false);
                            } else if (view != null) {
                                view.setEnabled(true);
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * Add text-area object to the parent layout
     *
     * @param linearLayout Parent view
     * @param fields       Fields object holding names
     */
    @SuppressWarnings({"ConstantConditions", "ResourceType"})
    private void addTextAreaField(LinearLayout linearLayout, UiFields fields) {
        //Per field view holding the controls
        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        textInputLayout.setLayoutParams(params);
        textInputLayout.setPadding(7, 7, 7, 7);

        // A DateField is used here as well, so the multi-line box can be read and filled by the
        // same casts as the single-line fields.
        final EditText editText = new DateField(getActivity());
        editText.setTag(fields.getName());
        int value = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            editText.setHint(getResources().getString(value));
        }

        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));

        editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        editText.setSingleLine(false);
        final EditText multilineEditText = AppUtils.limitInputLength(editText, fields.getMaxLength());
        // At most five lines are shown; longer text scrolls inside the box through the
        // ScrollingMovementMethod set below.
        multilineEditText.setMaxLines(5);
        multilineEditText.setVerticalScrollBarEnabled(true);
        multilineEditText.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // While a finger is down the parent is told not to intercept, so a vertical drag
                // scrolls the text rather than the whole form; on ACTION_UP interception is
                // allowed again. Returning false lets the box handle the touch normally, including
                // focus and cursor placement.
                v.getParent().requestDisallowInterceptTouchEvent(true);
                switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_UP:
                        v.getParent().requestDisallowInterceptTouchEvent(false);
                        break;
                }
                return false;
            }

        });

        multilineEditText.setMovementMethod(new ScrollingMovementMethod());

        textInputLayout.addView(multilineEditText);

        LinearLayout container = createContainer(fields.getName());

        container.addView(textInputLayout);
        linearLayout.addView(container);


        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));

        inputTypes.put(fields.getName(), "textarea");
    }

    /**
     * Add combo box to the parent layout
     *
     * @param linearLayout Parent view
     * @param fields       Fields object holding names and options
     */
    @SuppressWarnings({"ResourceType"})
    private void addComboBoxField(LinearLayout linearLayout, UiFields fields) {
        final MaterialSpinner comboBox = new MaterialSpinner(getActivity());

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        comboBox.setLayoutParams(params);

        comboBox.setTag(fields.getName());
        int hint = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (hint > 0) {
            comboBox.setHint(getResources().getString(hint));
        }

        List<SpinnerModel> spinnerModels = new ArrayList<>();

        List<Options> options = fields.getOptions();

        // The loop starts at 1, so the first option in the description is not offered. Each
        // remaining option becomes a SpinnerModel keyed by the option name, with its translated
        // label as value, left unset when no string resource matches. For options A, B and C the
        // spinner lists B and C.
        for (int i = 1; i < options.size(); i++) {
            SpinnerModel spinnerModel = new SpinnerModel();
            spinnerModel.setKey(options.get(i).getName());
            int value = getResources().getIdentifier(options.get(i).getI18nMessageCode(), "string", "com.zalvaza.niva");
            if (value > 0) {
                spinnerModel.setValue(getResources().getString(value));
            }
            spinnerModels.add(spinnerModel);
        }

        comboBox.setAdapter(new SpinnerModelAdapter(getActivity(), android.R.layout.simple_spinner_item, spinnerModels, null));
        LinearLayout container = createContainer(fields.getName());
        container.addView(comboBox);
        linearLayout.addView(container);

        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));

        // Registered as "combobox", so loaded values are matched against spinner keys instead of
        // being shown as text.
        inputTypes.put(fields.getName(), "combobox");
    }

    /**
     * Subfields share one row, each sized by weight and registered under its own name. On tablets,
     * as R.bool.isTab says, they always sit side by side; on phones a multiline field stacks them
     * vertically.
     */
    @SuppressWarnings({"ResourceType"})
    private void addCompositeField(LinearLayout linearLayout, UiFields fields) {
        List<SubFields> subFields = fields.getSubFields();
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;

        final LinearLayout subLinearLayout = new LinearLayout(getActivity());
        subLinearLayout.setLayoutParams(params);
        subLinearLayout.setPadding(7, 7, 7, 7);
        subLinearLayout.setTag("layoutCompositeField" + fields.getName());
        if (getResources().getBoolean(R.bool.isTab)) {
            subLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
        } else {
            if (fields.isMultiline()) {
                subLinearLayout.setOrientation(LinearLayout.VERTICAL);
            } else {
                subLinearLayout.setOrientation(LinearLayout.HORIZONTAL);
            }
        }

        // Only COMBOBOX and TEXTFIELD subfields get a view; other subfield types are skipped.
        // Unlike addComboBoxField, every option is listed here, starting at index 0.
        for (int i = 0; i < subFields.size(); i++) {
            SubFields subField = subFields.get(i);
            String uiInputType = subField.getInputType();
            switch (uiInputType) {
                case "COMBOBOX":
                    final MaterialSpinner comboBox = new MaterialSpinner(getActivity());
                    params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                    // Weight 1/size inside a container whose weight sum is 1 gives each subfield
                    // an equal share; with three subfields each gets about 0.33 of the row.
                    params.weight = 1.0f / subFields.size();
                    comboBox.setLayoutParams(params);
                    comboBox.setTag(subField.getName());
                    int hint = getResources().getIdentifier(subField.getI18nMessageCode(), "string", "com.zalvaza.niva");
                    if (hint > 0) {
                        comboBox.setHint(getResources().getString(hint));
                    }
                    List<Options> subModels = subField.getOptions();
                    List<SpinnerModel> spinnerModels = new ArrayList<>();
                    SpinnerModel spinnerModel;

                    for (int j = 0; j < subModels.size(); j++) {
                        spinnerModel = new SpinnerModel();
                        spinnerModel.setKey(subModels.get(j).getName());
                        int value = getResources().getIdentifier(subModels.get(j).getI18nMessageCode(), "string", "com.zalvaza.niva");
                        if (value > 0) {
                            spinnerModel.setValue(getResources().getString(value));
                        }
                        spinnerModels.add(spinnerModel);
                    }

                    comboBox.setAdapter(new SpinnerModelAdapter(getActivity(), android.R.layout.simple_spinner_item, spinnerModels, null));
                    subLinearLayout.addView(comboBox);
                    // The subfield's name, not the composite's, goes into inputTypes, so server
                    // values are applied subfield by subfield.
                    inputTypes.put(subField.getName(), "combobox");
                    break;
                case "TEXTFIELD":
                    addSubTextField(subField, subFields.size(), subLinearLayout);
                    break;
            }
        }
        // The composite's own label is a separate TextView shown as hint text above the row, not
        // inside any of the inputs.
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        final TextView textView = new TextView(getActivity());
        int value = getResources().getIdentifier(fields.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            textView.setHint(getResources().getString(value));
        }
        textView.setLayoutParams(params);
        final LinearLayout labelLayout = new LinearLayout(getActivity());
        labelLayout.setOrientation(LinearLayout.VERTICAL);
        labelLayout.setLayoutParams(params);
        labelLayout.setPadding(7, 7, 7, 7);
        labelLayout.addView(textView);

        LinearLayout container = createContainer(fields.getName());

        container.addView(subLinearLayout);
        // Order within the section: the label, then the row of subfields, then the error line
        // tagged "txtErr" + the composite's name.
        linearLayout.addView(labelLayout);
        linearLayout.addView(container);

        //Adding error view to the structure
        linearLayout.addView(createErrorView(fields.getName()));

    }

    @SuppressWarnings({"ConstantConditions", "ResourceType"})
    private void addSubTextField(SubFields subField, int size, LinearLayout sublinearLayout) {
        //Per field view holding the controls
        final TextInputLayout textInputLayout = new TextInputLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // With two subfields each box gets weight 0.5 of the container; the top margin lines the
        // boxes up below the label.
        params.weight = 1.0f / size;
        params.setMargins(0, 12, 0, 0);
        textInputLayout.setLayoutParams(params);

        final DateField editText = new DateField(getActivity());
        editText.setTag(subField.getName());
        editText.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        int value = getResources().getIdentifier(subField.getI18nMessageCode(), "string", "com.zalvaza.niva");
        if (value > 0) {
            editText.setHint(getResources().getString(value));
        }

        editText.setSingleLine(true);
        final EditText singleLineEditText = AppUtils.limitInputLength(editText, subField.getMaxLength());

        // The fallback is the subfield's UI input type, such as "TEXTFIELD", which matches no case
        // below, so only a data model entry with the same name chooses a keyboard type.
        String inputType = subField.getInputType();
        for (DataModelFields dataModel : registrationForm.getDataModelFields()) {
            if (dataModel.getName().equals(subField.getName())) {
                inputType = dataModel.getType();
                break;
            }
        }

        switch (inputType) {
            case "STRING":
                singleLineEditText.setInputType(InputType.TYPE_CLASS_TEXT);
                break;
            case "INTEGER":
                singleLineEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "NUMBER":
                singleLineEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
                break;
            case "DECIMAL":
                singleLineEditText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                break;
            case "PHONE":
                singleLineEditText.setInputType(InputType.TYPE_CLASS_PHONE);
                break;
        }

        textInputLayout.addView(singleLineEditText);

        sublinearLayout.addView(textInputLayout);

        inputTypes.put(subField.getName(), "textfield");
    }

    /**
     * Load data from API call
     */
    public void loadFormData() {
        // Without a network nothing is requested and the form stays empty as built. The request
        // sends an empty parameter map; the reply must be a JSON object of field name to value,
        // and a reply that fails to parse is only printed.
        if (ApiClient.isNetworkAvailable(getActivity())) {
            HashMap<String, String> params = new HashMap<>();
            ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        populateFromJson(jsonObject);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, getActivity());

            apiClient.requestString(
                    "restPatient/fetchPatientMedicalChartData",
                    params, true, getResources().getString(R.string.request_to_server_to_get_information));
        }
    }

    /**
     * Row tagged "container" + field name with a weight sum of 1, so child weights read as
     * fractions of its width. validateForm finds each field's row by this tag.
     */
    public LinearLayout createContainer(String fieldName) {
        LinearLayout container = new LinearLayout(getActivity());
        container.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        container.setOrientation(LinearLayout.HORIZONTAL);
        container.setTag("container" + fieldName);
        container.setWeightSum(1f);
        return container;
    }

    /**
     * Error line tagged "txtErr" + name and hidden until some code shows it. With an empty name it
     * becomes the form-wide error view that validateForm uses.
     */
    public TextView createErrorView(String name) {
        TextView errorView = new TextView(getActivity());
        errorView.setTag("txtErr" + name);
        errorView.setTextColor(getResources().getColor(R.color.error_color));
        errorView.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
                )
        );
        errorView.setVisibility(View.GONE);
        return errorView;
    }

    /**
     * Listener with empty callbacks, put back on spinners after their selection has been changed
     * in code.
     */
    public AdapterView.OnItemSelectedListener createNoOpSelectionListener() {
        return new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        };
    }

    /**
     * Reset and submit buttons
     *
     * @return LinearLayout that holds the buttons
     */
    public LinearLayout createButtonBar() {
        // Reset and Save sit right-aligned in a white bar at the bottom of the form. Reset
        // restores loaded values through resetForm; Save runs validateForm over all field groups,
        // which submits when nothing fails.
        LinearLayout linearLayout = new LinearLayout(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        params.weight = 1;
        params.gravity = Gravity.CENTER_VERTICAL;
        params.setMargins(12, 12, 12, 12);
        linearLayout.setGravity(Gravity.END);
        linearLayout.setLayoutParams(params);
        linearLayout.setPadding(10, 10, 10, 10);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        linearLayout.setTag("buttonContainer");
        linearLayout.setBackgroundColor(Color.parseColor("#ffffff"));

        // The buttons take their look from the greenButton style through a ContextThemeWrapper,
        // since views built in code get no style attribute otherwise.
        Context btnContext = new ContextThemeWrapper(getActivity(), R.style.greenButton);

        LinearLayout.LayoutParams btnParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT
        );
        btnParams.gravity = Gravity.END | Gravity.CENTER_VERTICAL;
        btnParams.topMargin = 5;
        btnParams.bottomMargin = 5;

        //Reset button
        Button btnReset = new Button(btnContext);
        btnReset.setLayoutParams(btnParams);
        btnReset.setText(getActivity().getResources().getString(R.string.i18nMessageCode1));
        // A null transformation method keeps the label's case as written instead of the button's
        // default all-caps text.
        btnReset.setTransformationMethod(null);
        btnReset.setTag("buttonReset");

        btnReset.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetForm();
            }
        });

        //Submit button
        Button btnSubmit = new Button(btnContext);
        btnSubmit.setLayoutParams(btnParams);
        btnSubmit.setTransformationMethod(null);
        btnSubmit.setText(getActivity().getResources().getString(R.string.i18nMessageCode0));
        btnSubmit.setTag("buttonSave");

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                validateForm(fieldGroups);
            }
        });

        linearLayout.addView(btnReset);
        linearLayout.addView(btnSubmit);
        return linearLayout;
    }

    /**
     * Populates the data from Server using the JSONObject
     */
    public void populateFromJson(JSONObject jsonObject) {
        // Keys are read by position from names(), and a JSONException on one key is printed before
        // the loop moves on. Only keys in inputTypes change the form, and each branch also stores
        // the value under R.id.tag_view so resetForm can bring it back.
        for (int i = 0; i < jsonObject.length(); i++) {
            try {
                String key = jsonObject.names().getString(i);
                String value = jsonObject.optString(key);
                if (inputTypes.containsKey(key)) {
                    View view = sectionsContainer.findViewWithTag(key);
                    switch (inputTypes.get(key)) {
                        case "textfield":
                            try {
                                // A whole number written with a point ("34.0") shows as "34";
                                // any other value, such as a phone number with a leading zero,
                                // shows as saved.
                                Double number = Double.parseDouble(value);
                                ((DateField) view).setText(number % 1 == 0 && value.contains(".") ? String.valueOf(number.longValue()) : value);
                            } catch (Exception e) {
                                ((DateField) view).setText(String.valueOf(value));
                            }
                            // The tag keeps the raw server text rather than the shortened number
                            // shown, so after "34.0" is loaded and shown as "34", a reset shows
                            // "34.0".
                            view.setTag(R.id.tag_view, String.valueOf(value));
                            break;
                        case "textarea":
                            ((DateField) view).setText(String.valueOf(value));
                            view.setTag(R.id.tag_view, String.valueOf(value));
                            break;
                        case "checkbox":
                            // Both "true" and "on" mean checked, and validateCheckBox sends "on",
                            // so submitted values read back the same way. Any other value, an
                            // empty one included, unchecks the box and stores false.
                            if ("true".equals(String.valueOf(value)) || "on".equals(String.valueOf(value))) {
                                ((CheckBox) view).setChecked(true);
                                view.setTag(R.id.tag_view, true);
                            } else {
                                ((CheckBox) view).setChecked(false);
                                view.setTag(R.id.tag_view, false);
                            }
                            break;
                        case "datefield":
                            ((DateField) view).setText(value);
                            view.setTag(R.id.tag_view, value);
                            break;
                        case "datetimefield":
                            // A value DateTime cannot parse comes back null and leaves the field
                            // and its stored value as they were. Parsed parts are written into the
                            // shared calendar and shown as yyyy-MM-dd HH:mm:ss in the app's time
                            // zone, with seconds taken from whatever the calendar already held.
                            DateTime dateTime = DateTime.parse(value);
                            if (dateTime != null) {
                                calendar.set(Calendar.YEAR, dateTime.getYear());
                                calendar.set(Calendar.MONTH, dateTime.getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
                                calendar.set(Calendar.HOUR_OF_DAY, dateTime.getHour());
                                calendar.set(Calendar.MINUTE, dateTime.getMinute());

                                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale(AppConstants.LOCALE));
                                sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                                ((DateField) view).setText(sdf.format(calendar.getTime()));
                                view.setTag(R.id.tag_view, sdf.format(calendar.getTime()));
                            }
                            break;
                        case "combobox":
                            String comboValue = String.valueOf(value);
                            MaterialSpinner materialSpinner = (MaterialSpinner) view;
                            // The listener is dropped before selecting, so loading a value fires
                            // no selection callback. Unlike resetForm, no listener is put back
                            // afterwards.
                            materialSpinner.setOnItemSelectedListener(null);
                            materialSpinner.setSelection(AppUtils.indexOfSpinnerKey
                                    (materialSpinner, comboValue), false);
                            view.setTag(R.id.tag_view, comboValue);
                            break;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Restores each field to the value last stored under R.id.tag_view by a populate method, or
     * empties it when nothing was stored, and clears the errors shown on it. Composite fields are
     * reset subfield by subfield, and those can only be text boxes or spinners. Date, date-time
     * and text-area fields are DateFields and go through the text branch.
     */
    public void resetForm() {
        AppUtils.hideKeyboard(getActivity());
        for (int i = 0; i < fieldGroups.size(); i++) {
            List<Sections> sections = fieldGroups.get(i).getSections();

            for (int j = 0; j < sections.size(); j++) {
                List<UiFields> fields = sections.get(j).getFields();

                for (int k = 0; k < fields.size(); k++) {

                    UiFields uiFields = fields.get(k);

                    if (uiFields.getSubFields() != null && uiFields.getSubFields().size() > 0) {

                        for (SubFields subField : uiFields.getSubFields()) {
                            String fieldName = subField.getName();

                            View view = sectionsContainer.findViewWithTag(fieldName);
                            if (view instanceof DateField) {
                                //Resetting text fields here.
                                if (view.getTag(R.id.tag_view) == null) {
                                    ((DateField) view).setText("");
                                } else {
                                    ((DateField) view).setText(String.valueOf(view.getTag(R.id.tag_view)));
                                }
                                TextInputLayout inputLayout = (TextInputLayout) view.getParent().getParent();
                                inputLayout.setError(null);
                                inputLayout.setErrorEnabled(false);
                            } else if (view instanceof MaterialSpinner) {
                                //Resets the spinners in the form
                                MaterialSpinner materialSpinner = (MaterialSpinner) view;
                                // With nothing stored, String.valueOf gives "null", and that
                                // string is what gets looked up among the spinner's keys.
                                String key = String.valueOf(view.getTag(R.id.tag_view));
                                materialSpinner.setError(null);
                                materialSpinner.setOnItemSelectedListener(null);
                                materialSpinner.setSelection(AppUtils.indexOfSpinnerKey
                                        (materialSpinner, key), false);
                                // Delay restoring the OnItemSelectedListener by two seconds.
                                final AdapterView.OnItemSelectedListener onItemSelectedListener = createNoOpSelectionListener();
                                materialSpinner.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        materialSpinner.setOnItemSelectedListener(onItemSelectedListener);
                                    }
                                }, 2000);
                            }
                        }

                    } else {
                        String fieldName = fields.get(k).getName();
                        View view = sectionsContainer.findViewWithTag(fieldName);
                        if (view instanceof DateField) {
                            //Resetting text fields here.
                            if (view.getTag(R.id.tag_view) == null) {
                                ((DateField) view).setText("");
                            } else {
                                ((DateField) view).setText(String.valueOf(view.getTag(R.id.tag_view)));
                            }
                            TextInputLayout inputLayout = (TextInputLayout) view.getParent().getParent();
                            inputLayout.setError(null);
                            inputLayout.setErrorEnabled(false);
                        } else if (view instanceof MaterialSpinner) {
                            //Resets the spinners in the form
                            MaterialSpinner materialSpinner = (MaterialSpinner) view;
                            String key = String.valueOf(view.getTag(R.id.tag_view));
                            materialSpinner.setError(null);
                            materialSpinner.setOnItemSelectedListener(null);
                            materialSpinner.setSelection(AppUtils.indexOfSpinnerKey
                                    (materialSpinner, key), false);
                            // Delay restoring the OnItemSelectedListener by two seconds.
                            final AdapterView.OnItemSelectedListener onItemSelectedListener = createNoOpSelectionListener();
                            materialSpinner.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    materialSpinner.setOnItemSelectedListener(onItemSelectedListener);
                                }
                            }, 2000);
                        } else if (view instanceof CheckBox) {
                            ((CheckBox) view).setChecked(Boolean.valueOf(String.valueOf(view.getTag(R.id.tag_view))));
                            TextView textView = (TextView) sectionsContainer.findViewWithTag("txtErr" + fields.get(k).getName());
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
        // Focus moves to the root layout so no input stays focused after the reset.
        sectionsContainer.requestFocus();
    }

    /**
     * Validate the form field based on the Validation Rules specified
     *
     * @param fieldGroups - list of fieldGroups
     */
    public void validateForm(List<FieldGroups> fieldGroups) {
        // Each run starts clean: both flags false and a new map that holds only the access token
        // until fields pass their rules.
        hasFilledValue = false;
        hasError = false;
        formValues = new HashMap<>();
        formValues.put("accessToken", AppConstants.accessToken);
        for (int i = 0; i < fieldGroups.size(); i++) {
            List<Sections> sections = fieldGroups.get(i).getSections();

            for (int j = 0; j < sections.size(); j++) {
                List<UiFields> fields = sections.get(j).getFields();

                for (int k = 0; k < fields.size(); k++) {
                    UiFields uiFields = fields.get(k);
                    // The row found by "container" + name is given to RuleValidator along with the
                    // field, its value and its rules. Each helper writes valid values into
                    // formValues and sets the flags.
                    LinearLayout layout = (LinearLayout)
                            sectionsContainer.findViewWithTag("container" + uiFields.getName());
                    switch (uiFields.getInputType()) {
                        case "TEXTFIELD":
                            validateTextField(layout, uiFields);
                            break;
                        case "TEXTAREA":
                            validateTextArea(layout, uiFields);
                            break;
                        case "COMBOBOX":
                            validateComboBox(layout, uiFields);
                            break;
                        case "CHECKBOX":
                            validateCheckBox(layout, uiFields);
                            break;
                        case "DATEFIELD":
                            validateDate(layout, uiFields);
                            break;
                        case "DATETIMEFIELD":
                            validateDateTime(layout, uiFields);
                            break;
                        case "COMPOSITEFIELD":
                            validateSubFields(layout, uiFields);
                            break;
                    }
                }
            }
        }

        // Three outcomes. A failed rule while something is filled stops here and leaves the
        // per-field errors on screen. No failed rule submits formValues, even when every field is
        // empty. Failures with nothing filled show the AtleastOneField rule's message in the
        // form-wide error view; with several such rules the last one's message stays, and with
        // none nothing is shown.
        TextView txtErr = (TextView) sectionsContainer.findViewWithTag("txtErr");
        if (hasError && hasFilledValue) {
            return;
        } else if (!hasError) {
            txtErr.setVisibility(View.GONE);
            submitToServer(formValues);
        } else {
            if (!hasFilledValue) {
                for (ValidationRule rule : getRulesForField("AtleastOneField")) {
                    txtErr.setVisibility(View.VISIBLE);
                    txtErr.setText(rule.getMessage());
                }
            }
        }
    }

    /**
     * Each text or combo subfield is looked up by its own name and checked against its own rules.
     * Text errors appear on the subfield's TextInputLayout, combo errors on the spinner; other
     * subfield types are not checked.
     */
    private void validateSubFields(LinearLayout layout, UiFields uiFields) {
        List<SubFields> subFields = uiFields.getSubFields();
        for (int i = 0; i < subFields.size(); i++) {
            SubFields subField = subFields.get(i);
            switch (subField.getInputType()) {
                case "TEXTFIELD":
                    final DateField editText = (DateField) sectionsContainer.findViewWithTag(subField.getName());
                    final TextInputLayout textInputLayout = (TextInputLayout) editText.getParent().getParent();
                    String fieldValue = editText.getTextWithTrim();
                    String errMsg = RuleValidator.validateField(subField, fieldValue, layout, getRulesForField(subField.getName()), getContext());
                    if ("".equals(errMsg)) {
                        //Check if we have at least one field filled
                        if (fieldValue.length() > 0) {
                            // Only a value that passed its rules counts as filled here, so an
                            // invalid entry alone still leaves the form counted as empty.
                            hasFilledValue = true;
                        }
                        formValues.put(subField.getName(), fieldValue);
                        textInputLayout.setError(null);
                        textInputLayout.setErrorEnabled(false);
                    } else {
                        textInputLayout.setErrorEnabled(true);
                        textInputLayout.setError(errMsg);
                        hasError = true;
                    }
                    break;
                case "COMBOBOX":
                    MaterialSpinner comboBox = (MaterialSpinner) sectionsContainer.findViewWithTag(subField.getName());
                    String selectedValue = "";
                    // Positions 0 and below count as nothing chosen and leave the value empty. A
                    // later position sends the option's key and marks the form as filled before
                    // the rules run, so a choice that then fails still counts as filled.
                    if (comboBox.getSelectedItemPosition() > 0) {
                        SpinnerModel spinnerModel = (SpinnerModel) comboBox.getSelectedItem();
                        selectedValue = spinnerModel.getKey();
                        hasFilledValue = true;
                    }
                    String errorMessage = RuleValidator.validateField(uiFields, selectedValue, layout, getRulesForField(subField.getName()), getContext());
                    if ("".equals(errorMessage)) {
                        formValues.put(subField.getName(), selectedValue);
                        comboBox.setError(null);
                    } else {
                        comboBox.setError(errorMessage);
                        hasError = true;
                    }
                    break;
            }
        }
    }

    private void validateDateTime(LinearLayout layout, UiFields uiField) {
        final DateField dateField = (DateField) sectionsContainer.findViewWithTag(uiField.getName());
        final String fieldValue = dateField.getTextWithTrim();
        final TextInputLayout textInputLayout = (TextInputLayout) dateField.getParent().getParent();
        String errorMessage = RuleValidator.validateField(uiField, fieldValue, layout, getRulesForField(uiField.getName()), getContext());
        if ("".equals(errorMessage)) {
            // The value is the shown text: yyyy-MM-dd HH:mm:ss after both pickers, or only the
            // date when the time step was cancelled.
            hasFilledValue = hasFilledValue || fieldValue.length() > 0;
            formValues.put(uiField.getName(), fieldValue);
            textInputLayout.setError(null);
            textInputLayout.setErrorEnabled(false);
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(errorMessage);
            hasError = true;
        }
    }

    private void validateDate(LinearLayout layout, UiFields uiField) {
        DateField dateField = (DateField) sectionsContainer.findViewWithTag(uiField.getName());
        final String fieldValue = dateField.getTextWithTrim();
        final TextInputLayout textInputLayout = (TextInputLayout) dateField.getParent().getParent();
        // The rules are looked up under the field name plus "_DATE".
        String errorMessage = RuleValidator.validateField(uiField, fieldValue, layout, getRulesForField(uiField.getName() + "_DATE"), getContext());
        if ("".equals(errorMessage)) {
            if (fieldValue.length() > 0) {
                hasFilledValue = true;
            }
            // A field named "dob" is checked against the rules for "dob_DATE" and sent as "dob",
            // the name the chart is loaded back under.
            formValues.put(uiField.getName(), fieldValue);
            textInputLayout.setError(null);
            textInputLayout.setErrorEnabled(false);
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(errorMessage);
            hasError = true;
        }
    }

    private void validateCheckBox(LinearLayout layout, UiFields uiField) {
        final CheckBox checkBox = (CheckBox) sectionsContainer.findViewWithTag(uiField.getName());
        // A checked box is sent as "on" and an unchecked one as an empty string, which does not
        // count as filled. A failed rule only sets hasError; no message is shown on the checkbox
        // or its error line here.
        String fieldValue = "";
        if (checkBox.isChecked()) {
            fieldValue = "on";
        }
        String errorMessage = RuleValidator.validateField(uiField, fieldValue, layout, getRulesForField(uiField.getName()), getContext());
        if ("".equals(errorMessage)) {
            if (fieldValue.length() > 0) {
                hasFilledValue = true;
            }
            formValues.put(uiField.getName(), fieldValue);
        } else {
            hasError = true;
        }
    }

    private void validateComboBox(LinearLayout layout, UiFields uiField) {
        MaterialSpinner materialSpinner = (MaterialSpinner) sectionsContainer.findViewWithTag(uiField.getName());
        String selectedValue = "";
        // As in validateSubFields, positions 0 and below mean nothing chosen, and a later choice
        // counts as filled even if its rules then fail.
        if (materialSpinner.getSelectedItemPosition() > 0) {
            SpinnerModel spinnerModel = (SpinnerModel) materialSpinner.getSelectedItem();
            selectedValue = spinnerModel.getKey();
            hasFilledValue = true;
        }
        String errorMessage = RuleValidator.validateField(uiField, selectedValue, layout, getRulesForField(uiField.getName()), getContext());
        if ("".equals(errorMessage)) {
            formValues.put(uiField.getName(), selectedValue);
            materialSpinner.setError(null);
        } else {
            materialSpinner.setError(errorMessage);
            hasError = true;
        }
    }

    /**
     * Validate a text field
     *
     * @param layout
     * @param uiField
     */
    private void validateTextField(LinearLayout layout, UiFields uiField) {
        // The text read through getTextWithTrim is both what the rules check and what is sent, and
        // only an accepted non-empty value counts as filled.
        final DateField editText = (DateField) sectionsContainer.findViewWithTag(uiField.getName());
        final TextInputLayout textInputLayout = (TextInputLayout) editText.getParent().getParent();
        String fieldValue = editText.getTextWithTrim();
        String errorMessage = RuleValidator.validateField(uiField, fieldValue, layout, getRulesForField(uiField.getName()), getContext());

        if ("".equals(errorMessage)) {
            //Check if we have at least one field filled
            if (fieldValue.length() > 0) {
                hasFilledValue = true;
            }
            formValues.put(uiField.getName(), fieldValue);
            textInputLayout.setError(null);
            textInputLayout.setErrorEnabled(false);
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(errorMessage);
            hasError = true;
        }
    }

    private void validateTextArea(LinearLayout layout, UiFields uiField) {
        // Same steps as validateTextField, applied to the multi-line box built by
        // addTextAreaField.
        final DateField editText = (DateField) sectionsContainer.findViewWithTag(uiField.getName());
        final TextInputLayout textInputLayout = (TextInputLayout) editText.getParent().getParent();
        String fieldValue = editText.getTextWithTrim();
        String errorMessage = RuleValidator.validateField(uiField, fieldValue, layout, getRulesForField(uiField.getName()), getContext());

        if ("".equals(errorMessage)) {
            //Check if we have at least one field filled
            if (fieldValue.length() > 0) {
                hasFilledValue = true;
            }
            formValues.put(uiField.getName(), fieldValue);
            textInputLayout.setError(null);
            textInputLayout.setErrorEnabled(false);
        } else {
            textInputLayout.setErrorEnabled(true);
            textInputLayout.setError(errorMessage);
            hasError = true;
        }
    }

    /**
     * Get validation rules for the field
     *
     * @param fieldName name of the field
     * @return List of validationRules
     */
    public List<ValidationRule> getRulesForField(String fieldName) {
        // Linear scan over all rules with an exact, case-sensitive name match. It returns a new
        // list, empty when nothing matches, so callers can loop without a null check. validateDate
        // asks with the "_DATE" suffix and validateForm with "AtleastOneField".
        List<ValidationRule> rules = registrationForm.getValidationRules();
        List<ValidationRule> validationRules = new ArrayList<>();
        for (ValidationRule rule : rules) {
            if (rule.getField().equals(fieldName)) {
                validationRules.add(rule);
            }
        }
        return validationRules;
    }

    private void submitToServer(final Map<String, String> values) {
        // The map becomes a JSON object with one string member per entry, access token included.
        // It is posted only when a network is available; otherwise nothing is sent and no message
        // appears.
        JSONObject jsonObject = new JSONObject(values);
        if (ApiClient.isNetworkAvailable(getActivity())) {
            ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    // On a reply the submitted values are written back through populateFromMap,
                    // which also makes them the values resetForm restores. A dialog that cannot be
                    // cancelled then confirms the submission, and its OK button does nothing
                    // beyond closing it.
                    populateFromMap(values);
                    new AlertDialog.Builder(getActivity())
                            .setTitle(
                                    getResources().getString(R.string.submitted_success_header)
                            )
                            .setCancelable(false)
                            .setMessage(
                                    getResources().getString(R.string.medical_chart_submitted_message)
                            ).setPositiveButton(R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                }
                            }).show();
                }
            }, getActivity());

            apiClient.requestJson(Request.Method.POST, "restPatient/addPatientPortalFormDetails",
                    jsonObject, true, getResources().getString(R.string.request_to_server_to_submit_medical_charts));
        }
    }

    /**
     * Handles each kind the same way as populateFromJson but is fed from the map just submitted;
     * the access token entry is ignored unless a field has that name. Any exception on one entry
     * is printed and the next entry is still processed.
     */
    public void populateFromMap(Map<String, String> map) {
        for (Map.Entry<String, String> entry : map.entrySet()) {
            try {
                String key = entry.getKey();
                String value = entry.getValue();
                if (inputTypes.containsKey(key)) {
                    View view = sectionsContainer.findViewWithTag(key);
                    switch (inputTypes.get(key)) {
                        case "textfield":
                            try {
                                // As in populateFromJson: only a whole number written with a
                                // point shows without it. "" falls into the catch.
                                Double number = Double.parseDouble(value);
                                ((DateField) view).setText(number % 1 == 0 && value.contains(".") ? String.valueOf(number.longValue()) : value);
                            } catch (Exception e) {
                                ((DateField) view).setText(String.valueOf(value));
                            }
                            view.setTag(R.id.tag_view, String.valueOf(value));
                            break;
                        case "textarea":
                            ((DateField) view).setText(String.valueOf(value));
                            view.setTag(R.id.tag_view, String.valueOf(value));
                            break;
                        case "checkbox":
                            if ("true".equals(String.valueOf(value)) || "on".equals(String.valueOf(value))) {
                                ((CheckBox) view).setChecked(true);
                                view.setTag(R.id.tag_view, true);
                            } else {
                                ((CheckBox) view).setChecked(false);
                                view.setTag(R.id.tag_view, false);
                            }
                            break;
                        case "datefield":
                            ((DateField) view).setText(value);
                            view.setTag(R.id.tag_view, value);
                            break;
                        case "datetimefield":
                            DateTime dateTime = DateTime.parse(value);
                            if (dateTime != null) {
                                calendar.set(Calendar.YEAR, dateTime.getYear());
                                calendar.set(Calendar.MONTH, dateTime.getMonth());
                                calendar.set(Calendar.DAY_OF_MONTH, dateTime.getDay());
                                calendar.set(Calendar.HOUR_OF_DAY, dateTime.getHour());
                                calendar.set(Calendar.MINUTE, dateTime.getMinute());

                                @SuppressLint("SimpleDateFormat") SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", new Locale(AppConstants.LOCALE));
                                sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                                ((DateField) view).setText(sdf.format(calendar.getTime()));
                                view.setTag(R.id.tag_view, sdf.format(calendar.getTime()));
                            }
                            break;
                        case "combobox":
                            String comboValue = String.valueOf(value);
                            MaterialSpinner materialSpinner = (MaterialSpinner) view;
                            materialSpinner.setOnItemSelectedListener(null);
                            materialSpinner.setSelection(AppUtils.indexOfSpinnerKey
                                    (materialSpinner, comboValue), false);
                            view.setTag(R.id.tag_view, comboValue);
                            break;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
