package com.zalvaza.niva.fragment;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.OptionMenuAdapter;
import com.zalvaza.niva.model.OptionMenuListModel;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * List fragment that shows either the dashboard or the consult option menu.
 */
public class OptionMenuFragment extends ListFragment {

    /**
     * This flag is only ever set to true here, never back to false.
     */
    boolean isConsultMenu = false;
    private OptionClickListener listener;

    /**
     * Creates view hierarchy associated with the fragment
     *
     * @param inflater           used to inflate view hierarchy from XML
     * @param container          parent view that the fragments UI should be attached to
     * @param savedInstanceState bundle containing data most recently supplied in onSaveInstanceState(Bundle bundle)
     * @return View for fragments UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host activity must implement OptionClickListener; any other host fails with a
        // ClassCastException here.
        listener = (OptionClickListener) getActivity();
        // Arguments must be set. An empty bundle, a missing key or any value other than "consult"
        // (in any case) selects the dashboard menu.
        String optionMenuName = !getArguments().isEmpty() ? getArguments().getString("option_menu_name") : "";
        if ("consult".equalsIgnoreCase(optionMenuName)) {
            isConsultMenu = true;
        }
        // Defines the xml file for the fragment
        return inflater.inflate(R.layout.option_menu_list_fragment_layout, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        //parsing menu items
        try {
            // Both menus are JSON arrays held in string resources. A malformed resource is logged
            // and leaves the list without an adapter.
            ArrayList<OptionMenuListModel> menuItems =
                    parseMenuItems(isConsultMenu ? new
                            JSONArray(getResources().getString(R.string.consult_menu)) :
                            new JSONArray(getResources().getString(R.string.dashboard_menu)));
            setListAdapter(new OptionMenuAdapter(getActivity(), menuItems));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to parse option menu items
     *
     * @param json menu items
     * @return ArrayList of type OptionMenuListModel
     */
    private ArrayList<OptionMenuListModel> parseMenuItems(JSONArray json) {
        ArrayList<OptionMenuListModel> menuItems = new ArrayList<OptionMenuListModel>();
        try {
            // Each item needs index, title, imageName and controllerId. The first incomplete item
            // stops parsing, and only the items before it are kept.
            for (int i = 0; i < json.length(); i++) {
                int index = json.getJSONObject(i).getInt("index");
                String title = json.getJSONObject(i).getString("title");
                String imageName = json.getJSONObject(i).getString("imageName");
                String controllerId = json.getJSONObject(i).getString("controllerId");
                menuItems.add(new OptionMenuListModel(index, title, imageName, controllerId));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return menuItems;
    }

    /**
     * Called when a menu item is clicked
     *
     * @param l        ListView where click happened
     * @param v        view that was clicked (the item)
     * @param position position that was clicked
     * @param id       row number of item clicked
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {

        // Clicks are passed unchanged to the host; this fragment does not act on them itself.
        listener.onOptionSelected(l, v, position, id);
    }

    /**
     * Interface that will be used to call option selected method
     */
    public interface OptionClickListener {
        void onOptionSelected(ListView listView, View view, int position, long id);
    }
}
