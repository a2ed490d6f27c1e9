/*
 * Lets the user pick a gender and a speciality from two spinners and hands the choice back to the
 * fragment that opened it. The opener calls setFilterValues before showing it; onResume then
 * selects the matching spinner entries, and each selection listener keeps the gender and
 * speciality fields in step with the spinners. Apply and cancel both deliver an Intent straight to
 * the target fragment's onActivityResult under its request code and then pop the back stack, so
 * the target holds its new filter values before its own view is made again.
 */
package com.zalvaza.niva.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.MaterialSpinnerAdapter;
import com.zalvaza.niva.util.InputValidator;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;

public class FilterSearchDoctorFragment extends Fragment {

    private MaterialSpinner genderSpinner, specialitySpinner;
    /**
     * Keys and values come from paired string arrays: the values are what the spinners show, and
     * the key at the same index is what gets stored and sent back.
     */
    private ArrayList<String> genderKeys, genderValues, specialityKeys, specialityValues;
    /**
     * Selected keys, set by setFilterValues before the view exists and by the spinner listeners
     * after it; null or empty when nothing is chosen.
     */
    private String gender, speciality;
    private TextView errorText;
    private Button applyButton, cancelButton;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_filter_search_doctor, container, false);
        bindViews(rootView);
        // prevent soft-key from showing
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // clear the filters and go back
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancel sends RESULT_CANCELED with only the isFilter extra. The receiver treats a
                // cancel that carries extras as "clear gender and speciality and reload", so the
                // extra must stay even though its value is not read there.
                Intent data = new Intent();
                data.putExtra("isFilter", true);
                getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_CANCELED, data);
                // The back stack is popped only after the result is delivered, so the returning
                // fragment's onCreateView sees the updated fields.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }
        });
        // apply gender and speciality filters
        applyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndApply(rootView);
            }
        });
        // update selected gender value
        genderSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // INVALID_POSITION is -1: that case clears the stored key to an empty string. Any
                // other position reads the key at the same index, e.g. position 2 stores
                // genderKeys.get(2).
                if (position > AdapterView.INVALID_POSITION) {
                    gender = genderKeys.get(position);
                } else if (position == AdapterView.INVALID_POSITION) {
                    gender = "";
                }
                // The keyboard is hidden on both a selection and no selection, using the spinner's
                // own window token.
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(genderSpinner.getWindowToken(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(genderSpinner.getWindowToken(), 0);
            }
        });
        // update selected speciality value
        specialitySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // Same rule as the gender listener, reading the speciality keys instead.
                if (position > AdapterView.INVALID_POSITION) {
                    speciality = specialityKeys.get(position);
                } else if (position == AdapterView.INVALID_POSITION) {
                    speciality = "";
                }
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(specialitySpinner.getWindowToken(), 0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(specialitySpinner.getWindowToken(), 0);
            }
        });
        return rootView;
    }

    /**
     * Handles apply filter button click and validates selected values
     */
    private void validateAndApply(View rootView){
        boolean isValid = false;
        InputValidator validator = new InputValidator();
        if (validator.spinnerHasValue(genderSpinner, getString(R.string.select_gender_hint)) && validator.spinnerHasValue(specialitySpinner, getString(R.string.select_speciality_hint))) {
            // While this branch is taken the error text stays visible and nothing is sent; each
            // press of apply runs the check again.
            errorText.setVisibility(View.VISIBLE);
            isValid = false;
        } else {
            errorText.setVisibility(View.GONE);
            isValid = true;
        }
        if (isValid) {
            // RESULT_OK carries both keys and isFilter true. The receiver reads isFilter into its
            // filterApplied flag so its next response replaces the list rather than appending.
            // Either key may still be null or empty if its spinner was never set.
            Intent data = new Intent();
            data.putExtra("gender", gender);
            data.putExtra("speciality", speciality);
            data.putExtra("isFilter", true);
            getTargetFragment().onActivityResult(getTargetRequestCode(), Activity.RESULT_OK, data);
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    private void bindViews(View rootView){
        genderSpinner = (MaterialSpinner) rootView.findViewById(R.id.gender_spinner);
        specialitySpinner = (MaterialSpinner) rootView.findViewById(R.id.speciality_spinner);
        // The resource arrays are copied into ArrayLists. The keys list must be at least as long
        // as the values list, since the listeners and the select methods index keys by positions
        // in the values.
        genderKeys = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gender_spinner_keys)));
        genderValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.gender_spinner_values)));
        MaterialSpinnerAdapter genderSpinnerArrayAdapter = new MaterialSpinnerAdapter
                (getActivity(), android.R.layout.simple_spinner_item, genderValues);
        genderSpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        genderSpinner.setAdapter(genderSpinnerArrayAdapter);
        specialityKeys = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.speciality_spinner_keys)));
        specialityValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.speciality_spinner_values)));
        MaterialSpinnerAdapter specialitySpinnerArrayAdapter = new MaterialSpinnerAdapter
                (getActivity(), android.R.layout.simple_spinner_item, specialityValues);
        specialitySpinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        specialitySpinner.setAdapter(specialitySpinnerArrayAdapter);
        errorText = (TextView) rootView.findViewById(R.id.error_msg);
        cancelButton = (Button) rootView.findViewById(R.id.cancel_btn);
        applyButton = (Button) rootView.findViewById(R.id.apply_btn);
    }

    /**
     * Must be called before the fragment is shown, as onResume reads these fields to preselect the
     * spinners.
     */
    public void setFilterValues(String gen, String spec) {
        gender = gen;
        speciality = spec;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // Null or empty values leave the spinners on their default entry.
        if (gender != null && !gender.equalsIgnoreCase("")) {
            selectGender(gender);
        }
        if (speciality != null && !speciality.equalsIgnoreCase("")) {
            selectSpeciality(speciality);
        }
    }

    private void selectGender(String value) {
        // A value equal to the hint text, ignoring case, is treated as no choice.
        if (!TextUtils.isEmpty(value) && !getContext().getString(R.string.select_gender_hint).equalsIgnoreCase(value)) {
            String[] values = getResources().getStringArray(R.array.gender_spinner_values);
            // Matching ignores case and the loop does not stop at a hit. A match at key index i
            // selects spinner position i + 1, with animation, e.g. a value equal to key 0 selects
            // position 1.
            for (int i = 0; i < values.length; i++) {
                if (value.equalsIgnoreCase(genderKeys.get(i))) {
                    genderSpinner.setSelection(i + 1, true);
                }
            }
        }
    }

    private void selectSpeciality(String value) {
        // Same lookup as selectGender over the speciality keys and values.
        if (!TextUtils.isEmpty(value) && !getContext().getString(R.string.select_speciality_hint).equalsIgnoreCase(value)) {
            String[] values = getResources().getStringArray(R.array.speciality_spinner_values);
            for (int i = 0; i < values.length; i++) {
                if (value.equalsIgnoreCase(specialityKeys.get(i))) {
                    specialitySpinner.setSelection(i + 1, true);
                }
            }
        }
    }
}
