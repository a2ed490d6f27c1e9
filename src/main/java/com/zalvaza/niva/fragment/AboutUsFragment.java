/*
 * Shows the about layout and, each time the screen resumes, sets the action bar title to the about
 * title when the host is a DashboardActivity or a ConsultActivity; any other host keeps its
 * current title.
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

public class AboutUsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_about_us, container, false);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Done in onResume rather than onCreateView so the title is set again whenever this screen
        // returns to the front.
        Activity activity = getActivity();
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity).setActionBarTitle(activity
                    .getResources().getString(R.string.title_about));
        }
        if (activity instanceof ConsultActivity) {
            ((ConsultActivity) activity).setActionBarTitle(activity
                    .getResources().getString(R.string.title_about));
        }
    }
}
