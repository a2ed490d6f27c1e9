/*
 * Lets the user view and change a saved state setting. The view is built, the spinner is filled
 * from two parallel string arrays, and the current state is fetched from the server and
 * preselected. The spinner listener keeps the chosen key in selectedState, which the update button
 * later sends in a POST. A 200 reply shows a success dialog whose OK button stores the key in
 * PreferenceStore and pops this fragment off the back stack, while a 400 reply shows a failure
 * dialog. initViews has to run before fetchProfile, because the fetch callback reads stateKeys and
 * stateSpinner.
 */
package com.zalvaza.niva.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.MaterialSpinnerAdapter;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;
import com.zalvaza.niva.util.PreferenceStore;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class ProfileFragment extends Fragment {

    private Button updateButton;
    private MaterialSpinner stateSpinner;

    /**
     * Codes used with the server, index-aligned with stateValues: the label at index n of the
     * spinner's adapter belongs to the key at index n here.
     */
    private ArrayList<String> stateKeys;
    private ArrayList<String> stateValues;

    /**
     * Key that is sent to the server and saved locally; it stays null until the spinner reports a
     * selection. selectedStateName holds the shown label for the same pick.
     */
    private String selectedState;
    private String selectedStateName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_profile, container, false);
        // Views and arrays are set up before the fetch starts, since its callback reads them.
        initViews(view);
        fetchProfile();

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // INVALID_POSITION is -1, so any position from 0 up is accepted and mapped to a
                // key by the same index.
                if (position > AdapterView.INVALID_POSITION) {
                    selectedState = stateKeys.get(position);
                    selectedStateName = parent.getItemAtPosition(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        updateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {


                boolean validInput = true;

                // Validation fails when the spinner still shows the placeholder text; the
                // validator is given the error string to show in that case.
                if (new InputValidator().isPlaceholderSelected(stateSpinner,
                        getResources().getString(R.string.state_default_value),
                        getResources().getString(R.string.error_state_not_selected)))
                    validInput = false;

                if (validInput) {
                    // With no network the click does nothing further here.
                    if (ApiClient.isNetworkAvailable(getActivity())) {

                        JSONObject request = new JSONObject();
                        try {

                            request.put("state", selectedState);

                            ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                                @Override
                                public void onResponse(String response) {
                                    try {

                                        JSONObject json = new JSONObject(response);

                                        int status = json.getInt("status");

                                        String localisedMessage;

                                        // The server message is tried as the name of a string
                                        // resource. getIdentifier returns 0 when the app package
                                        // has no such resource, and then the raw message is used
                                        // instead of localised text.
                                        int stringResourceId = getContext()
                                                .getResources()
                                                .getIdentifier(json.optString("message"), "string", "com.zalvaza.niva");

                                        if (stringResourceId > 0)
                                            localisedMessage = getResources().getString(stringResourceId);
                                        else
                                            localisedMessage = json.optString("message");

                                        // Only 200 and 400 are handled; any other status shows
                                        // nothing.
                                        if (status == 200) {

                                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(getResources().getString(R.string.submitted_success_header))
                                                    .setMessage(localisedMessage)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {
                                                            // The key is stored locally only after the user
                                                            // confirms the success dialog, and then the fragment
                                                            // is popped so the previous screen returns.
                                                            new PreferenceStore(getContext()).putString("state", selectedState);
                                                            getActivity().getSupportFragmentManager().popBackStackImmediate();
                                                        }
                                                    }).create();
                                            AppUtils.styleDialogButtons(alertDialog, getActivity());
                                            alertDialog.show();

                                        } else if (status == 400) {

                                            AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                                    .setTitle(getResources().getString(R.string.failed))
                                                    .setMessage(localisedMessage)
                                                    .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

                                                        @Override
                                                        public void onClick(DialogInterface dialog, int which) {

                                                        }
                                                    }).create();
                                            AppUtils.styleDialogButtons(alertDialog, getActivity());
                                            alertDialog.show();
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }, getActivity());

                            // The body holds only the state key; the remaining arguments match the
                            // ones in the fetch request.
                            apiClient.requestJson(Request.Method.POST,
                                    "restEntityProvisioning/updateUserProfileInformation", request,
                                    true,
                                    getResources().getString(R.string.request_to_server_to_verify_otp));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        });

        return view;
    }

    private void initViews(View view) {
        stateSpinner = (MaterialSpinner) view.findViewById(R.id.state_spinner);
        updateButton = (Button) view.findViewById(R.id.update_information_btn);

        // Both arrays are copied into ArrayLists. Keys and values must keep the same length and
        // order, because a selection is turned into a key by position.
        stateKeys = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.states_spinner_keys)));
        stateValues = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.states_spinner_values)));

        MaterialSpinnerAdapter stateAdapter = new MaterialSpinnerAdapter(getActivity(), android.R.layout.simple_spinner_item,
                stateValues);
        stateSpinner.setAdapter(stateAdapter);
    }

    private void fetchProfile() {

        // Without a network the spinner simply keeps its placeholder.
        if (ApiClient.isNetworkAvailable(getActivity())) {

            JSONObject request = new JSONObject();

            try {
                // The request body is an empty JSON object. The reply's "state" value drives the
                // preselection; a reply without it throws inside getString, and the catch swallows
                // that, so the spinner is left unchanged.
                ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {

                            JSONObject json = new JSONObject(response);

                            selectState(json.getString("state"));

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, getActivity());

                apiClient.requestJson(Request.Method.POST,
                        "restEntityProvisioning/fetchUserProfileInformation", request,
                        true,
                        getResources().getString(R.string.request_to_server_to_verify_otp));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // The title is set for either host activity; any other host keeps its current title.
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity)
                    .setActionBarTitle(activity.getResources().getString(R.string.title_profile));
        }
        if (activity instanceof ConsultActivity) {
            ((ConsultActivity) activity)
                    .setActionBarTitle(activity.getResources().getString(R.string.title_profile));
        }
    }

    /**
     * Preselects the spinner from a server state code, matching keys without regard to case.
     * Example: the code "xy" matches the key "XY" at index 3 and calls setSelection(4, true).
     * Empty codes and the placeholder text itself are ignored.
     */
    private void selectState(String stateCode) {
        if (!TextUtils.isEmpty(stateCode) && !getResources().getString(R.string.state_default_value).equalsIgnoreCase(stateCode)) {
            String[] values = getResources().getStringArray(R.array.states_spinner_values);
            // The loop does not stop at the first match, so if several keys match, the last one
            // wins.
            for (int i = 0; i < values.length; i++) {
                if (stateCode.equalsIgnoreCase(stateKeys.get(i))) {
                    stateSpinner.setSelection(i + 1, true);
                }
            }
        }
    }
}
