/*
 * Adapts SpinnerModel items to a spinner, showing each item's value text both in the closed
 * spinner and in its drop-down list. The closed view reuses the TextView built by ArrayAdapter,
 * while each drop-down row is inflated fresh from a custom layout.
 */
package com.zalvaza.niva.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.model.SpinnerModel;

import java.util.List;
import java.util.Map;

/* Custom adapter for material spinner */
public class SpinnerModelAdapter extends ArrayAdapter<SpinnerModel>
{
    private final Activity               activity;
    private final List<SpinnerModel>     items;
    private final Map<String, String>    translations;

    public SpinnerModelAdapter(final Context context, final int textViewResourceId, final List<SpinnerModel> objects, final Map<String, String> translations)
    {
        super(context, textViewResourceId, objects);
        // The context must be an Activity, because its layout inflater builds the drop-down rows;
        // any other Context makes this cast throw.
        activity = (Activity) context;
        this.items = objects;
        this.translations = translations;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent)
    {
        // cast the view into a TextView so you skip the inflation part
        final TextView v = (TextView) super.getView(position, convertView, parent);
        final SpinnerModel spinnerModel = items.get(position);
        // Replaces the text ArrayAdapter set from the item's toString with the model's value.
        v.setText(spinnerModel.getValue());
        return v;
    }

    @Override
    public View getDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        // Delegates to buildDropDownView, which also lets other code build the same row directly.
        return buildDropDownView(position, convertView, parent);
    }

    public View buildDropDownView(final int position, final View convertView, final ViewGroup parent)
    {
        final LayoutInflater inflater = activity.getLayoutInflater();
        // convertView is ignored, so every call inflates a new row.
        final View spinnerView = inflater.inflate(R.layout.adapter_material_spinner, parent, false);
        final TextView txt = (TextView) spinnerView.findViewById(R.id.txtViewItemName);
        final SpinnerModel spinnerModel = items.get(position);
        txt.setText(spinnerModel.getValue());
        return spinnerView;
    }
}
