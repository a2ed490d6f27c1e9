/*
 * Tests the consult screen's milestone list and its polling on the seeded consult, which holds a
 * submitted Objective form. Tests wait on the static ConsultActivity.milestones list, and the
 * relay from ConsultTest lets a test change or hold back the server's milestone answers. The
 * polling test reads the screen's private refreshTimer by reflection, and the last test opens a
 * consult id that is not seeded.
 */
package com.zalvaza.niva.consult;

import android.content.DialogInterface;
import android.view.View;

import com.google.gson.JsonArray;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.util.AppConstants;

import org.junit.Test;

import java.lang.reflect.Field;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.Semaphore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The consult screen, its milestones and a submitted form in the consult progress. */
public class ConsultScreenTest extends ConsultTest {

    @Override
    protected String forms() {
        // The form's "good" value is shown capitalised as "Good" in the progress list asserted
        // below.
        return "{\"name\": \"Objective_General\", \"by\": \"akeller\","
                + " \"values\": {\"examFindings\": \"Mild redness\", \"overallCondition\": \"good\"}}";
    }

    @Test
    public void showsTheMilestonesNewestFirstWithTheSubmittedForm() throws Exception {
        ConsultActivity activity = open(CONSULT);
        // Three entries are expected: the start, the submitted form and the closing "All
        // milestones loaded" entry; the first must also have its content before the list is
        // checked.
        waitUntil(() -> ConsultActivity.milestones.size() == 3 && ConsultActivity.milestones.get(0).getContent() != null);
        choose(activity, R.id.action_list_consult, "ConsultProgressFragment");
        View list = activity.findViewById(R.id.consult_progress_list);
        // The list is given an exact 480 by 4000 pixel size and laid out so that its rows exist
        // and their texts can be read.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);

        List<String> texts = visibleTexts(activity);
        // The expected times are in UTC, so they are built from today's UTC date; the form is
        // listed one minute after the start.
        String today = LocalDate.now(ZoneOffset.UTC).toString();
        assertEquals(Arrays.asList(
                "Form submitted", today + " 00:01 UTC", "Dr. anna keller submitted the Objective_General form.",
                "Examination", "Examination findings", "Mild redness", "Overall condition", "Good",
                "Milestone reached", today + " 00:00 UTC", "Dr. anna keller started the consult at " + today + " 00:00:00.",
                "All milestones loaded"), texts.subList(texts.indexOf("Form submitted"), texts.size()));
    }

    @Test
    public void aMilestoneWithoutDetailsHoldsUpNoOther() throws Exception {
        // Removes detailInfo from the first milestone in the answer, if there is one, and leaves
        // the rest of the answer unchanged.
        relay("restConsultation/getCurrentConsultRecentMilestones", answer -> {
            JsonArray milestones = answer.getAsJsonArray("milestones");
            if (milestones.size() > 0) {
                milestones.get(0).getAsJsonObject().remove("detailInfo");
            }
        });
        open(CONSULT);
        // the start has no details to list; the form submitted after it is listed
        waitUntil(() -> ConsultActivity.milestones.size() == 2 && ConsultActivity.milestones.get(0).getContent() != null);
    }

    @Test
    public void pollingStopsWhileTheScreenIsAwayAndStartsAgainOnReturn() throws Exception {
        // With no permits, every relayed milestone answer blocks in the relay until permits are
        // released.
        Semaphore answers = new Semaphore(0);
        relay("restConsultation/getCurrentConsultRecentMilestones", answer -> answers.acquireUninterruptibly());
        open(CONSULT);
        // the milestones answer once the screen has gone to the background
        controller.pause().stop();
        // Lets up to 100 milestone answers through, starting with the one already held.
        answers.release(100);
        waitForAnswers();
        // The answers came while the screen was stopped, and no live timer is left behind by them.
        assertFalse(pollDue());
        controller.restart().resume();
        waitForAnswers();
        // Back on screen, polling runs again with a live timer.
        assertTrue(pollDue());
    }

    /** Whether the screen has a refresh timer that is not cancelled (a cancelled one takes no task). */
    private boolean pollDue() throws Exception {
        // refreshTimer is private, so it is read by reflection; a renamed field makes
        // getDeclaredField throw NoSuchFieldException.
        Field field = ConsultActivity.class.getDeclaredField("refreshTimer");
        field.setAccessible(true);
        Timer timer = (Timer) field.get(controller.get());
        if (timer == null) {
            return false;
        }
        try {
            // Timer.schedule throws IllegalStateException on a cancelled timer; on a live one the
            // empty task runs once and changes nothing.
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                }
            }, 0);
            return true;
        } catch (IllegalStateException cancelled) {
            return false;
        }
    }

    @Test
    public void progressOpenedBeforeTheMilestonesHidesItsEmptyStateWhenTheyCome() throws Exception {
        // With the request queue stopped no milestones come, so the progress fragment opens on its
        // empty state.
        App.getInstance().getRequestQueue().stop();
        ConsultActivity activity = open(CONSULT);
        choose(activity, R.id.action_list_consult, "ConsultProgressFragment");
        View empty = activity.findViewById(R.id.flNoConsultContainer);
        assertEquals(View.VISIBLE, empty.getVisibility());
        App.getInstance().getRequestQueue().start();
        waitUntil(() -> ConsultActivity.milestones.size() == 3 && ConsultActivity.milestones.get(0).getContent() != null);
        // The same empty view, found before the answer came, is hidden once the milestones arrive.
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void aConsultNotInProgressEndsOnTheDashboard() throws Exception {
        // E404 is not in the seed, so the consult fails to load.
        ConsultActivity activity = open("E404");
        answer("This consult could not be loaded. Please try again later.", DialogInterface.BUTTON_POSITIVE);
        assertEquals(DashboardActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Leaving for the dashboard also clears the current consult id.
        assertEquals("", AppConstants.currentConsultEID);
    }
}
