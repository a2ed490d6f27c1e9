// Stand-in for the Horizontal-Calendar library (not served by any registry here): a horizontal
// strip of days from the start to the end date in the HorizontalCalendarView the layout holds,
// the picked day marked, the listener told the date and position picked.
package devs.mulham.horizontalcalendar;

import android.graphics.Color;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class HorizontalCalendar {

    private static final long DAY_MILLIS = 24L * 60 * 60 * 1000;

    private final Builder builder;
    private final int dayCount;
    private final SimpleDateFormat dayNameFormat;
    private final SimpleDateFormat dayNumberFormat;
    private final SimpleDateFormat monthFormat;
    private int selectedPosition;
    private HorizontalCalendarListener calendarListener;

    private HorizontalCalendar(Builder builder) {
        this.builder = builder;
        dayCount = daysBetween(builder.startDate, builder.endDate) + 1;
        dayNameFormat = new SimpleDateFormat(builder.dayNameFormat, Locale.getDefault());
        dayNumberFormat = new SimpleDateFormat(builder.dayNumberFormat, Locale.getDefault());
        monthFormat = new SimpleDateFormat(builder.monthFormat, Locale.getDefault());
        if (builder.defaultSelectedDate != null) {
            selectedPosition = Math.max(0, Math.min(dayCount - 1, daysBetween(builder.startDate, builder.defaultSelectedDate)));
        }

        RecyclerView calendarView = builder.rootView.findViewById(builder.viewId);
        calendarView.setLayoutManager(new LinearLayoutManager(calendarView.getContext(), LinearLayoutManager.HORIZONTAL, false));
        calendarView.setAdapter(new DaysAdapter());
        // The selected day starts in the middle of the strip.
        calendarView.scrollToPosition(Math.max(0, selectedPosition - builder.datesNumberOnScreen / 2));
    }

    /** Sets the listener told of each picked day. */
    public void setCalendarListener(HorizontalCalendarListener listener) {
        calendarListener = listener;
    }

    private Date dateAt(int position) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(builder.startDate);
        calendar.add(Calendar.DAY_OF_YEAR, position);
        return calendar.getTime();
    }

    /** Whole calendar days from one date to another, in the default time zone. */
    private static int daysBetween(Date from, Date to) {
        return (int) Math.round((startOfDay(to) - startOfDay(from)) / (double) DAY_MILLIS);
    }

    private static long startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    private class DaysAdapter extends RecyclerView.Adapter<DayHolder> {

        @Override
        public DayHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            int width = parent.getWidth() > 0 ? parent.getWidth() / builder.datesNumberOnScreen
                    : ViewGroup.LayoutParams.WRAP_CONTENT;
            LinearLayout cell = new LinearLayout(parent.getContext());
            cell.setOrientation(LinearLayout.VERTICAL);
            cell.setGravity(Gravity.CENTER);
            cell.setLayoutParams(new RecyclerView.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
            return new DayHolder(cell);
        }

        @Override
        public void onBindViewHolder(DayHolder holder, int position) {
            Date date = dateAt(position);
            boolean selected = position == selectedPosition;
            int color = selected ? builder.selectedTextColor : builder.textColor;
            holder.dayName.setText(dayNameFormat.format(date));
            holder.dayNumber.setText(dayNumberFormat.format(date));
            holder.month.setText(monthFormat.format(date));
            holder.dayName.setTextColor(color);
            holder.dayNumber.setTextColor(color);
            holder.month.setTextColor(color);
            holder.itemView.setBackgroundColor(selected ? builder.selectedDateBackground : Color.TRANSPARENT);
        }

        @Override
        public int getItemCount() {
            return dayCount;
        }
    }

    private class DayHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        final TextView dayName;
        final TextView dayNumber;
        final TextView month;

        DayHolder(LinearLayout cell) {
            super(cell);
            dayName = addText(cell, builder.showDayName);
            dayNumber = addText(cell, true);
            dayNumber.setTextSize(20);
            month = addText(cell, builder.showMonthName);
            cell.setOnClickListener(this);
        }

        private TextView addText(LinearLayout cell, boolean shown) {
            TextView text = new TextView(cell.getContext());
            text.setGravity(Gravity.CENTER);
            text.setVisibility(shown ? View.VISIBLE : View.GONE);
            cell.addView(text);
            return text;
        }

        @Override
        public void onClick(View view) {
            // A tap in this stub only moves the mark and tells the listener. The library's
            // calendar also scrolls the tapped day to the middle of the strip.
            int position = getAdapterPosition();
            if (position == RecyclerView.NO_POSITION) {
                return;
            }
            int previous = selectedPosition;
            selectedPosition = position;
            RecyclerView.Adapter adapter = ((RecyclerView) view.getParent()).getAdapter();
            adapter.notifyItemChanged(previous);
            adapter.notifyItemChanged(position);
            if (calendarListener != null) {
                calendarListener.onDateSelected(dateAt(position), position);
            }
        }
    }

    public static class Builder {

        private final View rootView;
        private final int viewId;
        private Date startDate;
        private Date endDate;
        private int datesNumberOnScreen = 5;
        private String dayNameFormat = "EEE";
        private String dayNumberFormat = "dd";
        private String monthFormat = "MMM";
        private boolean showDayName = true;
        private boolean showMonthName = true;
        private Date defaultSelectedDate;
        private int textColor = Color.GRAY;
        private int selectedTextColor = Color.BLACK;
        private int selectedDateBackground = Color.LTGRAY;

        /** rootView holds the HorizontalCalendarView with id viewId. */
        public Builder(View rootView, int viewId) {
            this.rootView = rootView;
            this.viewId = viewId;
        }

        /** First day of the strip. */
        public Builder startDate(Date startDate) {
            this.startDate = startDate;
            return this;
        }

        /** Last day of the strip. */
        public Builder endDate(Date endDate) {
            this.endDate = endDate;
            return this;
        }

        /** Days visible at once. */
        public Builder datesNumberOnScreen(int datesNumberOnScreen) {
            this.datesNumberOnScreen = datesNumberOnScreen;
            return this;
        }

        /** Pattern of the day name. */
        public Builder dayNameFormat(String format) {
            dayNameFormat = format;
            return this;
        }

        /** Pattern of the day number. */
        public Builder dayNumberFormat(String format) {
            dayNumberFormat = format;
            return this;
        }

        /** Pattern of the month. */
        public Builder monthFormat(String format) {
            monthFormat = format;
            return this;
        }

        /** Whether the day name is shown. */
        public Builder showDayName(boolean show) {
            showDayName = show;
            return this;
        }

        /** Whether the month is shown. */
        public Builder showMonthName(boolean show) {
            showMonthName = show;
            return this;
        }

        /** Day selected at first. */
        public Builder defaultSelectedDate(Date date) {
            defaultSelectedDate = date;
            return this;
        }

        /** Text colours of the days and of the selected day. */
        public Builder textColor(int textColor, int selectedTextColor) {
            this.textColor = textColor;
            this.selectedTextColor = selectedTextColor;
            return this;
        }

        /** Background of the selected day. */
        public Builder selectedDateBackground(int color) {
            selectedDateBackground = color;
            return this;
        }

        /** Builds the calendar and fills the view. */
        public HorizontalCalendar build() {
            return new HorizontalCalendar(this);
        }
    }
}
