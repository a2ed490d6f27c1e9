/*
 * Lists past consults from a JSONArray in a RecyclerView, each row showing the capitalized
 * consultant name and the start date and time in the app's time zone. A row tap goes through
 * onItemClicked. Without an access token, the user is sent to log in and the activity closes. With
 * a token, showHistoryDetails formats the consult's times and charge and opens a
 * ConsultDetailsDialogFragment. updateData either appends new items to the current array or
 * replaces it.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.ConsultDetailsDialogFragment;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Scanner;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final DashboardActivity activity;
    private JSONArray consults;

    public HistoryAdapter(Context context, JSONArray consults) {
        this.context = context;
        this.consults = consults;
        // The context must be a DashboardActivity, or this cast fails at construction. The
        // activity is used later to finish it and to reach its fragment manager.
        this.activity = (DashboardActivity)this.context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consult_history_row, parent, false);
        return new HistoryViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            JSONObject consult = consults.getJSONObject(position);

            HistoryViewHolder historyViewHolder = (HistoryViewHolder) holder;
            historyViewHolder.card.setTag(historyViewHolder);

            // Set the consultant name
            String consultantName = consult.getString("consultantName").trim();
            // Capitalizes the first letter of each word and appends a space after each; "anna lee"
            // becomes "Anna Lee " before txt_dr is applied.
            String fName = "";
            Scanner stringScanner = new Scanner(consultantName);

            while (stringScanner.hasNext()) {
                String name = stringScanner.next();
                fName = fName + Character.toUpperCase(name.charAt(0)) + name.substring(1)
                        + " ";
            }
            historyViewHolder.doctorName.setText(HistoryAdapter.this.context.getString(R.string.txt_dr, fName));

            // Set appointment time
            java.text.DateFormat simpleDateFormat = new SimpleDateFormat(
                    "MMM d, yyyy hh:mm a zzz", new Locale(AppConstants.LANGUAGE));

            simpleDateFormat.setTimeZone(TimeZone
                    .getTimeZone(AppUtils.getTimeZoneId(HistoryAdapter.this.context)));

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(consult.getLong("eventStartsAt"));
            historyViewHolder.consultTime.setText(simpleDateFormat.format(c.getTime()));

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return consults.length();
    }

    /**
     * With fetchedFromServer false, the given items are appended after the current ones; for
     * example, 10 held plus 5 given leaves 15 in that order. With true, the given array replaces
     * the current one. Neither case checks for duplicates, and the caller must notify the adapter
     * afterwards.
     */
    public void updateData(JSONArray consults, boolean fetchedFromServer) {
        try {
            if(!fetchedFromServer) {
                this.consults = mergeArrays(this.consults, consults);
            }
            else {
                this.consults = consults;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new array instead of appending in place, so neither input array gains elements. The
     * element objects themselves are put in as they are.
     */
    private JSONArray mergeArrays(JSONArray consultsInMemory, JSONArray consultsFromServer) throws JSONException {
        JSONArray mergedArrays = new JSONArray();

        for (int i = 0; i < consultsInMemory.length(); i++) {
            mergedArrays.put(consultsInMemory.get(i));
        }
        for (int i = 0; i < consultsFromServer.length(); i++) {
            mergedArrays.put(consultsFromServer.get(i));
        }
        return mergedArrays;
    }

    private void onItemClicked(final int position) {
        try {
            // getAdapterPosition can be -1 while the row is being removed or just after the data
            // changed. getJSONObject then throws, and the click is ignored.
            final JSONObject consultant = consults.getJSONObject(position);

            try {
                // A null or empty token blocks the details view. The only choice offered is OK,
                // which cancels every request tagged with App.TAG, opens the login screen and
                // finishes the DashboardActivity.
                if(AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) {
                    // No access token: ask the user to log in again
                    if(AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) {
                        AppUtils.showConfirmDialog(context,
                                context.getString(R.string.txt_permission),
                                context.getString(R.string.msg_permission),
                                context.getResources().getString(R.string.ok),
                                "",
                                false,
                                new DialogCallback() {
                                    @Override
                                    public void onResult(boolean accepted) {
                                        App.getInstance().cancelPendingRequests();
                                        AppUtils.startLoginActivity(context);
                                        activity.finish();
                                    }});
                    }
                }
                else {
                    showHistoryDetails(position, consultant);
                }
            }
            catch(Exception e) {
                e.printStackTrace();
            }
        }
        catch (JSONException jExp) {
            jExp.printStackTrace();
        }
    }

    /**
     * When called from onItemClicked, consult and the object re-read at position are the same
     * element. consult supplies the transaction fields, and the re-read object supplies the name,
     * times and charge.
     */
    private void showHistoryDetails(int position, JSONObject consult) {
        try{

            JSONObject consultant = consults.getJSONObject(position);

            // charge is divided by 100 with integer division; for example, 2599 gives 25.
            int price = consultant.getInt("charge") / 100;

            // Both formatters share one zone, so the full start stamp and the separate start and
            // end times agree.
            TimeZone timeZone = TimeZone.getTimeZone(AppUtils.getTimeZoneId(context));
            java.text.DateFormat timeFormat = new SimpleDateFormat("hh:mm a",
                    new Locale(AppConstants.LANGUAGE));

            java.text.DateFormat simpleDateFormat = new SimpleDateFormat(
                    "MMM dd, yyyy hh:mm a zzz", new Locale(AppConstants.LANGUAGE));

            simpleDateFormat.setTimeZone(timeZone);
            timeFormat.setTimeZone(timeZone);

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(consultant.getLong("eventStartsAt"));

            Calendar start = Calendar.getInstance();
            Calendar end = Calendar.getInstance();

            start.setTimeInMillis(consultant.getLong("eventStartsAt"));
            end.setTimeInMillis(consultant.getLong("eventEndsAt"));

            ConsultDetailsDialogFragment consultDetailsDialogFragment = new ConsultDetailsDialogFragment();
            // A missing txnTime_MILLIS or lastMedicalFormUpdated_MILLIS becomes 0 through optLong.
            // A missing transactionId, consultantName, eventStartsAt, eventEndsAt or charge throws
            // instead, and no dialog appears. The dialog's transaction is added to the back stack
            // under "HistoryDetails".
            consultDetailsDialogFragment
                    .newInstance(consultant.getString("consultantName"),
                            simpleDateFormat.format(c.getTime()),
                    consult.optLong("txnTime_MILLIS"),
                            consult.getString("transactionId"),
                            consult.optLong("lastMedicalFormUpdated_MILLIS"),
                            price,
                            timeFormat.format(start.getTime()),
                            timeFormat.format(end.getTime()))
                    .show(activity.getSupportFragmentManager()
                            .beginTransaction().addToBackStack("HistoryDetails"), "HistoryDetails");

        }
        catch (JSONException jExp){
            jExp.printStackTrace();
        }

    }

    public class HistoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private final TextView doctorName;
        private final TextView consultTime;
        private final CardView card;

        /**
         * Each holder loads its own Typeface from the asset path in the roboto_font_txt resource.
         */
        private final Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_font_txt));

        public HistoryViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            doctorName = (TextView) itemLayoutView.findViewById(R.id.doctor_name_txt_view);
            consultTime = (TextView) itemLayoutView.findViewById(R.id.consult_time_txt_view);
            card = (CardView) itemLayoutView.findViewById(R.id.consult_card_view);

            // The whole row view receives taps, not only the card.
            itemLayoutView.setOnClickListener(this);
            doctorName.setTypeface(typeface);
            consultTime.setTypeface(typeface);
        }

        @Override
        public void onClick(View v) {
            onItemClicked(getAdapterPosition());
        }
    }
}
