package com.zalvaza.niva.menu;

import android.support.v4.app.DialogFragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** J14: consult history, paged, and one consult's details. */
public class HistoryTest extends MenuTest {

    @Override
    protected String seed() {
        StringBuilder appointments = new StringBuilder();
        for (int i = 0; i < 12; i++) {
            appointments.append(i == 0 ? "" : ",").append("{\"patient\": \"demopatient\", \"consultant\": \"akeller\", ")
                    .append("\"start\": \"today-").append(1 + i % 6).append(" ").append(8 + i).append(":00\", ")
                    .append("\"approvalStatus\": \"APPROVED\", \"consultStatus\": \"ENDED\", \"charge\": 4599, ")
                    .append("\"transactionId\": \"TX").append(i).append("\"}");
        }
        return "{\"appointments\": [" + appointments + "]}";
    }

    @Test
    public void historyPagesOnScrollAndShowsAConsultsDetails() throws Exception {
        DashboardActivity dashboard = openDashboard();
        choose(dashboard, "HistoryFragment");
        final RecyclerView list = (RecyclerView) dashboard.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container).getView().findViewById(R.id.consults_list_recycler_view);
        waitUntil(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10);

        list.scrollBy(0, 400);
        waitUntil(() -> list.getAdapter().getItemCount() == 12);

        list.getChildAt(0).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View details = ((DialogFragment) dashboard.getSupportFragmentManager().findFragmentByTag("HistoryDetails")).getView();
        System.out.println("DBG " + visibleTexts(dashboard) + " // " + text(details, R.id.transaction_date_txt_view) + " // " + text(details, R.id.duration_txt_view)+ " // " + text(details, R.id.last_edited_txt_view)+ " // " + text(details, R.id.start_event_time_txt_view));
        assertEquals("Dr. anna keller", text(details, R.id.doctor_name_txt_view));
        assertEquals("$45", text(details, R.id.payment_txt_view));
        assertTrue(text(details, R.id.transaction_id_txt_view).startsWith("TX"));
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
