// Stand-in for the Horizontal-Calendar library's view (not served by any registry here): the
// horizontal list the layout holds; HorizontalCalendar fills it with days.
package devs.mulham.horizontalcalendar;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class HorizontalCalendarView extends RecyclerView {

    public HorizontalCalendarView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
