/*
 * Shows a static help layout and sets the host activity's action bar title to the help title when
 * the host is a DashboardActivity or a ConsultActivity.
 */
package com.zalvaza.niva.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;

public class HelpFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState) {
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.help_fragment_layout, parent, false);
    }

    @Override
    public void onResume() {
        // The title is set on each resume, so it is restored when the user returns to this screen.
        super.onResume();
        Activity activity = getActivity();
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setActionBarTitle(activity.getResources()
                .getString(R.string.title_help));
        }
        if (activity instanceof ConsultActivity){
            ((ConsultActivity) activity).setActionBarTitle(activity.getResources()
                    .getString(R.string.title_help));
        }
    }
}
