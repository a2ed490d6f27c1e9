/*
 * Feeds an AdapterView from OptionMenuListModel items, showing each title with an icon drawable
 * looked up by its name. getView reuses a recycled row through the holder in its tag. It places
 * the icon on the right for Arabic and Hebrew and on the left otherwise.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.model.OptionMenuListModel;
import com.zalvaza.niva.util.AppConstants;

import java.util.ArrayList;

public class OptionMenuAdapter extends BaseAdapter {

    private final ArrayList<OptionMenuListModel> optionItems;
    private final Context context;

    public OptionMenuAdapter(Context context, ArrayList<OptionMenuListModel> items) {
        this.context = context;
        this.optionItems = items;
    }

    @Override
    public int getCount() {
        return optionItems.size();
    }

    @Override
    public Object getItem(int position) {
        return optionItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports ID 0.
        return 0;
    }

    public class OptionMenuViewHolder {
        private TextView titleText;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OptionMenuViewHolder holder;
        int resID;

        // Only a missing recycled view is inflated; otherwise the holder comes back from the tag.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.option_menu_list_view_item, null);

            holder = new OptionMenuViewHolder();
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_option_list_menu_title);
            convertView.setTag(holder);
        } else {
            holder = (OptionMenuViewHolder) convertView.getTag();
            holder.titleText = (TextView) convertView.findViewById(R.id.tv_option_list_menu_title);
        }
        // Finds a drawable whose resource name equals the item's image name in this app's package.
        // getIdentifier gives 0 when none matches, so the name has to match an existing drawable.
        resID = context.getResources().getIdentifier(optionItems.get(position).getImageName(), "drawable", context.getPackageName());

        holder.titleText.setText(optionItems.get(position).getTitle());
        Drawable img = ResourcesCompat.getDrawable(context.getResources(), resID, null);
        // "ar" and "iw" are the codes for Arabic and Hebrew, both right-to-left, so the icon goes
        // after the text there. The comparison ignores case.
        if (AppConstants.languageCode.equalsIgnoreCase("ar")
                || AppConstants.languageCode.equalsIgnoreCase("iw")) {
            holder.titleText.setCompoundDrawablesWithIntrinsicBounds(null, null, img, null);
        } else {
            holder.titleText.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }

        return convertView;
    }

}
