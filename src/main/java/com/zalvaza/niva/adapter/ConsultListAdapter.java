/*
 * Shows scheduled consults from a JSON array as RecyclerView cards and opens a consult when a card
 * is tapped. onCreateViewHolder inflates a row and its holder, and onBindViewHolder fills that row
 * from the JSON object at the same position. One shared click listener finds the tapped position
 * through the holder stored as the card's tag. A tap resets the global consult state in
 * AppConstants and Milestone, stops the dashboard timer and starts ConsultActivity. setConsults
 * only swaps the array, so new data appears once the adapter is notified.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.model.Milestone;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;

import java.util.Calendar;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConsultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Backing data; each element needs consultID, consultantName, status and eventStartsAt.
     * Replaced by setConsults.
     */
    private JSONArray consults;
    private final Context context;

    private final View.OnClickListener itemClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ConsultViewHolder holder = (ConsultViewHolder) view.getTag();
            // Read at click time, so it reflects where the row sits now rather than where it was
            // bound.
            int position = holder.getLayoutPosition();

            try {
                // The ID goes both into the global and into the intent extra. If consultID is
                // missing, the JSONException skips everything below and no activity starts.
                AppConstants.currentConsultEID = consults.getJSONObject(position).getString("consultID");
                Intent intent = new Intent(context, ConsultActivity.class);
                intent.putExtra("consultID", AppConstants.currentConsultEID);
                // When the state of each scheduled consults are fresh
                AppConstants.consultState = 0;
                AppConstants.consultActive = true;
                AppConstants.consultStartTime = 0L;
                // Clears form data left from an earlier consult. The next step casts the context,
                // so it must be a DashboardActivity, and it cancels the dashboard timer before the
                // activity starts.
                Milestone.formDetails.clear();
                ((DashboardActivity) context).cancelTimer();
                context.startActivity(intent);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    // Constructor which receives the parsed consult data
    public ConsultListAdapter(Context context, JSONArray consultsJSONarray){
        this.consults = consultsJSONarray;
        this.context = context;
    }

    public void setConsults(JSONArray consults){
        this.consults  = consults;
    }

    // Defining the ViewHolder, it holds all the view items of the custom row
    public class ConsultViewHolder extends RecyclerView.ViewHolder {
        protected TextView doctorName;
        protected ImageView doctorImage;
        protected TextView statusText;
        protected TextView typeText;
        protected TextView timeText;
        protected CardView consultCard;
        /**
         * Loaded from assets once per holder, using the font path named by a string resource; the
         * type text keeps the layout's font.
         */
        private final Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_font_txt));


        public ConsultViewHolder(View itemView) {
            super(itemView);

            doctorImage = (ImageView) itemView.findViewById(R.id.consult_display_image_view);
            doctorName = (TextView) itemView.findViewById(R.id.doctor_name_txt_view);
            statusText = (TextView) itemView.findViewById(R.id.consult_status_txt_view);
            timeText = (TextView) itemView.findViewById(R.id.consult_time_txt_view);
            consultCard = (CardView) itemView.findViewById(R.id.consult_card_view);
            typeText = (TextView) itemView.findViewById(R.id.consult_type_txt_view);

            doctorName.setTypeface(typeface);
            statusText.setTypeface(typeface);
            timeText.setTypeface(typeface);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_single_row_consults_list, parent, false);
        return new ConsultViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        try {
            JSONObject consult = consults.getJSONObject(position);
            ConsultViewHolder itemHolder = (ConsultViewHolder) holder;
            itemHolder.consultCard.setOnClickListener(itemClickListener);
            // The holder is stored on the card so the shared listener can read its position back.
            itemHolder.consultCard.setTag(itemHolder);
            String consultantName = consult.getString("consultantName").trim();
            String name = "";
            // Capitalizes the first letter of each whitespace-separated word, so "alpha beta"
            // becomes "Alpha Beta " with a trailing space before it goes into the doctor-name
            // string.
            Scanner st = new Scanner(consultantName);
            while(st.hasNext()) {
                String value = st.next();
                name = name + Character.toUpperCase(value.charAt(0)) + value.substring(1) + " ";
            }
            itemHolder.doctorName.setText(context.getString(R.string.txt_dr, name));

            // Looks up a string resource named after the status value in the app package.
            // getIdentifier returns 0 when there is none, and then the raw status text is shown.
            int resId = context.getResources().getIdentifier(consult.getString("status"), "string", "com.zalvaza.niva");
            if(resId > 0) {
                itemHolder.statusText.setText(context.getResources().getString(resId));
            } else {
                itemHolder.statusText.setText(consult.getString("status"));
            }

            itemHolder.typeText.setText(context.getResources().getString(R.string.module_code));

            Calendar calendar = Calendar.getInstance();
            calendar.setTimeInMillis(consult.getLong("eventStartsAt"));
            // eventStartsAt is read as epoch milliseconds and formatted by AppUtils.
            itemHolder.timeText.setText(AppUtils.formatDateTimeMillis(consult.getLong("eventStartsAt")));

        } catch (JSONException e) {
            // A missing key stops binding here, so any field not yet set keeps what the recycled
            // row showed before.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return consults.length();
    }
}
