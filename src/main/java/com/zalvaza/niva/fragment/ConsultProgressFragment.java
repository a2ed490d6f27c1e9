package com.zalvaza.niva.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.adapter.ProgressAdapter;

/**
 * Lists the consult milestones held by the hosting ConsultActivity and refreshes when a
 * "com.zalvaza.milestoneReached" broadcast arrives. The host must be a ConsultActivity, or the casts
 * below fail.
 */
public class ConsultProgressFragment extends Fragment {

    private RecyclerView recyclerView;
    private ProgressAdapter adapter;
    private BroadcastReceiver milestoneReceiver;
    private TextView fetchingText;
    private FrameLayout noConsultContainer;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.consult_progress_fragment_layout, container, false);
        recyclerView = (RecyclerView) viewLayout.findViewById(R.id.consult_progress_list);
        noConsultContainer = (FrameLayout) viewLayout.findViewById(R.id.flNoConsultContainer);
        recyclerView.setHasFixedSize(true);
        fetchingText = (TextView) viewLayout.findViewById(R.id.consult_progress_fetching_data);
        // The "fetching" text stays visible only while the activity's milestone list is empty.
        if (((ConsultActivity) getActivity()).milestones.size() > 0) {
            fetchingText.setVisibility(View.GONE);
        }
        updateEmptyState(((ConsultActivity) getActivity()).milestones.size());
        adapter = new ProgressAdapter(getActivity(), ((ConsultActivity) getActivity()).milestones);
        recyclerView.setAdapter(adapter);
        // The cache holds the list size plus two views. For example, 5 milestones keep 7 item
        // views cached. The size is set only here, at view creation.
        recyclerView.setItemViewCacheSize(((ConsultActivity) getActivity()).milestones.size() + 2);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        registerMilestoneReceiver();
        return viewLayout;
    }

    /**
     * Handles milestone empty view visibility
     */
    private void updateEmptyState(int size) {
        // The empty container shows only for a size of zero or less.
        if (size > 0) {
            noConsultContainer.setVisibility(View.GONE);
        } else {
            noConsultContainer.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on resume, so milestones added while the fragment was paused
        // appear.
        if (((ConsultActivity) getActivity()).milestones.size() > 0) {
            fetchingText.setVisibility(View.GONE);
            updateEmptyState(((ConsultActivity) getActivity()).milestones.size());
            adapter = new ProgressAdapter(getActivity(), ((ConsultActivity) getActivity()).milestones);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        } else {
            updateEmptyState(((ConsultActivity) getActivity()).milestones.size());
        }
    }

    public void registerMilestoneReceiver() {
        IntentFilter intentFilter = new IntentFilter("com.zalvaza.milestoneReached");
        milestoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    // update the ui
                    updateEmptyState(((ConsultActivity) getActivity()).milestones.size());
                    if (adapter.getItemCount() == 0) {
                        // An adapter that showed nothing is replaced by a new one over the
                        // activity's list. The fetching text is not hidden itself on this path,
                        // only with the empty container it sits in.
                        adapter = new ProgressAdapter(getActivity(), ((ConsultActivity) getActivity()).milestones);
                        recyclerView.setAdapter(adapter);
                        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
                    } else {
                        fetchingText.setVisibility(View.GONE);
                        adapter.notifyDataSetChanged();
                        recyclerView.invalidate();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        // The receiver is registered on the activity with each view, so onDestroyView must
        // unregister it with the same activity.
        getActivity().registerReceiver(milestoneReceiver, intentFilter);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // unregister the receiver with the view that registered it
        getActivity().unregisterReceiver(milestoneReceiver);
    }
}
