/*
 * Feeds an AdapterView from a list of License objects, showing each one's title, type and
 * description in a recycled row.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.model.License;

import java.util.ArrayList;

public class LicenseAdapter extends BaseAdapter {

    /**
     * Held by reference, so changes the caller makes to the list show up after the view is
     * notified.
     */
    private final ArrayList<License> licenses;
    private final Context context;

    public LicenseAdapter(Context context, ArrayList<License> items) {
        this.context = context;
        this.licenses = items;
    }

    @Override
    public int getCount() {
        return licenses.size();
    }

    @Override
    public Object getItem(int position) {
        return licenses.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports the same ID 0, so rows cannot be told apart by ID.
        return 0;
    }

    public class LicenseViewHolder {
        private TextView titleText;
        private TextView typeText;
        private TextView descriptionText;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LicenseViewHolder holder;
        // A row is inflated only when no recycled view is given. The holder is kept as the view's
        // tag so a recycled row can reuse it.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflating with a null parent means the root layout parameters from the XML are not
            // applied.
            convertView = inflater.inflate(R.layout.license_list_view_item, null);

            holder = new LicenseViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.tvLicenseTitle);
            holder.typeText = (TextView) convertView.findViewById(R.id.tvLicenseType);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.tvLicenseDescription);
            convertView.setTag(holder);
        } else {
            holder = (LicenseViewHolder) convertView.getTag();
            holder.titleText = (TextView) convertView.findViewById(R.id.tvLicenseTitle);
            holder.typeText = (TextView) convertView.findViewById(R.id.tvLicenseType);
            holder.descriptionText = (TextView) convertView.findViewById(R.id.tvLicenseDescription);
        }
        // Text is set on every call, for new and recycled rows alike, so a reused row never shows
        // the previous license.
        holder.titleText.setText(licenses.get(position).getLicenseTitle());
        holder.typeText.setText(licenses.get(position).getLicenseType());
        holder.descriptionText.setText(licenses.get(position).getLicenseDescription());

        return convertView;
    }
}
