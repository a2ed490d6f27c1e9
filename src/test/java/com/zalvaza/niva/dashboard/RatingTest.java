/*
 * Seeds one approved consult that has ended and checks the dashboard's rating prompt for it.
 * Covered are a sent rating, the validation messages on the rating row, and two timing cases where
 * an answer arrives after a rotation or as another screen opens. The timing tests stop and restart
 * the app's Volley request queue to hold answers back. Several tests read the static
 * DashboardActivity.hasRatings flag, which they expect true while a consult awaits a rating and
 * false once none does. The last test drives RatingsAdapter alone to check that a reused row
 * forgets the previous consult's input.
 */
package com.zalvaza.niva.dashboard;

import android.content.DialogInterface;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.RatingsAdapter;
import com.zalvaza.niva.model.Ratings;
import com.zalvaza.niva.util.AppConstants;

import org.json.JSONObject;

import org.junit.Test;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The dashboard asks for a rating of a finished consult, and the rating is sent. */
public class RatingTest extends DashboardScreens {

    @Override
    protected String seed() {
        // The single ended consult, whose start is given relative to today, is the one the prompt
        // and the rating row refer to.
        return "{\"appointments\": [{\"id\": \"E7\", \"patient\": \"demopatient\", \"consultant\": \"akeller\","
                + " \"start\": \"today-1 10:00\", \"approvalStatus\": \"APPROVED\", \"consultStatus\": \"ENDED\"}]}";
    }

    /** Opens the dashboard's rating prompt; returns the consult's row. */
    private View openRatingPrompt() throws Exception {
        openDashboard();
        View sheet = dashboard.findViewById(R.id.cardViewBottomSheet);
        waitFor(() -> find(sheet, "How was your consult with Dr. Anna Keller ?") != null);
        sheet.performClick();
        settle();
        RecyclerView rows = screen().getView().findViewById(R.id.recyclerViewRatings);
        // One seeded consult gives exactly one rating row.
        waitFor(() -> rows.getChildCount() == 1);
        return rows.getChildAt(0);
    }

    @Test
    public void finishedConsultIsRated() throws Exception {
        View row = openRatingPrompt();
        assertNotNull(find(row, "Dr. Anna Keller"));
        ((RatingBar) row.findViewById(R.id.ratingBar)).setRating(4.5f);
        ((EditText) row.findViewById(R.id.edtCommentText)).setText("Clear advice, thank you.");
        // A half-star rating and a comment without double quotes pass the row's checks, so the
        // rating is sent.
        row.findViewById(R.id.btnSubmit).performClick();
        waitFor(() -> "Thank you for your rating.".equals(dialogMessage()));

        // Nothing is left to rate, so the list closes onto the dashboard.
        pressDialogButton(DialogInterface.BUTTON_POSITIVE);
        waitFor(() -> screen() == null);
        assertFalse(DashboardActivity.hasRatings);
    }

    @Test
    public void anAnswerComingAfterTheScreenWasRotatedIsLetGo() throws Exception {
        openDashboard();
        View sheet = dashboard.findViewById(R.id.cardViewBottomSheet);
        waitFor(() -> find(sheet, "How was your consult with Dr. Anna Keller ?") != null);
        // The dashboard's own requests must finish first, so that the rating posted next is what
        // the later list request sees.
        waitForAnswers();
        // rated elsewhere meanwhile, so the list's answer is that nothing is left to rate
        post("restEntityProvisioning/updateConsultantRatings", AppConstants.accessToken,
                new JSONObject().put("consultId", "E7").put("rating", "4").put("comment", "Good"));
        // Stopping the queue holds the list request sent by the tap. The activity is recreated
        // while that request waits, and restarting the queue lets its answer arrive for the old
        // screen, after which hasRatings must still be false.
        App.getInstance().getRequestQueue().stop();
        sheet.performClick();
        settle();
        dashboard.recreate();
        App.getInstance().getRequestQueue().start();
        waitForAnswers();
        assertFalse(DashboardActivity.hasRatings);
    }

    @Test
    public void aPromptComingAsAnotherScreenOpensStaysHidden() throws Exception {
        // the dashboard's answers are in before the tap on the calendar, and handled after it
        AtomicInteger asked = new AtomicInteger(), answered = new AtomicInteger();
        // The listener counts requests queued and network dispatches finished on the app-wide
        // queue. The loop below uses these counts to tell when every answer has come off the
        // network.
        App.getInstance().getRequestQueue().addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED) {
                asked.incrementAndGet();
            } else if (event == RequestQueue.RequestEvent.REQUEST_NETWORK_DISPATCH_FINISHED) {
                answered.incrementAndGet();
            }
        });
        // With the queue stopped, every request the dashboard sends on opening is held until
        // start, so all of them are counted before any is answered.
        App.getInstance().getRequestQueue().stop();
        openDashboard();
        App.getInstance().getRequestQueue().start();
        // Polls every 10 ms, for up to 15 seconds, until answered catches up with asked. On
        // timeout the test carries on.
        for (long end = System.currentTimeMillis() + 15000; answered.get() < asked.get() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        dashboard.findViewById(R.id.calender_btn).performClick();
        waitForAnswers();
        settle();
        // The prompt was decided, as hasRatings shows, yet the bottom sheet stays hidden because
        // the calendar had opened.
        assertTrue(DashboardActivity.hasRatings);
        assertEquals(BottomSheetBehavior.STATE_HIDDEN, BottomSheetBehavior.from(dashboard.findViewById(R.id.bottom_sheet)).getState());
    }

    @Test
    public void incompleteRatingIsNotSent() throws Exception {
        View row = openRatingPrompt();
        TextView error = row.findViewById(R.id.txtErrorMessage);
        EditText comment = row.findViewById(R.id.edtCommentText);

        // Submitting with neither input gives the combined message. Each later step fixes one
        // input and breaks another, so each single message is shown in turn.
        row.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Select a rating and enter a comment.", error.getText().toString());
        comment.setText("Fine");
        row.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Select a rating.", error.getText().toString());
        ((RatingBar) row.findViewById(R.id.ratingBar)).setRating(3);
        comment.setText("");
        row.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter a comment.", error.getText().toString());
        // A comment holding a double quote is refused even when a rating is set.
        comment.setText("Said \"fine\"");
        row.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Double quotes are not allowed.", error.getText().toString());
        waitForAnswers();
        // No dialog once the answers settle means none of the four tries was sent.
        assertNull(dialogMessage());
    }

    @Test
    public void aRowShownAgainForAnotherConsultStartsEmpty() throws Exception {
        openDashboard();
        ArrayList<Ratings> consults = new ArrayList<>();
        for (String id : new String[]{"E7", "E8"}) {
            Ratings consult = new Ratings();
            consult.setConsultId(id);
            consult.setConsultantName("anna keller");
            consults.add(consult);
        }
        // Two consults for the same doctor, E7 and E8, are handed to the adapter directly. Its
        // third argument is null here.
        RatingsAdapter adapter = new RatingsAdapter(dashboard, consults, null);
        RecyclerView.ViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(dashboard), 0);
        View row = holder.itemView;
        // One holder is bound to position 0 and later rebound to position 1, as a RecyclerView
        // does when it reuses a row.
        adapter.onBindViewHolder(holder, 0);
        ((RatingBar) row.findViewById(R.id.ratingBar)).setRating(3);
        // The error is raised first, so the rebind below has an error to clear.
        row.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Enter a comment.", ((TextView) row.findViewById(R.id.txtErrorMessage)).getText().toString());
        ((EditText) row.findViewById(R.id.edtCommentText)).setText("Fine");

        // Rebinding for E8 must drop the rating, the comment and the error left over from E7.
        adapter.onBindViewHolder(holder, 1);
        assertEquals(0, ((RatingBar) row.findViewById(R.id.ratingBar)).getRating(), 0);
        assertEquals("", ((EditText) row.findViewById(R.id.edtCommentText)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.txtErrorMessage).getVisibility());
    }
}
