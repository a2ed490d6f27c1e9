/*
 * Lists licenses read from a cached JSON string stored under "LicenseList". onViewCreated parses
 * that array into License objects through parseLicenses and hands them to a LicenseAdapter.
 * onResume sets the licences title when the host is a DashboardActivity or a ConsultActivity.
 */
package com.zalvaza.niva.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.LicenseAdapter;
import com.zalvaza.niva.model.License;
import com.zalvaza.niva.util.AppConstants;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class LicenseListFragment extends ListFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.license_list_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);
        //parsing licenses
        try {
            // If the cached value is not a valid JSON array, the JSONException is caught and no
            // list adapter is set.
            ArrayList<License> licenseList = parseLicenses(new JSONArray(AppConstants.
                    getCachedValue(getActivity(), "LicenseList")));
            setListAdapter(new LicenseAdapter(getActivity(), licenseList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to parse licenses from string information
     *
     * @param licensesInfo json array
     * @return ArrayList<License>
     */
    private ArrayList<License> parseLicenses(JSONArray licensesInfo) {
        ArrayList<License> licenses = new ArrayList<>();
        try {
            // Each entry needs title, type and description strings. The first entry missing one
            // ends the loop, and only the entries before it are returned.
            for (int i = 0; i < licensesInfo.length(); i++) {
                String title = licensesInfo.getJSONObject(i).getString("title");
                String type = licensesInfo.getJSONObject(i).getString("type");
                String description = licensesInfo.getJSONObject(i).getString("description");
                licenses.add(new License(title, type, description));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return licenses;
    }

    /**
     * Called when fragment becomes ready for user interaction
     */
    @Override
    public void onResume() {

        super.onResume();

        Activity activity = getActivity();

        // Both checks run, so a host matching either type gets the licences title.
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setActionBarTitle(activity.getResources()
                    .getString(R.string.title_licences));
        }
        if (activity instanceof ConsultActivity){
            ((ConsultActivity) activity).setActionBarTitle(activity.getResources()
                    .getString(R.string.title_licences));
        }
    }
}
