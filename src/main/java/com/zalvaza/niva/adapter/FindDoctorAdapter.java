/*
 * Lists doctors from a JSON array as RecyclerView rows and starts booking from a row's appointment
 * button. Binding fills each row with a capitalized name, education, speciality, licence states,
 * rating, and a price or price range, using placeholder strings for empty fields. An appointment
 * click builds a Consultant, stores it on the DashboardActivity's appointmentDetails and records
 * the username in selectedConsultantId. showBookAppointment then passes that username to
 * SelectDateFragment. updateDoctors either appends to or replaces the array and leaves notifying
 * the view to the caller.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.fragment.SelectDateFragment;
import com.zalvaza.niva.model.Consultant;

import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FindDoctorAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Written by each appointment click and read by showBookAppointment right after, so it holds
     * the doctor whose button was pressed most recently.
     */
    private String selectedConsultantId;
    private JSONArray doctors;

    private final Context context;
    private final DashboardActivity activity;

    public FindDoctorAdapter(Context context, JSONArray doctorsJSONarray){
        this.context = context;
        this.doctors = doctorsJSONarray;
        // The constructor casts, so it throws ClassCastException unless the context is a
        // DashboardActivity.
        activity = (DashboardActivity) this.context;
    }

    public class DoctorViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{

        private final TextView doctorNameText;
        private final TextView educationText;
        private final TextView specialityText;
        private final TextView licenceStateText;
        private final TextView ratingCountText;
        private final RatingBar ratingBar;
        private final TextView minMaxPriceText;
        private final TextView minutesText;
        private final Button appointmentButton;
        /**
         * One Typeface per holder, built from the asset path in a string resource and applied to
         * every text view and to the button.
         */
        private final Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_font_txt));

        public DoctorViewHolder(View doctorView) {
            super(doctorView);

            doctorNameText = (TextView) doctorView.findViewById(R.id.doctor_name_txt_View);
            educationText = (TextView) doctorView.findViewById(R.id.education_txt_view);
            // Bold is asked for here, but setTypeface below replaces it with the plain asset font;
            // onBindViewHolder sets bold again on each bind.
            educationText.setTypeface(null, Typeface.BOLD);
            specialityText = (TextView) doctorView.findViewById(R.id.speciality_txt_view);
            licenceStateText = (TextView) doctorView.findViewById(R.id.licence_state_txt_view);
            ratingCountText = (TextView) doctorView.findViewById(R.id.rating_count_txt_view);
            ratingBar = (RatingBar) doctorView.findViewById(R.id.ratingBar);
            // A step of 0.01 lets a fractional average such as 4.37 fill part of a star instead of
            // snapping to the default half-star step.
            ratingBar.setStepSize(0.01f);
            minMaxPriceText = (TextView) doctorView.findViewById(R.id.min_max_price_txt_view);
            minutesText = (TextView) doctorView.findViewById(R.id.minutes_txt_view);
            appointmentButton = (Button) doctorView.findViewById(R.id.make_an_appointment_btn);

            doctorView.setOnClickListener(this);

            doctorNameText.setTypeface(typeface);
            educationText.setTypeface(typeface);
            specialityText.setTypeface(typeface);
            licenceStateText.setTypeface(typeface);
            ratingCountText.setTypeface(typeface);
            minMaxPriceText.setTypeface(typeface);
            minutesText.setTypeface(typeface);
            appointmentButton.setTypeface(typeface);
        }

        @Override
        public void onClick(View view) {}
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_find_doctor_single_row, parent, false);
        return new DoctorViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        try {

            final JSONObject doctor = doctors.getJSONObject(position);
            DoctorViewHolder viewHolder = (DoctorViewHolder) holder;
            JSONObject priceObject;

            // Builds bold from the current typeface on each bind, so recycled rows keep the bold
            // name.
            viewHolder.doctorNameText.setTypeface(viewHolder.doctorNameText.getTypeface(), Typeface.BOLD);

            String doctorName = doctor.getString("name").trim();
            String name = "";
            // Capitalizes each whitespace-separated word, so "alpha beta" becomes "Alpha Beta "
            // with a trailing space.
            Scanner st = new Scanner(doctorName);
            while (st.hasNext()) {
                String value = st.next();
                name = name + Character.toUpperCase(value.charAt(0)) + value.substring(1) + " ";
            }
            viewHolder.doctorNameText.setText(context.getString(R.string.txt_dr, name));

            // getString throws on a missing key, which skips the rest of the bind; only an empty
            // value falls back to the placeholder text. The same rule holds for specialization and
            // states.
            if (doctor.getString("education").equalsIgnoreCase("")) {
                viewHolder.educationText.setText(context.getString(R.string.no_education_details_found));
            }
            else {
                viewHolder.educationText.setText(doctor.getString("education"));
            }

            viewHolder.educationText.setTypeface(viewHolder.educationText.getTypeface(), Typeface.BOLD);


            if (doctor.getString("specialization").equalsIgnoreCase("")) {
                viewHolder.specialityText.setText(context.getString(R.string.no_specility_details_found));
            }
            else {
                viewHolder.specialityText.setText(doctor.getString("specialization"));
            }

            if (doctor.getString("states").equalsIgnoreCase("")) {
                viewHolder.licenceStateText.setText(context.getString(R.string.no_states_details_found));
            }
            else {
                viewHolder.licenceStateText.setText(doctor.getString("states"));
            }

            viewHolder.ratingBar.setStepSize(Float.parseFloat("0.01"));
            // ratingAverage arrives as a string; a doctor not rated yet may have an empty or null
            // average, which shows no stars.
            viewHolder.ratingBar.setRating((float) doctor.optDouble("ratingAverage", 0));

            // ratingCount must be an int, and price must be an object holding integer minPrice and
            // maxPrice.
            viewHolder.ratingCountText.setText(context.getString(R.string.rating_reviews, String.valueOf(doctor.getInt("ratingCount"))));
            priceObject = doctor.getJSONObject("price");
            int minPrice = priceObject.getInt("minPrice");
            int maxPrice = priceObject.getInt("maxPrice");

            // Equal prices show one amount, so 40 and 40 give the single-price string. Different
            // prices such as 20 and 50 fill the range string with both values.
            if (minPrice == maxPrice) {
                viewHolder.minMaxPriceText.setText(context.getResources().getString(R.string.doller_text, maxPrice));
            }
            else {
                viewHolder.minMaxPriceText.setText(context.getResources().getString(R.string.doller_text_minMax, minPrice, maxPrice));
            }

            // A new listener is set on each bind and captures this position's doctor, so a
            // recycled row books the doctor it now shows.
            viewHolder.appointmentButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    try {

                        Consultant consultant = new Consultant();
                        selectedConsultantId = doctor.getString("username");
                        consultant.setConsultantID(selectedConsultantId);
                        consultant.setConsultantName(doctor.getString("name"));
                        int price = doctor.getJSONObject("price").getInt("maxPrice");
                        // The maximum price is stored multiplied by 100, so a maxPrice of 25
                        // becomes 2500.
                        consultant.setConsultantPrice(price*100);
                        ((DashboardActivity) context).appointmentDetails.setConsultant(consultant);

                        showBookAppointment();
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Replaces the dashboard's fragment_container with a date picker for the selected consultant
     * and adds the step to the back stack, so Back returns to the doctor list.
     */
    private void showBookAppointment() {
        SelectDateFragment selectDateFragment = new SelectDateFragment().newInstance(selectedConsultantId, true);
        FragmentManager fragmentManager = activity.getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.replace(R.id.fragment_container, selectDateFragment, "search_book_appointment_fragment");
        fragmentTransaction.commit();
    }

    @Override
    public int getItemCount() {
        return doctors.length();
    }

    /**
     * With isFilter false, the new doctors are appended after the current ones; with it true, they
     * replace the list. Neither path notifies the RecyclerView.
     */
    public void updateDoctors(JSONArray doctors, boolean isFilter){
        try {
            if(!isFilter) {
                this.doctors = mergeArrays(this.doctors, doctors);
            } else {
                this.doctors = doctors;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Copies both arrays into a new one in order, first then second, keeping duplicates; an empty
     * array adds nothing.
     */
    private JSONArray mergeArrays(JSONArray doctors1, JSONArray doctors2) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < doctors1.length(); i++) {
            jsonArray.put(doctors1.get(i));
        }
        for (int i = 0; i < doctors2.length(); i++) {
            jsonArray.put(doctors2.get(i));
        }
        return jsonArray;
    }
}
