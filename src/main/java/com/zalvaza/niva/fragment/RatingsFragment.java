/*
 * Fetches a list of ratings with a GET request and shows it in a RecyclerView, latest schedule
 * time first. onCreateView finds the list view and starts the load. The callback parses the "data"
 * array with Gson, sorts it, and attaches a new adapter and layout manager. When the reply's
 * status is false, the static DashboardActivity.hasRatings flag is cleared and the screen is
 * closed with a back press.
 */
package com.zalvaza.niva.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.RatingsAdapter;
import com.zalvaza.niva.model.Ratings;
import com.zalvaza.niva.service.ApiClient;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents fragment of Ratings
 */
public class RatingsFragment extends Fragment {

    private RecyclerView ratingsView;
    /**
     * Replaced by a new list on every response, so the adapter is handed the list from the latest
     * load.
     */
    private ArrayList<Ratings> ratings = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_ratings, container, false);
        ratingsView = (RecyclerView) view.findViewById(R.id.recyclerViewRatings);
        ratingsView.setHasFixedSize(true);
        loadRatings();
        return view;

    }

    /**
     * loading list of Ratings from service
     */
    public void loadRatings() {
        JSONObject request = new JSONObject();
        ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) throws JSONException {
                try {
                    JSONObject jsonObject = new JSONObject(response);
                    ratings = new ArrayList<>();
                    if (jsonObject.optBoolean("status")) {
                        JSONArray json = jsonObject.optJSONArray("data");
                        Gson gson = new Gson();
                        Type listType = new TypeToken<List<Ratings>>() {
                        }.getType();

                        // The TypeToken carries the generic type List<Ratings>, so Gson builds
                        // Ratings objects rather than untyped maps.
                        ratings = gson.fromJson(json.toString(), listType);

                        Collections.sort(ratings, new Comparator() {
                            @Override
                            public int compare(Object o1, Object o2) {
                                return compareByScheduleTime((Ratings) o1, (Ratings) o2);
                            }

                            public int compareByScheduleTime(Ratings ratings1, Ratings ratings2) {
                                // The arguments are swapped so the sort is descending. Example:
                                // items at 100 and 200 give Long.compare(200, 100) = 1, so the
                                // item at 100 sorts after the one at 200.
                                return Long.compare(ratings2.getScheduleTimeMillis(), ratings1.getScheduleTimeMillis());
                            }
                        });

                        RatingsAdapter ratingsAdapter = new RatingsAdapter(getActivity(), ratings, RatingsFragment.this);
                        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity());
                        ratingsView.setLayoutManager(linearLayoutManager);
                        ratingsView.setAdapter(ratingsAdapter);
                        // The view cache is sized to the whole list plus two, so rows scrolled out
                        // of view are kept instead of being bound again.
                        ratingsView.setItemViewCacheSize(ratings.size() + 2);
                    } else {
                        // A static field on DashboardActivity, so the false value stays visible to
                        // other code after this screen closes.
                        DashboardActivity.hasRatings = false;
                        // A screen already left (the fragment detached) has nothing to close.
                        if (isAdded()) {
                            getActivity().onBackPressed();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, getActivity());

        apiClient.requestJson(Request.Method.GET, "restEntityProvisioning/getConsultRatingInformation",
                request, true, getResources().getString(R.string.txt_please_wait));
    }
}
