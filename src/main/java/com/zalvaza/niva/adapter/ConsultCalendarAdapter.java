/*
 * Binds a JSONArray of consult objects to calendar rows in a RecyclerView. For each object,
 * onBindViewHolder reads consultantName, approvalStatus, consultStatus, eventStartsAt and eventID.
 * The two status strings decide the text, the colours and whether the approved icon or the reject
 * button is shown. Tapping reject opens a yes/no dialog, and a yes is passed to the RejectListener
 * with the row's view, position and event id. The array can be swapped with updateData, and
 * setRejectListener must have been called before any rejection is confirmed.
 */
package com.zalvaza.niva.adapter;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalvaza.niva.R;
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

public class ConsultCalendarAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final Context context;
    /**
     * Each element must be a JSONObject carrying the keys read in onBindViewHolder; a missing key
     * stops that row's bind at that point.
     */
    private JSONArray consults;
    private RejectListener rejectListener;

    public ConsultCalendarAdapter(Context context, JSONArray consults) {
        this.consults = consults;
        this.context = context;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.consult_calendar_row, parent, false);
        return new ConsultCalendarViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        try {
            JSONObject consult = consults.getJSONObject(position);

            ConsultCalendarViewHolder consultCalendarViewHolder = (ConsultCalendarViewHolder) holder;
            // The card's tag points back to its holder, so the holder can be recovered from the
            // card view alone.
            consultCalendarViewHolder.card.setTag(consultCalendarViewHolder);

            // Set the consultant name
            String consultantName = consult.getString("consultantName").trim();
            // Capitalizes the first letter of each whitespace-separated word and leaves the rest
            // unchanged. For example, "john mcNeil" becomes "John McNeil " with a trailing space,
            // and that string is then placed into the txt_dr string.
            String fName = "";
            Scanner stringScanner = new Scanner(consultantName);

            while (stringScanner.hasNext()) {
                String name = stringScanner.next();
                fName = fName + Character.toUpperCase(name.charAt(0)) + name.substring(1)
                        + " ";
            }
            consultCalendarViewHolder.doctorName.setText(context.getString(R.string.txt_dr, fName));

            // Set the approval status, localized when a string resource exists for it
            String approveStatus = consult.getString("approvalStatus");
            // The status value itself is used as a string resource name in the app package.
            // getIdentifier returns 0 when no such resource exists, so a status without a
            // resource, such as "ON_HOLD", is shown as the raw value.
            int statusResourceId = context.getResources().getIdentifier(approveStatus, "string", "com.zalvaza.niva");
            consultCalendarViewHolder.approvedStatus.setText(statusResourceId > 0 ?
                    context.getResources().getString(statusResourceId) :
                    approveStatus);

            // The consult type text and the name colour are reset on every bind, because a
            // recycled holder may still show the text or grey colour of an earlier ENDED row. Only
            // the APPROVED branch fills consultType again.
            consultCalendarViewHolder.consultType.setText("");
            consultCalendarViewHolder.doctorName.setTextColor(ContextCompat.getColor(context, R.color.primaryText));

            if ("APPROVED".equalsIgnoreCase(approveStatus)) {
                String consultStatus = consult.getString("consultStatus");

                // Set the row style when the consult is APPROVED.
                consultCalendarViewHolder.approvedStatus.setTextColor(ContextCompat.getColor(context, R.color.colorPrimary));
                // consultStatus is localized the same way as approvalStatus: a matching string
                // resource wins, otherwise the raw value is shown.
                int res = context.getResources().getIdentifier(consult.getString("consultStatus"), "string", "com.zalvaza.niva");

                consultCalendarViewHolder.consultType
                        .setText(res  > 0 ?
                                context.getResources().getString(res) :
                                consult.getString("consultStatus"));

                // Within APPROVED, OPEN keeps the reject action and ENDED greys the whole row and
                // hides both controls. Any other consult status shows the approved icon in place
                // of the reject button.
                if ("OPEN".equalsIgnoreCase(consultStatus)) {
                    consultCalendarViewHolder.approvedIcon.setVisibility(View.GONE);
                    consultCalendarViewHolder.rejectButton.setVisibility(View.VISIBLE);
                } else if ("ENDED".equalsIgnoreCase(consultStatus)) {
                    consultCalendarViewHolder.doctorName.setTextColor(ContextCompat.getColor(context, R.color.text_grey));
                    consultCalendarViewHolder.approvedIcon.setVisibility(View.GONE);
                    consultCalendarViewHolder.rejectButton.setVisibility(View.GONE);
                    consultCalendarViewHolder.approvedStatus.setTextColor(ContextCompat.getColor(context, R.color.text_light_primary));
                    consultCalendarViewHolder.consultType.setTextColor(ContextCompat.getColor(context, R.color.text_grey));
                } else {
                    consultCalendarViewHolder.rejectButton.setVisibility(View.GONE);
                    consultCalendarViewHolder.approvedIcon.setVisibility(View.VISIBLE);
                    consultCalendarViewHolder.consultType.setTextColor(ContextCompat.getColor(context, R.color.text_grey));
                }

            } else if ("PENDING".equalsIgnoreCase(approveStatus)) {
                // A PENDING consult can also be rejected.
                consultCalendarViewHolder.rejectButton.setVisibility(View.VISIBLE);
                consultCalendarViewHolder.approvedIcon.setVisibility(View.GONE);
                consultCalendarViewHolder.approvedStatus.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
            } else {
                // Any other approvalStatus (a cancelled consult) offers no action, whatever the
                // recycled holder showed before.
                consultCalendarViewHolder.rejectButton.setVisibility(View.GONE);
                consultCalendarViewHolder.approvedIcon.setVisibility(View.GONE);
                consultCalendarViewHolder.approvedStatus.setTextColor(ContextCompat.getColor(context, R.color.primaryText));
            }


            // Format and Set scheduled time
            java.text.DateFormat simpleDateFormat = new SimpleDateFormat(
                    "hh:mm a zzz", new Locale(AppConstants.LANGUAGE));

            simpleDateFormat.setTimeZone(TimeZone
                    .getTimeZone(AppUtils.getTimeZoneId(context)));

            Calendar c = Calendar.getInstance();
            c.setTimeInMillis(consult.getLong("eventStartsAt"));
            consultCalendarViewHolder.consultTime.setText(simpleDateFormat.format(c.getTime()));

            // eventId and position are captured at bind time, so the dialog reports the values
            // this row had when it was last bound.
            final String eventId = consult.getString("eventID");
            consultCalendarViewHolder.rejectButton.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(final View v) {
                    // The dialog only asks for confirmation and removes nothing itself. A yes
                    // calls rejectListener directly, so the listener must be set by then; a no
                    // just dismisses the dialog.
                    AlertDialog alert = new AlertDialog.Builder(context)
                            .setTitle(context.getResources().getString(R.string.reject_consult_alert_title))
                            .setMessage(context.getResources().getString(R.string.reject_consult_alert_message))
                            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    rejectListener.onReject(v, position,eventId);
                                }
                            })
                            .setNegativeButton(R.string.no, null).create();

                    AppUtils.styleDialogButtons(alert, context);

                    alert.show();
                }
            });

        } catch (JSONException e) {
            // A missing or mistyped key aborts the rest of this row's bind, so the holder keeps
            // whatever it already showed from that point on.
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return consults.length();
    }

    /**
     * Replaces only the backing array. The list redraws once the caller notifies the adapter, and
     * from then on getItemCount reports the new length.
     */
    public void updateData(JSONArray consults) {
        this.consults = consults;
    }

    public void setRejectListener(RejectListener listener) {
        this.rejectListener = listener;
    }

    /**
     * Called for a confirmed rejection. position is the adapter position at the row's last bind,
     * and eventId is the consult's eventID.
     */
    public interface RejectListener {
        void onReject(View view, int position,String eventId);
    }

    public class ConsultCalendarViewHolder extends RecyclerView.ViewHolder {
        /**
         * Each holder loads its own Typeface from the asset path named by the roboto_font_txt
         * string resource. It is applied only to the name and time views.
         */
        private final Typeface typeface = Typeface.createFromAsset(context.getAssets(), context.getString(R.string.roboto_font_txt));

        protected ImageView displayImage;
        protected ImageView approvedIcon;
        protected TextView doctorName;
        protected TextView consultType;
        protected TextView approvedStatus;
        protected ImageView rejectButton;
        protected TextView consultTime;
        protected CardView card;

        public ConsultCalendarViewHolder(View itemLayoutView) {
            super(itemLayoutView);
            displayImage = (ImageView) itemLayoutView
                    .findViewById(R.id.consult_display_image_view);
            approvedIcon = (ImageView) itemLayoutView
                    .findViewById(R.id.approved_appointment);
            doctorName = (TextView) itemLayoutView
                    .findViewById(R.id.doctor_name_txt_view);
            consultType = (TextView) itemLayoutView.findViewById(R.id.consult_type_txt_view);
            approvedStatus = (TextView) itemLayoutView
                    .findViewById(R.id.consult_approved_status_txt_view);
            rejectButton = (ImageView) itemLayoutView
                    .findViewById(R.id.reject_appointment);
            consultTime = (TextView) itemLayoutView
                    .findViewById(R.id.consult_time_txt_view);
            card = (CardView) itemLayoutView.findViewById(R.id.consult_card_view);

            doctorName.setTypeface(typeface);
            consultTime.setTypeface(typeface);
        }
    }
}
