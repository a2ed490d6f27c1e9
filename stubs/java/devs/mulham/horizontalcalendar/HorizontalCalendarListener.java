// Stand-in for the Horizontal-Calendar library's listener (not served by any registry here): told
// of the day the user picks.
package devs.mulham.horizontalcalendar;

import java.util.Date;

public abstract class HorizontalCalendarListener {

    /** The picked day and its position in the strip (0 = start date). */
    public abstract void onDateSelected(Date date, int position);
}
