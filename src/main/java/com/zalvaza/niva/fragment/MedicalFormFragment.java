/*
 * Builds a medical form at run time from a JSON definition in the app's assets, shows it either as
 * editable widgets or as a read-only summary, and posts the filled-in values to a consultation
 * endpoint. loadForm finds the definition whose name matches the fragment's "formName" argument,
 * adds one widget per field to formContainer, tags each widget with the field name, and records
 * the field's type, label and options in formFields. Saved values live in formContents, which
 * comes first from the shared Milestone.formDetails cache and later from the server reply or a
 * form-submitted broadcast; renderContents copies them into the widgets and rebuilds the read-only
 * list. submitForm walks the same widgets by tag to collect values, so widget tags, formFields
 * keys and formContents keys must all be the same field names. editMode, mirrored into the cache
 * through setEditMode, decides which of the two views is visible.
 */
package com.zalvaza.niva.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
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
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.model.Form;
import com.zalvaza.niva.model.FormField;
import com.zalvaza.niva.model.Milestone;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment to display medical form from the App.
 * Medical form to load is selected using the passed argument.
 */

public class MedicalFormFragment extends Fragment {

    /**
     * Holds the generated editable widgets in definition order. submitForm, renderContents and
     * clearForm all read the form back by walking its direct children, so every value widget must
     * be a direct child of this layout.
     */
    private LinearLayout formContainer;
    private LinearLayout editableView;
    private LinearLayout nonEditableView;
    private Button backButton;
    private Button editButton;
    /**
     * renderContents rebuilds this from scratch on each call; it holds the read-only labels,
     * values and section titles.
     */
    private LinearLayout nonEditableContainer;
    private TextView errorText;
    private TextView titleText;
    /**
     * Maps field name to its metadata (type, label, combo options) in definition order.
     * addReadOnlyField, addReadOnlyCheckBox, submitForm and renderContents look fields up here by
     * widget tag.
     */
    private Map<String, FormField> formFields;
    private Typeface typeface;
    /**
     * Saved values keyed by field name. null means nothing has been saved: widgets stay empty, and
     * a non-editable form shows the not-entered text.
     */
    private JSONObject formContents = null;
    /**
     * true shows editableView and false shows nonEditableView; loadForm seeds it from the cached
     * Form.
     */
    private boolean editMode = true;
    /**
     * Read only by setEditableVisibility, to decide whether the back button is shown.
     */
    private boolean submitted = false;
    /**
     * Taken from the definition's "editable" flag; when false, renderContents forces read-only
     * mode and hides the edit button.
     */
    private boolean editable = true;
    private String formName = "";
    /**
     * Kept so onDestroy can unregister the same receiver instance that registerSubmitReceiver
     * registered.
     */
    private BroadcastReceiver submitReceiver;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The order of the calls below matters. The typeface is created before bindViews styles
        // the buttons with it. bindViews runs before loadForm because loadForm writes to the title
        // and containers it binds. loadForm must build the widgets before renderContents fills
        // them.
        View view = inflater.inflate(R.layout.medical_form_fragment_layout, container, false);
        typeface = Typeface.createFromAsset(getActivity().getAssets(), getString(R.string.roboto_font_txt));
        formName = this.getString(R.string.form_patient_consult_info);
        // The "formName" argument selects the definition in the asset file and is also the key
        // into Milestone.formDetails; the arguments bundle must be set, or this call fails.
        formName = getArguments().getString("formName");
        // Insertion order follows the order of the fields in the definition.
        formFields = new LinkedHashMap<String, FormField>();
        bindViews(view);
        loadForm();
        renderContents();
        registerSubmitReceiver();


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
@Override
public void onDestroy(){
    super.onDestroy();
    // Pairs with the registerReceiver call in registerSubmitReceiver; both use the activity as the
    // context.
    getActivity().unregisterReceiver(submitReceiver);
}
    /**
     * Listens for the form-submitted broadcast action and reloads this form's saved contents from
     * Milestone.formDetails on each broadcast. It re-renders only while the read-only view is
     * showing, so values being edited on screen are not overwritten, but formContents is replaced
     * either way and is used by the next render. Any exception is printed and ignored.
     */
    public void registerSubmitReceiver(){

        IntentFilter intentFilter=new IntentFilter("com.zalvaza.formSubmitted");
        submitReceiver =new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try{
                // If the cache has no entry for this form, the broadcast changes nothing.
                if(Milestone.formDetails.containsKey(formName)){

                    Form formData=Milestone.formDetails.get(formName);
                    formContents=formData.getContents();
                    if(!editMode)
                        renderContents();
                }
                }catch(Exception e){e.printStackTrace();}
            }
        };
        // Registered on the activity, so it keeps receiving broadcasts until onDestroy removes it.
        getActivity().registerReceiver(submitReceiver,intentFilter);
    }

    /**
     * Reads the asset on each call and searches "medicalForms" for the first entry whose "name"
     * equals formName; the break stops at that first match. Cached state is read before any
     * widgets are built because the add* methods prefill from formContents. If nothing matches or
     * the JSON is malformed, no widgets are added, editable keeps its value, and only the
     * visibility switch at the end runs.
     */
    private void loadForm() {
        String  response = AppUtils.readAssetText("PrimaryCareNew.json", getActivity());
        if(Milestone.formDetails.containsKey(formName)){
            Form formData=Milestone.formDetails.get(formName);
            formContents=formData.getContents();
            editMode=formData.isEditMode();
            submitted=formData.isSubmitted();
        }
        try {
            JSONObject responseObject = new JSONObject(response);
            JSONArray forms = responseObject.getJSONArray("medicalForms");
            for (int i = 0; i < forms.length(); i++) {
                JSONObject form = forms.getJSONObject(i);
                // find the requested form
                if (form.get("name").equals(formName)) {
                    editable = form.getBoolean("editable");
                    String i18nMessageCode = form.getString("i18nMessageCode");
                    // getIdentifier returns 0 when no string resource has that name, so the title
                    // falls back to the raw message code. For example, a code with no matching
                    // resource is shown as the code text itself. The same lookup-or-fallback
                    // pattern labels the sections, fields and options below.
                    int i18nID = getResources().getIdentifier(i18nMessageCode, "string", "com.zalvaza.niva");
                    String i18nMessage;
                    if (i18nID > 0)
                        i18nMessage = getResources().getString(i18nID);
                    else
                        i18nMessage = form.getString("i18nMessageCode");
                    titleText.setText(i18nMessage);
                    JSONArray fieldGroups = form.getJSONArray("fieldGroups");
                    titleText.setTypeface(typeface);
                    // Clearing both containers lets a repeated loadForm rebuild the form without
                    // duplicating widgets.
                    if (nonEditableContainer.getChildCount() > 0)
                        nonEditableContainer.removeAllViews();
                    if (formContainer.getChildCount() > 0)
                        formContainer.removeAllViews();
                    for (int j = 0; j < fieldGroups.length(); j++) {
                        JSONObject fieldGroup = (JSONObject) fieldGroups.get(j);
                        JSONArray fieldGroupSections = fieldGroup.getJSONArray("sections");
                        for (int k = 0; k < fieldGroupSections.length(); k++) {
                            JSONObject section = (JSONObject) fieldGroupSections.get(k);
                            JSONArray fields = section.getJSONArray("fields");
                            // k counts sections within the current field group and restarts at 0
                            // for each group, so the first section of every group gets no divider
                            // line above its header.
                            int groupI18nId=getResources().getIdentifier(((JSONObject) fieldGroupSections.get(k)).getString("i18nMessageCode"), "string", "com.zalvaza.niva");
                            String i18nGroupText=groupI18nId>0?getResources().getString(groupI18nId):((JSONObject) fieldGroupSections.get(k)).getString("i18nMessageCode");
                            addSectionHeader(i18nGroupText,k!=0);

                            for (int l = 0; l < fields.length(); l++) {
                                JSONObject field = (JSONObject) fields.get(l);
                                FormField formField = new FormField();
                                String type = field.getString("inputType");
                                // The type string selects the builder. RADIOBUTTON is built as a
                                // multi-line text box, and types not listed add no widget but are
                                // still recorded in formFields.
                                formField.setType(type);
                                int i18nFieldID = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
                                String i18nText;
                                if (i18nFieldID > 0)
                                    i18nText = getResources().getString(i18nFieldID);
                                else
                                    i18nText = field.getString("i18nMessageCode");
                                formField.setLabel(i18nText);
                                switch (type) {
                                    case "TEXTAREA":
                                        addTextArea(field);
                                        break;
                                    case "COMBOBOX":
                                        // addComboBox returns the same FormField with its options
                                        // attached. Those options are needed later to map between
                                        // spinner labels and stored option names.
                                        formField = addComboBox(field, formField);
                                        break;
                                    case "CHECKBOX":
                                        addCheckBox(field);
                                        break;
                                    case "RADIOBUTTON":
                                        addTextArea(field);
                                        break;
                                    case "DATEFIELD":
                                        addDateField(field);
                                        break;
                                    default:
                                        break;
                                }

                                // Keyed by field name, so a later field with the same name
                                // replaces the earlier entry while both widgets stay in the
                                // container.
                                formFields.put(field.getString("name"), formField);
                            }
                        }
                    }
                    break;
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
            // Runs even when the lookup failed, so the visible view always matches editMode after
            // loading.
            setEditableVisibility(editMode);
    }

    /**
     * Appends a bold header TextView tagged "sectionHeader" to the editable form; when showDivider
     * is true, a 3-pixel grey divider comes first. renderContents recognises headers by that tag
     * to carry section titles into the read-only view.
     */
    private void addSectionHeader(String sectionHeaderValue,boolean showDivider) {
        if(showDivider) {
            View separatorView = new View(getActivity());
            LinearLayout.LayoutParams separatorViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 3);
            separatorViewParams.setMargins(0, 15, 0, 0);
            separatorView.setLayoutParams(separatorViewParams);
            separatorView.setBackgroundColor(Color.parseColor("#B3B3B3"));
            formContainer.addView(separatorView);
        }
        TextView sectionHeader = new TextView(getActivity());
        sectionHeader.setTag("sectionHeader");
        sectionHeader.setText(sectionHeaderValue);
        sectionHeader.setTypeface(null, Typeface.BOLD);
        sectionHeader.setTextSize(16);
        sectionHeader.setTextColor(getResources().getColor(R.color.black_overlay));

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.topMargin = 20;
        textViewParams.bottomMargin = 20;
        sectionHeader.setLayoutParams(textViewParams);
        formContainer.addView(sectionHeader);
    }

    /**
     * Adds a centred, bold, accent-coloured notice to the read-only container; renderContents uses
     * it for a non-editable form that has no saved contents.
     */
    private void addNotEnteredText() {
        TextView textView = new TextView(getActivity());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = 200;
        params.gravity = Gravity.CENTER;
        textView.setText(this.getString(R.string.txt_not_entered));
        textView.setTextColor(getResources().getColor(R.color.colorAccent));
        textView.setGravity(Gravity.CENTER);
        textView.setTypeface(null, Typeface.BOLD);
        textView.setLayoutParams(params);
        nonEditableContainer.addView(textView);
    }

    /**
     * Shows exactly one of the two views. The back button is made visible here once the form is
     * marked submitted, and this method never hides it again.
     */
    private void setEditableVisibility(boolean editMode) {
        if (editMode) {
            editableView.setVisibility(View.VISIBLE);
            nonEditableView.setVisibility(View.GONE);
        } else {
            nonEditableView.setVisibility(View.VISIBLE);
            editableView.setVisibility(View.GONE);
        }
        if (submitted)
            backButton.setVisibility(View.VISIBLE);
    }

    /**
     * Adds a multi-line text box wrapped in a TextInputLayout, with both tagged by the field name,
     * plus an optional character counter below it, then prefills the box from formContents.
     */
    private void addTextArea(final JSONObject field) {
        try {
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = 10;
            params.bottomMargin = 10;
            TextInputLayout textInputLayout = new TextInputLayout(getActivity());
            textInputLayout.setLayoutParams(params);
            int i18nID = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String i18nText;
            if (i18nID > 0)
                i18nText = getResources().getString(i18nID);
            else
                i18nText = field.getString("i18nMessageCode");

            final EditText editText = new EditText(getActivity());
            editText.setHint(i18nText);
            editText.setTag(field.getString("name"));
            editText.setTypeface(typeface);
            editText.setSingleLine(false);
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
            editText.setMaxLines(10);
            editText.setVerticalScrollBarEnabled(true);
            editText.setMovementMethod(ScrollingMovementMethod.getInstance());
            editText.setScrollBarStyle(EditText.SCROLLBARS_INSIDE_INSET);
            // optInt gives 0 when "maxLength" is absent or not a number; in that case the field
            // gets no length filter and no counter.
            int maxLength=field.optInt("maxLength");

            if(maxLength>0)
            editText.setFilters(new InputFilter[]{
                    new InputFilter.LengthFilter(maxLength)
            });
            // The EditText shows up to 10 lines and scrolls its own text. Asking the parent not to
            // intercept keeps a scrolling parent from taking over the drag, and the request is
            // released on ACTION_UP. Returning false still lets the EditText handle the touch for
            // focus and cursor placement.
            editText.setOnTouchListener(new View.OnTouchListener() {
                // Solution for scrollable view inside a scrollable Parent
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    v.getParent().requestDisallowInterceptTouchEvent(true);
                    switch (event.getAction() & MotionEvent.ACTION_MASK){
                        case MotionEvent.ACTION_UP:
                            v.getParent().requestDisallowInterceptTouchEvent(false);
                            break;
                    }
                    return false;
                }
            });

            textInputLayout.setTag(field.getString("name"));
            textInputLayout.addView(editText);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {

                }

                @Override
                public void afterTextChanged(Editable s) {
                    try {
                        // The counter is found by its "<name>CountTextView" tag inside
                        // formContainer. It exists only when maxLength is above zero, so getInt is
                        // reached only when the limit is present. With a limit of 200 and 12
                        // characters typed, the counter reads "12 / 200".
                        TextView countTextView = (TextView) formContainer.findViewWithTag(field.getString("name") + "CountTextView");
                        if (countTextView != null) {
                            countTextView.setText(s.length() + " / " + field.getInt("maxLength"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

            });
            formContainer.addView(textInputLayout);
            // The counter starts as "0/" followed by the limit.
            if(maxLength>0) {
                TextView countTextView=createCountView(field.getString("name"), "0/" +field.getInt("maxLength"));
                formContainer.addView(countTextView);
            }
            // Prefilling happens after the watcher and counter are in place, so a saved value also
            // updates the counter.
            if (formContents != null && formContents.has(field.getString("name"))) {
                editText.setText(formContents.getString(field.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
/**
 * Builds a counter text aligned right and bottom, with a 50-pixel right margin. Its tag is the
 * field name plus "CountTextView", which is the key the text watcher uses to find it.
 */
private TextView createCountView(String fieldName, String content)
{
    RelativeLayout.LayoutParams countParams=new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    countParams.setMargins(0, 0, 50, 0);
    TextView counterView=new TextView(getActivity());
    counterView.setLayoutParams(countParams);
    counterView.setTag(fieldName + "CountTextView");
    counterView.setText(content);
    counterView.setGravity(Gravity.RIGHT|Gravity.BOTTOM);
    counterView.setTypeface(typeface);
    return counterView;
}
    /**
     * Adds a date text box whose taps open a date picker instead of the keyboard. The picked date
     * is written back as yyyy-MM-dd text, and that text is what submitForm later sends.
     */
    private void addDateField(final JSONObject field) {

        try {

            // The calendar uses the app's configured time zone. It is shared by the dialog's
            // starting date and the listener, so each pick updates it.
            final Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
            TextInputLayout textInputLayout = new TextInputLayout(getActivity());
            LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            textViewParams.weight=1;
            textInputLayout.setLayoutParams(textViewParams);
            textInputLayout.setTag(field.getString("name"));
            textInputLayout.setPadding(7,7,7,7);
            final EditText editText = new EditText(getActivity());
            LinearLayout.LayoutParams inputParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            editText.setLayoutParams(inputParams);
            editText.setTag(field.getString("name"));

            int i18nID = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String i18nText;
            if (i18nID > 0)
                i18nText = getResources().getString(i18nID);
            else
                i18nText = field.getString("i18nMessageCode");
            editText.setHint(i18nText);
            final DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {

                @Override
                public void onDateSet(DatePickerDialog view, int year, int monthOfYear,
                              int dayOfMonth) {
                    // The picker's month is zero-based like Calendar.MONTH, so it is stored
                    // unchanged. Formatting uses the same zone as the calendar, so the written day
                    // matches the picked day.
                    calendar.set(Calendar.YEAR, year);
                    calendar.set(Calendar.MONTH, monthOfYear);
                    calendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(AppConstants.CANADA_LANG));
                    sdf.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
                    editText.setText(sdf.format(calendar.getTime()));
                }

            };
            // The dialog is created once per field and opens at the calendar's date from when the
            // form was built.
            final DatePickerDialog dialog = DatePickerDialog.newInstance(dateSetListener, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                    calendar.get(Calendar.DAY_OF_MONTH));
            editText.setClickable(true);
            editText.setOnTouchListener( new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    // Only ACTION_UP opens the dialog, so one tap shows it once. Returning true
                    // for every event consumes the touch, so the text box never takes focus or
                    // shows the keyboard.
                    if (MotionEvent.ACTION_UP == motionEvent.getAction()) {
                        int dateID=0;
                        // Picks are limited to the years from 1890 to the current year, and to
                        // dates no later than today.
                        dialog.setYearRange(1890, Calendar.getInstance().get(Calendar.YEAR));
                        Calendar today = Calendar.getInstance();
                        today.setTime(new Date());
                        dialog.setMaxDate(today);
                        dialog.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                        try {
                            dateID = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        // When the resource lookup fails, dateID stays 0 and the dialog keeps its
                        // default title.
                        if (dateID > 0)
                            dialog.setTitle(getResources().getString(dateID));
                        dialog.setOkText(getResources().getString(R.string.ok));
                        dialog.setCancelText(getResources().getString(R.string.cancel));
                        dialog.show(getActivity().getFragmentManager(), "Date Picker Tag");

                    }
                    return true;
                }
            } );
            textInputLayout.addView(editText);
            formContainer.addView(textInputLayout);
            // A saved date is shown exactly as stored.
            if (formContents != null && formContents.has(field.getString("name"))) {
                editText.setText(formContents.getString(field.getString("name")));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds a bold label to the read-only container, taken from formFields for the identifier, then
     * an indented value text below it. The identifier must be a key in formFields.
     */
    private void addReadOnlyField(String identifier, String content) {
        TextView label = new TextView(getActivity());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = 30;
        labelParams.leftMargin=15;
        label.setText(formFields.get(identifier).getLabel());
        label.setTypeface(typeface, Typeface.BOLD);
        label.setLayoutParams(labelParams);
        nonEditableContainer.addView(label);

        LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        contentParams.leftMargin = 30;
        TextView contentTextView = new TextView(getActivity());
        contentTextView.setLayoutParams(contentParams);
        contentTextView.setTag(identifier);
        contentTextView.setText(content);
        contentTextView.setTypeface(typeface);
        nonEditableContainer.addView(contentTextView);

    }

    /**
     * Adds a label and a Spinner tagged with the field name. optionStrings holds the display text
     * and options holds the matching Option objects at the same index, so spinner position l
     * always refers to options.get(l). submitForm and renderContents rely on that pairing.
     */
    private FormField addComboBox(final JSONObject field, FormField formField) {
        try {
            TextView labelTextView = new TextView(getActivity());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = 10;
            labelParams.leftMargin = 7;
            labelTextView.setTypeface(typeface);
            int i18nID = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String i18nText;
            if (i18nID > 0)
                i18nText = getResources().getString(i18nID);
            else
                i18nText = field.getString("i18nMessageCode");
            labelTextView.setText(i18nText);
            labelTextView.setLayoutParams(labelParams);
            formContainer.addView(labelTextView);
            Spinner spinner = new Spinner(getActivity());
            labelParams.bottomMargin = 10;
            spinner.setLayoutParams(labelParams);
            spinner.setTag(field.getString("name"));
            formContainer.addView(spinner);
            List<String> optionStrings=new ArrayList<>();
            JSONArray fieldOptions = field.getJSONArray("options");
            ArrayList<com.zalvaza.niva.model.Option> options = new ArrayList<>();
            for (int k = 0; k < fieldOptions.length(); k++) {
                JSONObject fieldOption = (JSONObject) fieldOptions.get(k);
                int optionI18NId = getResources().getIdentifier(fieldOption.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
                String optionI18NText;
                if (optionI18NId > 0)
                    optionI18NText = getResources().getString(optionI18NId);
                else
                    optionI18NText = fieldOption.getString("i18nMessageCode");
                optionStrings.add(optionI18NText);
                com.zalvaza.niva.model.Option opt = new com.zalvaza.niva.model.Option();
                opt.setLabel(optionI18NText);
                // optString gives "" for an option without a name. submitForm never stores such an
                // option, so it works as a no-value choice.
                opt.setName(fieldOption.optString("name"));
                opt.setMessageCode(fieldOption.getString("i18nMessageCode"));
                options.add(opt);
            }
            formField.setOptions(options);
            ArrayAdapter adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, optionStrings);


            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            spinner.setAdapter(adapter);
            // The saved value is compared with the option name, as in renderContents.
            if (formContents != null) {
                // Each matching option resets the selection, so if several options share the
                // stored name, the last one wins.
                for (int l = 0; l < optionStrings.size(); l++) {
                    if (formContents.has(field.getString("name")))
                        if (formContents.getString(field.getString("name")).equals(options.get(l).getName()))
                            spinner.setSelection(l, true);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }


        return formField;
    }

    /**
     * Adds a labelled checkbox tagged with the field name. Any saved entry for the field checks
     * it, whatever the value, since submitForm only ever stores checked boxes.
     */
    private void addCheckBox(JSONObject field) {
        try {
            CheckBox checkBox = new CheckBox(getActivity());
            LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            labelParams.topMargin = 10;
            checkBox.setTypeface(typeface);
            int i18NID = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
            String i18nText;
            if (i18NID > 0)
                i18nText = getResources().getString(i18NID);
            else
                i18nText = field.getString("i18nMessageCode");
            checkBox.setText(i18nText);
            checkBox.setLayoutParams(labelParams);
            checkBox.setTag(field.getString("name"));
            formContainer.addView(checkBox);
            if (formContents != null && formContents.has(field.getString("name"))) {
                checkBox.setChecked(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a checked, non-clickable checkbox with the field's label. Only fields present in
     * formContents reach here, so presence alone means checked.
     */
    private void addReadOnlyCheckBox(String identifier, String content) {
        CheckBox checkBox = new CheckBox(getActivity());
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = 10;
        FormField field = formFields.get(identifier);
        checkBox.setTypeface(typeface);
        checkBox.setText(field.getLabel());
        checkBox.setLayoutParams(labelParams);
        checkBox.setTag(identifier);
        checkBox.setChecked(true);
        checkBox.setClickable(false);
        nonEditableContainer.addView(checkBox);
    }

    /**
     * Collects one value for each non-empty widget, keyed by the widget's tag, then either sends
     * the values or shows an error when every field is empty.
     */
    private void submitForm() {
        Map map = new HashMap();
        int childCount = formContainer.getChildCount();
        boolean hasValue = false;


        for (int i = 0; i < childCount; i++) {
            String dataField = "";
            View v = formContainer.getChildAt(i);//either checkbox,editText, spinner etc

            if (v instanceof TextInputLayout) {
                // The EditText is read as the first child of the TextInputLayout's first child,
                // because TextInputLayout places an added EditText inside its own inner frame.
                // renderContents and clearForm use the same path.
                EditText editText = (EditText) ((ViewGroup) (((TextInputLayout) v).getChildAt(0))).getChildAt(0);
                dataField = editText.getText().toString().trim();
                // matches("") is true only for an empty string, so after trimming, a field
                // containing only spaces counts as empty and is left out.
                if (!dataField.matches("")) {
                    try {
                        map.put(((ViewGroup) ((TextInputLayout) v).getChildAt(0)).getChildAt(0).getTag().toString(), dataField);
                        hasValue = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasValue = true;
                    }
                }
            } else if (v instanceof CheckBox) {
                CheckBox checkBox = (CheckBox) v;
                if (checkBox.isChecked()) {
                    try {
                        // A checked box is sent as "true"; an unchecked box is left out rather
                        // than sent as false.
                        map.put(v.getTag().toString(), "true");
                        hasValue = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                        hasValue = true;
                    }
                }
            } else if (v instanceof Spinner) {
                dataField = (String) ((Spinner) v).getSelectedItem();
                // A selected entry equal to the default_select string, ignoring case, is treated
                // as no choice.
                if (dataField != null && !dataField.equalsIgnoreCase(this.getString(R.string.default_select)))
                    try {
                        String identifier = v.getTag().toString();
                        ArrayList<com.zalvaza.niva.model.Option> selectOptions = formFields.get(identifier).getOptions();
                        String selectedValue = ((Spinner) v).getSelectedItem().toString();
                        // Maps the shown label back to the option's stored name by rebuilding each
                        // option's label from its message code, falling back to the label saved at
                        // build time. For example, an option named "yes" and shown as "Yes" puts
                        // "yes" into the map under the spinner's tag. Only the first matching
                        // label counts.
                        for (int l = 0; l < selectOptions.size(); l++) {
                            int labelID = getResources().getIdentifier(selectOptions.get(l).getMessageCode(), "string", "com.zalvaza.prima");
                            String labelText;
                            if (labelID > 0)
                                labelText = getResources().getString(labelID);
                            else
                                labelText = selectOptions.get(l).getLabel();
                            if (selectedValue.equals(labelText)) {

                                if ((selectOptions.get(l).getName() != null) && !selectOptions.get(l).getName().equalsIgnoreCase("")) {
                                    hasValue = true;
                                    map.put(identifier, selectOptions.get(l).getName());
                                    hasValue = true;
                                }
                                break;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
            }


        }

        // At least one field must have been stored, or reached the exception path, for the form to
        // be sent.
        if (hasValue) {
            errorText.setText("");
            errorText.setVisibility(View.GONE);
            errorText.setTypeface(typeface);
            setContainerMargin(false, editableView);
            // The view switches to read-only when the server's reply is in (sendForm), so a form
            // not sent stays open with what was entered.
            try{
            // These metadata keys share the map with the field values, so a field with one of
            // these names would be overwritten.
            map.put("medicalFormName", formName);
            map.put("medicalFormUIName", "Patient_ConsultInformation_Form");
                // The token and consult ID are added only when set, so the request can go out
                // without them.
                if(AppConstants.accessToken!=null)
            map.put("accessToken", AppConstants.accessToken);
                if(AppConstants.currentConsultEID!=null)
            map.put("consultEID", AppConstants.currentConsultEID);
            }catch(Exception e){e.printStackTrace();}
            sendForm(map);
        } else {
            // Stays in edit mode and shows the error; the larger top margin from
            // setContainerMargin makes room for the error text above the form.
            setEditableVisibility(true);
            errorText.setVisibility(View.VISIBLE);
            errorText.setText(this.getString(R.string.enter_alteast_one_field_text));
            setContainerMargin(true, editableView);

        }


    }

    /**
     * Uses a top margin of 100 pixels while the error text is shown and 60 otherwise. It replaces
     * the view's whole layout params with FrameLayout params that match the parent's width.
     */
    private void setContainerMargin(boolean asError, View view) {
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (asError)
            params.setMargins(0, 100, 0, 0);
        else
            params.setMargins(0, 60, 0, 0);
        view.setLayoutParams(params);
        view.invalidate();
    }

    /**
     * Posts the values as a JSON object; with no network, nothing is sent and the form stays as it
     * is. The server reply replaces formContents, so the read-only view shows what the server
     * returned rather than what was typed. The form then switches to read-only, in both the cache
     * and the visible view.
     */
    private void sendForm(Map map) {
        // accidentDate is also sent under accidentDate_DATE, with the same text value.
        if(map.containsKey("accidentDate"))
        map.put("accidentDate_DATE", map.get("accidentDate"));
        JSONObject params = new JSONObject(map);

        if (ApiClient.isNetworkAvailable(getActivity())) {
            ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject resultObject = new JSONObject(result);
                        formContents = resultObject;
                        renderContents();
                        setEditMode(false);
                        setEditableVisibility(false);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }
            }, getActivity());
            apiClient.requestJson(Request.Method.POST, "restConsultation/submitMedicalForm", params, true, getResources().getString(R.string.request_to_server_to_submit_medical_form));
        }
    }

    /**
     * Rebuilds the read-only view from formContents and refills the editable widgets to match.
     * clearForm runs first, so widgets with no saved value end up empty instead of keeping earlier
     * input. When formContainer holds widgets, it walks them in order so the read-only entries
     * follow the form layout; otherwise it iterates the formContents keys, using types from
     * formFields.
     */
    private void renderContents() {

        errorText.setVisibility(View.GONE);
        try {
            if (nonEditableContainer.getChildCount() > 0)
                nonEditableContainer.removeAllViews();
            if (formContents != null) {
                clearForm();
                int childCount = formContainer.getChildCount();
                if(childCount>0) {
                    // sectionText holds the last header seen. It is written to the read-only view
                    // only when a later widget has a saved value, so a section with nothing
                    // entered gets no title. For example, header A, an empty field, header B, then
                    // a filled field produces only B, because B replaces A before any value
                    // appears.
                    String sectionText="";
                    for (int i = 0; i < childCount; i++) {
                        View v = formContainer.getChildAt(i);
                        // Value widgets are tagged with field names, headers with "sectionHeader"
                        // and counters with the counter tag, so only value widgets can match a
                        // formContents key.
                        String identifier = (String) v.getTag();
                        if (formContents.has(identifier)) {
                            if(!sectionText.equalsIgnoreCase("")){
                                addSectionTitle(sectionText);
                                sectionText="";
                            }
                            if (v instanceof TextInputLayout) {
                                EditText editText = (EditText) ((ViewGroup) (((TextInputLayout) v).getChildAt(0))).getChildAt(0);
                                editText.setText(formContents.getString(identifier));
                                addReadOnlyField(identifier, formContents.getString(identifier));
                            } else
                            if (v instanceof CheckBox) {
                                addReadOnlyCheckBox(identifier, formContents.getString(identifier));
                                ((CheckBox) v).setChecked(true);
                            } else
                            if (v instanceof Spinner) {
                                Spinner spinner = (Spinner) v;
                                String value = formContents.getString(identifier);
                                ArrayList<com.zalvaza.niva.model.Option> selectOptions = formFields.get(identifier).getOptions();
                                String val = null;
                                if (selectOptions != null)
                                    for (int m = 0; m < selectOptions.size(); m++) {
                                        if (selectOptions.get(m).getName().equalsIgnoreCase(value)) {
                                            // The spinner selection is matched on the option name,
                                            // ignoring case. The read-only text then comes from
                                            // the option's string resource or, failing that, its
                                            // message code; when no option matches, val stays
                                            // null.
                                            spinner.setSelection(m);
                                            int i18nId = getResources().getIdentifier(selectOptions.get(m).getMessageCode(), "string", "com.zalvaza.niva");
                                            String i18nText;
                                            if (i18nId > 0)
                                                i18nText = getResources().getString(i18nId);
                                            else
                                                i18nText = selectOptions.get(m).getMessageCode();
                                            val = i18nText;
                                            break;
                                        }
                                    }
                                addReadOnlyField(identifier, val);
                            }
                        }
                        else if(v instanceof TextView){
                            TextView textView=(TextView)v;
                            if(textView.getTag()!=null)
                            if(textView.getTag().toString().equalsIgnoreCase("sectionHeader")) {
                                sectionText=textView.getText().toString();
                            }
                        }


                    }
                }
                else{
                    // With no widgets built, every key in formContents must exist in formFields.
                    // Keys whose type is not listed add nothing.
                    Iterator<String> keys = formContents.keys();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        String fieldType = formFields.get(key).getType();
                        switch (fieldType) {

                            case "TEXTAREA":
                            case "RADIOBUTTON":
                                addReadOnlyField(key, formContents.getString(key));
                                break;
                            case "COMBOBOX":
                                addReadOnlyField(key, formContents.getString(key));
                                break;
                            case "CHECKBOX":
                                addReadOnlyCheckBox(key, formContents.getString(key));
                                break;
                            default:
                                break;
                        }

                    }
                }
            }
            // A form that the definition marks non-editable always ends up read-only with the edit
            // button hidden. The cached edit mode is updated only when there are contents.
            if (!editable) {
                editMode = false;
                editButton.setVisibility(View.GONE);
                if (formContents == null)
                addNotEnteredText();
                else
                    setEditMode(false);
                setEditableVisibility(false);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }
    /**
     * Builds the same bold 16sp header as addSectionHeader, but adds it to the read-only
     * container, without a divider and without setting a text colour.
     */
    private void addSectionTitle(String title) {
        TextView sectionHeader = new TextView(getActivity());
        sectionHeader.setTag("sectionHeader");
        sectionHeader.setText(title);
        sectionHeader.setTypeface(null, Typeface.BOLD);
        sectionHeader.setTextSize(16);

        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textViewParams.topMargin = 20;
        textViewParams.bottomMargin = 20;
        sectionHeader.setLayoutParams(textViewParams);

        nonEditableContainer.addView(sectionHeader);

    }
    /**
     * Must run after typeface is set, because the buttons take it here.
     */
    private void bindViews(View view) {

        editableView = (LinearLayout) view.findViewById(R.id.editable_view);
        nonEditableView = (LinearLayout) view.findViewById(R.id.non_editable_view);
        titleText = (TextView) view.findViewById(R.id.tv_medical_form_title_text);
        errorText = (TextView) view.findViewById(R.id.tv_medical_form_error_text);
        errorText.setVisibility(View.GONE);
        formContainer = (LinearLayout) view.findViewById(R.id.medical_form_container);

        nonEditableContainer = (LinearLayout) view.findViewById(R.id.medical_form_container_non_editable);
        nonEditableContainer.setOrientation(LinearLayout.VERTICAL);
        backButton = (Button) view.findViewById(R.id.medical_form_back);
        Button submitButton = (Button) view.findViewById(R.id.medical_form_save);
        submitButton.setTypeface(typeface);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                submitForm();
            }
        });
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Back returns to the read-only view and re-renders, so the editable widgets drop
                // unsaved edits.
                setEditMode(false);
                setEditableVisibility(false);
                renderContents();
            }
        });
        backButton.setTypeface(typeface);
        editButton = (Button) view.findViewById(R.id.medical_form_edit);
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Edit re-renders first, so the widgets hold the saved values before they are
                // shown.
                renderContents();
                setEditMode(true);
                setEditableVisibility(true);
            }
        });
        editButton.setTypeface(typeface);
        Button clearButton = (Button) view.findViewById(R.id.medical_form_clear);
        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear empties the widgets only; formContents and the cache keep the saved
                // values.
                clearForm();
            }
        });
        clearButton.setTypeface(typeface);



    }
    /**
     * Updates both the cached Form and the local editMode, but only when the cache has an entry
     * for this form. Otherwise editMode keeps its value, and callers switch the visible view
     * separately through setEditableVisibility.
     */
    private void setEditMode(boolean val){
    if(Milestone.formDetails.containsKey(formName)){
    Milestone.formDetails.get(formName).setEditMode(val);
    editMode=val;
    }
    }
    /**
     * Resets each direct child of formContainer: text boxes are emptied, checkboxes unchecked and
     * spinners set back to position 0. It then clears and hides the error text.
     */
    private void clearForm() {
        int childCount = formContainer.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View v = formContainer.getChildAt(i);
            if (v instanceof TextInputLayout) {
                EditText editText = (EditText) ((ViewGroup) (((TextInputLayout) v).getChildAt(0))).getChildAt(0);
                editText.setText("");
            } else if (v instanceof CheckBox) {
                ((CheckBox) v).setChecked(false);
            } else if (v instanceof Spinner) {
                ((Spinner) v).setSelection(0);
            }

        }
        errorText.setText("");
        errorText.setVisibility(View.GONE);
    }
}
