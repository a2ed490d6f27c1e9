package com.zalvaza.niva.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvaza.niva.R;

import java.util.ArrayList;

/**
 * The context must be an Activity, because the constructor casts it and dropdown rows use its
 * layout inflater.
 */
public class MaterialSpinnerAdapter extends ArrayAdapter<String> {

    private final Activity activity;
    private final ArrayList<String> items;

    public MaterialSpinnerAdapter(Context context, int textViewResourceId,
                                  ArrayList<String> items) {
        super(context, textViewResourceId, items);
        activity = (Activity) context;
        this.items = items;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // The closed spinner uses ArrayAdapter's own view built from textViewResourceId, with the
        // text taken from items.
        TextView txtView = (TextView) super.getView(position, convertView, parent);
        txtView.setText(items.get(position));
        return txtView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        return getCustomView(position, convertView, parent);
    }

    /**
     * Every dropdown row is inflated fresh, and convertView is never reused.
     */
    public View getCustomView(int position, View convertView, ViewGroup parent) {

        View rowView = activity.getLayoutInflater().inflate(R.layout.adapter_material_spinner, parent, false);
        TextView itemText = (TextView) rowView.findViewById(R.id.txtViewItemName);

        // Asks for the soft keyboard to be hidden each time a dropdown row is built. The new row is
        // not attached yet, so the window token is taken from the list it goes into.
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(parent.getWindowToken(), 0);

        itemText.setText(items.get(position));
        return rowView;
    }
}
