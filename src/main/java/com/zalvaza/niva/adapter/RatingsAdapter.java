/*
 * Shows one rating form per past consult in a RecyclerView and posts each filled form to the
 * server. onBindViewHolder fills the consultant name and time, stores the position as the submit
 * button's tag and clears the form. The holder's click handler reads that tag, validates stars and
 * comment, and posts consultId, rating and comment through ApiClient. On a 200 status, the success
 * dialog asks the RatingsFragment to reload; any other status offers to drop that consult from the
 * list. A counter under the comment box follows its length as the user types.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.fragment.RatingsFragment;
import com.zalvaza.niva.model.Ratings;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;

import java.util.ArrayList;
import java.util.Scanner;

import org.json.JSONException;
import org.json.JSONObject;

public class RatingsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    /**
     * Held by reference; the error dialog removes entries from it directly.
     */
    private ArrayList<Ratings> ratings;
    /**
     * Called back after a successful submit so the fragment can fetch the ratings again.
     */
    private final RatingsFragment listener;

    public RatingsAdapter(Context context, ArrayList<Ratings> ratings, RatingsFragment listener) {
        this.context = context;
        this.ratings = ratings;
        this.listener = listener;
    }

    class RatingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        TextView consultantNameText;
        TextView consultTimeText;
        RatingBar ratingBar;
        EditText commentEdit;
        Button submitButton;
        TextView errorText;
        TextView characterCountText;

        public RatingViewHolder(View itemView) {
            super(itemView);

            consultantNameText = (TextView) itemView.findViewById(R.id.txtConsultantName);
            consultTimeText = (TextView) itemView.findViewById(R.id.txtConsultTime);
            ratingBar = (RatingBar) itemView.findViewById(R.id.ratingBar);
            commentEdit = (EditText) itemView.findViewById(R.id.edtCommentText);
            submitButton = (Button) itemView.findViewById(R.id.btnSubmit);
            errorText = (TextView) itemView.findViewById(R.id.txtErrorMessage);
            characterCountText = (TextView) itemView.findViewById(R.id.txtCharacterCount);

            submitButton.setOnClickListener(this);
            // The watcher is a field initializer, so it already exists when the constructor
            // reaches this line.
            commentEdit.addTextChangedListener(textWatcher);
        }

        private final TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Shows the current length against 2000, so a 15-character comment reads "15 /
                // 2000".
                characterCountText.setText(charSequence.length() + " / 2000");

            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        };

        @Override
        public void onClick(View view) {
            // The position comes from the button's tag set in onBindViewHolder. It is final so the
            // dialog callbacks below can use it.
            final int position = (int) view.getTag();
            float ratingStars = ratingBar.getRating();
            final String consultComment = commentEdit.getText().toString();

            String validation = validateRating(ratingStars, consultComment);
            // An empty validation message means the form passed every check.
            if(validation.length() <= 0) {
                errorText.setVisibility(View.GONE);
                try {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("consultId", ratings.get(position).getConsultId());
                    // The star value is sent as a string, so 3.5 stars becomes "3.5".
                    jsonObject.put("rating", String.valueOf(ratingStars));
                    jsonObject.put("comment", consultComment);

                    ApiClient.ResponseCallback resultCallBack = new ApiClient.ResponseCallback() {

                        @Override
                        public void onResponse(String response) throws JSONException {
                            try {
                                JSONObject result = new JSONObject(response);
                                // optInt yields 0 when status is missing or not a number, which
                                // falls to the error branch.
                                int status = result.optInt("status");
                                if (status == 200) {
                                    AlertDialog alert = new AlertDialog.Builder(context)
                                            .setTitle(R.string.submitted_success_header)
                                            .setMessage(R.string.rating_submitted_successful)
                                            .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Reload ratings and update adapter with updated information.
                                                    listener.loadRatings();
                                                    // Rebinding also clears every form, since each bind
                                                    // resets stars, comment and error text.
                                                    notifyDataSetChanged();
                                                }
                                            }).create();
                                    AppUtils.styleDialogButtons(alert, context);
                                    alert.show();
                                } else {
                                    AlertDialog alert = new AlertDialog.Builder(context)
                                            .setTitle(R.string.submitted_error_header)
                                            .setMessage(R.string.rating_submitted_error)
                                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                                // Removes the item at the position tagged at bind
                                                // time, then redraws every row, which renumbers the
                                                // positions stored on the buttons.
                                                public void onClick(DialogInterface dialog, int whichButton) {
                                                    // Do not show ratings for this appointment.
                                                    ratings.remove(position);
                                                    notifyDataSetChanged();
                                                }
                                            }).create();
                                    AppUtils.styleDialogButtons(alert, context);
                                    alert.show();
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    ApiClient apiClient = new ApiClient(resultCallBack, context);
                    // Posts the JSON body to the ratings endpoint; the last two arguments are a
                    // flag and the please-wait message handed to ApiClient.
                    apiClient.requestJson(Request.Method.POST, "restEntityProvisioning/updateConsultantRatings", jsonObject, true, context.getResources().getString(R.string.txt_please_wait));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                errorText.setVisibility(View.VISIBLE);
                errorText.setText(validation);
            }
        }

        /**
         * Checks in order and returns the first message that applies: no stars and no comment
         * together, then no stars, then no comment, then a double quote in the comment. For
         * example, 4 stars with an empty comment returns the enter-comment message, and 4 stars
         * with he said "ok" returns the double-quote message.
         */
        public String validateRating(float rating, String comment) {
            String validation = "";
            // !(rating > 0) is also true for NaN, unlike rating <= 0 below.
            if (!(rating > 0) && (comment.length() <= 0)) {
                validation = context.getResources().getString(R.string.error_select_ratings_and_enter_comment);
            } else if (rating <= 0) {
                validation = context.getResources().getString(R.string.error_select_ratings);
            } else if (comment.length() <= 0) {
                validation = context.getResources().getString(R.string.error_enter_comment);
            } else if(comment.contains("\"")) {
                validation = context.getResources().getString(R.string.error_double_quote_name_entered);
            }
            return validation;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateViewHolder(parent, viewType);
    }

    /**
     * Inflates with the adapter's context and uses the parent only for layout parameters, without
     * attaching.
     */
    public RatingViewHolder inflateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.adapter_ratings, parent, false);
        return new RatingViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        RatingViewHolder holder = (RatingViewHolder) viewHolder;
        Ratings rating = ratings.get(position);
        String consultantName = rating.getConsultantName();
        String name = "";
        // Capitalizes each whitespace-separated word, so "alpha beta" becomes "Alpha Beta " with a
        // trailing space.
        Scanner st = new Scanner(consultantName);
        while (st.hasNext()) {
            String value = st.next();
            name = name + Character.toUpperCase(value.charAt(0)) + value.substring(1) + " ";
        }
        holder.consultantNameText.setText(context.getString(R.string.txt_dr, name));
        holder.consultTimeText.setText(AppUtils.formatDateTimeMillis(rating.getScheduleTimeMillis()));
        // The position is boxed into the tag here and unboxed by the click handler.
        holder.submitButton.setTag(position);
        // A recycled holder keeps what was entered for another consult, so each bind starts empty.
        holder.ratingBar.setRating(0);
        holder.commentEdit.setText("");
        holder.errorText.setVisibility(View.GONE);
    }

    @Override
    public int getItemCount() {
        return ratings.size();
    }
}
