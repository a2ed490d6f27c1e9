/*
 * Searches consultants on the server and shows them in a paged list. Each request combines the
 * typed name, the gender and speciality chosen in FilterSearchDoctorFragment and the state stored
 * in preferences, and asks for pages of 10. Search text, scrolling, filter results and view
 * creation reset or advance the shared page, previousTotalItems, readyToLoad and filterApplied
 * fields, and showConsultants reads them to decide whether a response replaces the list or is
 * appended. When no state is stored the first load is skipped and the user is offered the profile
 * screen instead.
 */
package com.zalvaza.niva.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.FindDoctorAdapter;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.PreferenceStore;

import org.json.JSONArray;
import org.json.JSONObject;

public class FindDoctorFragment extends Fragment {

    private ConstraintLayout emptyLayout;
    private SearchView searchView;
    private RecyclerView consultantsList;
    private ImageView filterButton;
    /**
     * Scroll figures for paging, refreshed on each downward scroll.
     */
    int totalItemCount, visibleItemCount, firstVisiblePosition;
    private LinearLayoutManager layoutManager;
    private FindDoctorAdapter consultantAdapter;
    /**
     * previousTotalItems holds the item count when the last page was asked for; visibleThreshold
     * is how many items may lie past the first visible one before the next page is asked for.
     */
    private int previousTotalItems = 0, page = 1, visibleThreshold = 5;
    /**
     * state is read from preferences whenever the view is bound; consultantName is the current
     * query, empty when none.
     */
    private String state, consultantName = "", gender = "", speciality = "";
    /**
     * filterApplied makes the next response build a new adapter instead of appending; readyToLoad
     * lets the scroll listener ask once per growth of the list; reloadOnClear is set only after a
     * load started with a stored state, so clearing the query does not search without one.
     */
    private boolean filterApplied = false, readyToLoad = true, reloadOnClear = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View viewLayout = inflater.inflate(R.layout.fragment_find_doctor, container, false);
        bindViews(viewLayout);
        // A view made again (back from the back stack) gets a new adapter, as its RecyclerView
        // holds none, and pages from 1 again.
        consultantAdapter = null;
        page = 1;
        previousTotalItems = 0;
        // Arguments, when present, override the filter fields kept from an earlier view.
        Bundle bundle = getArguments();
        if (bundle != null) {
            gender = bundle.getString("gender");
            speciality = bundle.getString("speciality");
            filterApplied = bundle.getBoolean("isFilter");
        }
        // check if state is present and if it is then fetch consultants
        if (!promptForStateIfMissing()) {
            reloadOnClear = true;
            loadConsultants(true, page);
        }
        // filter consultants based on text
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // A view made again restores the text last searched for, while onCreateView has
                // already asked for its results: nothing has changed.
                if (newText.equals(consultantName)) {
                    return false;
                }
                // Clearing the query drops the name filter and sets filterApplied, so the response
                // replaces the list. Like a new query, it restarts at page 1 and scroll paging
                // starts over.
                if (TextUtils.isEmpty(newText)) {
                    consultantName = "";
                    filterApplied = true;
                    page = 1;
                    previousTotalItems = 0;
                    if (reloadOnClear)
                        loadConsultants(true, page);
                } else if (newText.length() >= 3) {
                    page = 1;
                    if (null != consultantAdapter) {
                        // The shown list is emptied at once, so results of the old query are not
                        // mixed with the new one.
                        consultantAdapter.updateDoctors(new JSONArray(), true);
                        consultantAdapter.notifyDataSetChanged();
                        consultantsList.invalidate();
                        previousTotalItems = 0;
                    }
                    consultantName = newText;
                    filterApplied = true;
                    // filterApplied makes this response replace the list; no progress dialog is
                    // asked for while typing.
                    loadConsultants(false, page);
                }
                return false;
            }
        });
        // open filter page
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden before the filter screen covers the search view.
                InputMethodManager imm = (InputMethodManager)
                        getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
                getActivity().getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
                FilterSearchDoctorFragment filterSearchDoctorFragment = new FilterSearchDoctorFragment();
                // Current filters go to the filter screen so it can preselect them, and request
                // code 1 ties its result to case 1 in onActivityResult.
                filterSearchDoctorFragment.setFilterValues(gender, speciality);
                filterSearchDoctorFragment.setTargetFragment(FindDoctorFragment.this, 1);
                ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.filter_title));
                // The filter screen replaces this one inside fragment_container_search_doctor on
                // the back stack, so popping it makes this fragment's view again.
                FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                ft.addToBackStack(null);
                ft.replace(R.id.fragment_container_search_doctor, filterSearchDoctorFragment, "filter_fragment");
                ft.commit();
            }
        });
        // recycler view scroll listener to load more consultants
        consultantsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can ask for more.
                if (dy > 0) {
                    visibleItemCount = consultantsList.getChildCount();
                    totalItemCount = layoutManager.getItemCount();
                    firstVisiblePosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
                    // Arming step: the first downward scroll after the list grew past the last
                    // recorded count records the new count and clears readyToLoad.
                    if (readyToLoad && totalItemCount > previousTotalItems) {
                        readyToLoad = false;
                        previousTotalItems = totalItemCount;
                    }
                    // Request step. Example: 10 items, 6 on screen, first visible 0 gives 10 - 6 =
                    // 4 <= 0 + 5, so page 2 is asked for and readyToLoad is set again. Until a
                    // response adds items the count stays 10, not above previousTotalItems, so no
                    // second request goes out; an empty page never grows the list, so paging stops
                    // there.
                    if (!readyToLoad
                            && (totalItemCount - visibleItemCount)
                            <= (firstVisiblePosition + visibleThreshold)) {
                        loadConsultants(false, ++page);
                        // A page response must be appended, not replace the list.
                        filterApplied = false;
                        readyToLoad = true;
                    }
                }
            }
        });
        return viewLayout;
    }

    /**
     * Prompt to user if state is missing in profile
     *
     * @return true if the state is missing
     */
    private boolean promptForStateIfMissing() {
        // Starts as true, so a failure while checking counts as a missing state and blocks the
        // load.
        boolean isStateMissing = true;
        try {
            isStateMissing = !hasSavedState();
            if (isStateMissing) {
                // Asked with an OK label and an empty second label; a confirmed answer opens
                // ProfileFragment in the dashboard's fragment_container on the back stack.
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.find_doctor_dialog_title),
                        getString(R.string.find_doctor_dialog_msg_no_state), getString(R.string.ok), "", false, new DialogCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    try {
                                        ProfileFragment profileFragment = new ProfileFragment();
                                        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                                        ft.addToBackStack(null);
                                        ft.replace(R.id.fragment_container, profileFragment);
                                        ((DashboardActivity) getActivity()).setActionBarTitle(getResources()
                                                .getString(R.string.title_profile));
                                        ft.commit();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return isStateMissing;
    }

    /**
     * Read the stored state and check if it is available
     *
     * @return true if a state is stored
     */
    private boolean hasSavedState() {
        boolean hasState = false;
        try {
            PreferenceStore preferenceStore = new PreferenceStore(getActivity());
            String state = preferenceStore.getString("state");
            // A missing value, an empty one or the literal text "null" all count as no state.
            hasState = !(null == state || state.isEmpty() || state.equalsIgnoreCase("null"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hasState;
    }

    /**
     * Calls api and fetch consultant details
     */
    private void loadConsultants(boolean showDialog, int page) {
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("consultantname", consultantName);
            jsonObject.put("gender", gender);
            jsonObject.put("speciality", speciality);
            jsonObject.put("state", state);
            // max goes as a number and page as a string. The page parameter hides the field of the
            // same name, which showConsultants reads instead.
            jsonObject.put("max", 10);
            jsonObject.put("page", String.valueOf(page));
            // With no network no request is sent and the list stays as it is.
            if (ApiClient.isNetworkAvailable(getActivity())) {
                ApiClient.ResponseCallback responseCallback = new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A response without a consultantList array throws here and is only
                            // printed, so the UI keeps what it showed.
                            JSONArray consultantList = jsonObject.getJSONArray("consultantList");
                            showConsultants(consultantList);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                };
                ApiClient apiClient = new ApiClient(responseCallback, getActivity());
                apiClient.requestJson(Request.Method.POST, "restEntityProvisioning/searchConsultant", jsonObject,
                        showDialog, getResources().getString(R.string.request_to_server_to_get_consults));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Populate consultant details in UI
     */
    private void showConsultants(JSONArray jsonArray) {
        // An empty page after page 1 during plain scrolling means the end of the results, and the
        // current list stays. With filterApplied set, the empty result is shown as the empty
        // layout instead.
        if (jsonArray.length() == 0 && page > 1) {
            if (!filterApplied) {
                return;
            } else {
                emptyLayout.setVisibility(View.VISIBLE);
                consultantsList.setVisibility(View.GONE);
                filterApplied = false;
            }
        }
        // check if array length is 0
        if (jsonArray.length() == 0) {
            emptyLayout.setVisibility(View.VISIBLE);
            consultantsList.setVisibility(View.GONE);
        } else {
            emptyLayout.setVisibility(View.GONE);
            consultantsList.setVisibility(View.VISIBLE);
            // Append only when a list exists and no filter change is pending. The first page
            // (adapter null) or any filtered response builds a new adapter, e.g. the page-1
            // response to a new query replaces the list.
            if (null != consultantAdapter && !filterApplied) {
                consultantAdapter.updateDoctors(jsonArray, false);
                consultantAdapter.notifyDataSetChanged();
                consultantsList.invalidate();
            } else {
                consultantAdapter = new FindDoctorAdapter(getActivity(), jsonArray);
                // The layout manager made in bindViews is attached only here, with a new adapter.
                consultantsList.setLayoutManager(layoutManager);
                consultantsList.setAdapter(consultantAdapter);
                // Cleared so later pages append.
                filterApplied = false;
            }
        }
    }

    private void bindViews(View rootView) {
        ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.find_doctor));
        // bind views
        searchView = (SearchView) rootView.findViewById(R.id.search_doctor_txt);
        searchView.setQueryHint(getString(R.string.find_doctor));
        searchView.setIconifiedByDefault(false);
        consultantsList = (RecyclerView) rootView.findViewById(R.id.consultants_list_recycler_view);
        emptyLayout = (ConstraintLayout) rootView.findViewById(R.id.no_consultants_layout);
        consultantsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        filterButton = (ImageView) rootView.findViewById(R.id.filter_btn);
        PreferenceStore preferenceStore = new PreferenceStore(getContext());
        // Read once per view, so a state saved on the profile screen is picked up when this view
        // is made again.
        state = preferenceStore.getString("state");
        visibleItemCount = 0;
        totalItemCount = 0;
    }

    @Override
    public void onResume() {
        super.onResume();
        ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.find_doctor));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 1:
                // Any result from the filter screen restarts paging at page 1.
                previousTotalItems = 0;
                page = 1;
                ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.find_doctor));
                // RESULT_OK takes the new keys and isFilter, which the filter screen sends as
                // true, so the response replaces the list; the filter icon switches to its applied
                // look.
                if (resultCode == Activity.RESULT_OK) {
                    Bundle bundle = data.getExtras();
                    if (bundle != null) {
                        gender = bundle.getString("gender");
                        speciality = bundle.getString("speciality");
                        filterApplied = bundle.getBoolean("isFilter");
                        loadConsultants(false, page);
                        filterButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.filter_applied));
                    }
                } else if (resultCode == Activity.RESULT_CANCELED && data.getExtras() != null) {
                    gender = "";
                    speciality = "";
                    filterApplied = true;
                    loadConsultants(false, page);
                    filterButton.setBackground(ContextCompat.getDrawable(getContext(), R.drawable.apply_filter));
                }
                break;
        }
    }
}
