/*
 * Feeds a list of time slots to an AdapterView, one row per slot showing its localized time. Each
 * row looks selected (primary background, white text) or unselected (green border, primary text)
 * according to that slot's flag, read on every getView call. A tap on any row goes to the owning
 * fragment as a card selection with the row position.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.listener.CardSelectionListener;
import com.zalvaza.niva.model.AvailableTimeSlot;
import com.zalvaza.niva.util.AppUtils;

import java.util.ArrayList;

public class AvailableTimeSlotAdapter extends BaseAdapter
{
    private final Context                      context;
    private final CardSelectionListener        listener;
    private final ArrayList<AvailableTimeSlot> timeSlots;

    public AvailableTimeSlotAdapter(final Context context, final Fragment callingFragment, final ArrayList<AvailableTimeSlot> timeSlots)
    {
        this.context = context;
        this.timeSlots = timeSlots;
        // The fragment must implement CardSelectionListener, or this cast throws
        // ClassCastException.
        listener = (CardSelectionListener) callingFragment;
    }

    @Override
    public int getCount()
    {
        return timeSlots.size();
    }

    @Override
    public Object getItem(final int i)
    {
        return timeSlots.get(i);
    }

    @Override
    public long getItemId(final int i)
    {
        // Every row reports id 0, so callers have to work with positions rather than ids.
        return 0;
    }

    @Override
    public View getView(final int position, View view, final ViewGroup viewGroup)
    {
        final TimeSlotViewHolder holder;
        // Only a new row is inflated; a recycled row reuses the holder stored in its tag.
        if (view == null)
        {
            final LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = layoutInflater.inflate(R.layout.adapter_available_time_slot_view, null);
            holder = new TimeSlotViewHolder();
            holder.timeText = view.findViewById(R.id.tvAvailableTime);
            view.setTag(holder);
        }
        else
        {
            holder = (TimeSlotViewHolder) view.getTag();
            holder.timeText = view.findViewById(R.id.tvAvailableTime);

        }
        // The row's id is set to its position, so the view passed to the listener also carries the
        // position.
        view.setId(position);
        // The click listener is attached again on each bind so that it captures the current
        // position instead of one from an earlier use of this recycled row.
        view.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                listener.onCardSelected(position, view);
            }
        });
        // Both branches set background and text color, because a recycled row would otherwise keep
        // the style of the slot it showed before.
        if (timeSlots.get(position).isTimeSlotSelectedByUser())
        {
            holder.timeText.setBackgroundColor(context.getResources().getColor(R.color.colorPrimary));
            holder.timeText.setTextColor(context.getResources().getColor(R.color.white));
        }
        else
        {
            holder.timeText.setBackgroundResource(R.drawable.custom_view_green_border);
            holder.timeText.setTextColor(context.getResources().getColor(R.color.colorPrimary));
        }
        holder.timeText.setText(AppUtils.localizedTimeFromText(timeSlots.get(position).getTime()));
        return view;
    }

    public class TimeSlotViewHolder
    {
        private TextView timeText;
    }
}
