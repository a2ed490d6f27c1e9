package com.zalvaza.niva.menu;

import android.content.Context;
import android.widget.ListView;

import com.zalvaza.niva.AppTest;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.model.OptionMenuListModel;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Jobs reached from the dashboard's menu, for the shipped patient coming back to the app (signed
 * in, guided tour already seen).
 */
abstract class MenuTest extends AppTest {

    protected DashboardActivity openDashboard() throws Exception {
        signIn("demopatient", "Demo@2024");
        RuntimeEnvironment.getApplication().getSharedPreferences("showcase_single_shots", Context.MODE_PRIVATE)
                .edit().putBoolean("11", true).commit();
        return Robolectric.buildActivity(DashboardActivity.class).setup().get();
    }

    /** Opens the toolbar menu and taps the entry the dashboard handles under this controller id. */
    protected static void choose(DashboardActivity dashboard, String controllerId) {
        shadowOf(dashboard).clickMenuItem(R.id.action_list_dashboard);
        ListView list = (ListView) dashboard.findViewById(android.R.id.list);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (((OptionMenuListModel) list.getAdapter().getItem(i)).getFragmentTagId().equals(controllerId)) {
                list.performItemClick(list.getChildAt(i), i, list.getItemIdAtPosition(i));
                shadowOf(android.os.Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError("no menu entry " + controllerId);
    }
}
