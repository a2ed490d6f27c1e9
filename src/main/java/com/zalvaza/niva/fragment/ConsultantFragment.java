/*
 * Shows the consultants passed to setConsultants in a list, records the tapped one on the hosting
 * DashboardActivity's appointment details, then moves on to AfflictionsFragment. The list may
 * arrive before or after the view is built, because setConsultants and bindViews each build the
 * adapter once both the list and the ListView exist. The proceed button is made visible once a
 * card is selected.
 */
package com.zalvaza.niva.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.ConsultantAdapter;
import com.zalvaza.niva.listener.CardSelectionListener;
import com.zalvaza.niva.model.Consultant;

import java.util.ArrayList;

public class ConsultantFragment extends Fragment implements CardSelectionListener {

    private ListView consultantList;
    private ConsultantAdapter adapter;
    private Button proceedButton;
    /**
     * Kept across view rebuilds; the position given to onCardSelected indexes into it.
     */
    private ArrayList<Consultant> consultants;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adapter = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_consultant, container, false);
        bindViews(view);
        return view;
    }

    private void bindViews(View view) {
        try {
            ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.select_consultant));
            consultantList = (ListView) view.findViewById(R.id.consultantList);
            // Handles consultants set before the view existed; a null or empty list builds no
            // adapter.
            if (consultants != null && !consultants.isEmpty()) {
                setupList();
            }
            proceedButton = (Button) view.findViewById(R.id.btnProceedStepThree);
            proceedButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAfflictions();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void openAfflictions() {
        try {
            ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.afflictions));
            Fragment nextFragment = new AfflictionsFragment();
            FragmentTransaction fragmentTransaction =
                    getActivity().getSupportFragmentManager().beginTransaction();
            // Back returns here with the chosen consultant still stored on the activity.
            fragmentTransaction.addToBackStack(null);
            // Replace whatever is in the fragment_container view with this
            // fragment,
            // and add the transaction to the back stack
            fragmentTransaction.replace(R.id.fragment_container, nextFragment);

//                Commit the Transaction
            fragmentTransaction.commit();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private void setupList() {
        // This fragment is the adapter's listener, so card taps reach onCardSelected with
        // positions in this same list.
        adapter = new ConsultantAdapter(getActivity(), this, consultants);
        consultantList.setAdapter(adapter);
    }

    public void setConsultants(ArrayList<Consultant> consultants) {
        this.consultants = consultants;
        // before the view exists the list is built in bindViews
        if (consultantList != null)
            setupList();
    }

    @Override
    public void onCardSelected(int position, View v) {
        ((DashboardActivity) getActivity()).appointmentDetails.setConsultant(consultants.get(position));
        adapter.notifyDataSetChanged();
        // The button becomes visible on the first selection and stays visible.
        proceedButton.setVisibility(View.VISIBLE);
    }
}
