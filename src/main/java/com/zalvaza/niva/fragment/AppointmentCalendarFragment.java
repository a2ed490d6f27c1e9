/*
 * Lists the signed-in patient's consults for one day chosen on a horizontal calendar that spans
 * twelve months either side of today. The chosen day is kept in startDate, and endDate holds the
 * following day; both are yyyy-MM-dd strings in the server time zone. loadAppointments posts this
 * range to the schedule endpoint, and showAppointments drops rejected entries before it fills the
 * list or shows the empty layout. Rejecting from a row goes through rejectAppointment, and
 * acknowledging its result dialog reloads the day. A local broadcast receiver is registered
 * between onStart and onStop and reloads with loaderState false when a push names this screen and
 * endpoint.
 */
package com.zalvaza.niva.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.ConsultCalendarAdapter;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;

import devs.mulham.horizontalcalendar.HorizontalCalendar;
import devs.mulham.horizontalcalendar.HorizontalCalendarListener;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the patient's consults for the date selected in a horizontal calendar.
 */
public class AppointmentCalendarFragment extends Fragment {

    /**
     * Visible only while the filtered day has at least one consult; showAppointments swaps it with
     * noConsultLayout and consultLabel.
     */
    private RecyclerView appointmentList;
    /**
     * Created on the first non-empty result and reused afterwards through updateData, so the
     * reject listener is attached once.
     */
    private ConsultCalendarAdapter appointmentAdapter;
    /**
     * Cancelled and purged on each date tap, after a reject result is acknowledged and in
     * onDestroy; each of these sites checks it for null first.
     */
    private Timer refreshTimer;
    /**
     * Bounds of the day sent as intervalStart and intervalEnd, with endDate one day after
     * startDate; both are written by the calendar listener and by onCreateView and read by
     * loadAppointments.
     */
    private String startDate, endDate;
    /**
     * Built in onCreateView, so it already exists when onStart registers it.
     */
    private BroadcastReceiver pushReceiver;
    private ConstraintLayout noConsultLayout;
    private TextView consultLabel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_calender, container, false);

        // The calendar scrolls from twelve months before now to twelve months after; only the
        // start calendar takes its time zone from AppUtils.getTimeZoneId.
        Calendar endCalendar = Calendar.getInstance();
        endCalendar.add(Calendar.MONTH, 12);

        Calendar mCalendarStart = Calendar.getInstance();
        mCalendarStart.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));
        mCalendarStart.add(Calendar.MONTH, -12);

        Calendar defaultSelectedDate = Calendar.getInstance();

        appointmentList = v.findViewById(R.id.consults_list_recycler_view);
        consultLabel = v.findViewById(R.id.txtConsultLabel);

        noConsultLayout = v.findViewById(R.id.no_consult_layout);

        appointmentList.setHasFixedSize(true);

        // Today is preselected, and tapping a day rebuilds the range and reloads with loaderState
        // true.
        new HorizontalCalendar.Builder(v, R.id.calendarView)
                .startDate(mCalendarStart.getTime())
                .endDate(endCalendar.getTime())
                .datesNumberOnScreen(5)
                .dayNameFormat("EEE")
                .dayNumberFormat("dd")
                .monthFormat("MMM")
                .showDayName(true)
                .showMonthName(true)
                .defaultSelectedDate(defaultSelectedDate.getTime())
                .textColor(ContextCompat.getColor(getActivity().getApplicationContext(), R.color.colorPrimary), Color.BLACK)
                .selectedDateBackground(Color.LTGRAY)
                .build()
                .setCalendarListener(new HorizontalCalendarListener() {
                    @Override
                    public void onDateSelected(Date date, int position) {
                        // Locale.US keeps the digits ASCII, and the server time zone decides which
                        // day a tapped moment falls on.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
                        sdf.setTimeZone(TimeZone.getTimeZone(AppConstants.serverTimeZone));
                        startDate = sdf.format(date);
                        // The end is the next calendar day; adding to DAY_OF_YEAR carries over
                        // month and year ends, so the last day of a month gives the first of the
                        // next.
                        Calendar calEnd = Calendar.getInstance();
                        calEnd.setTime(date);
                        calEnd.add(Calendar.DAY_OF_YEAR, 1);
                        endDate = sdf.format(calEnd.getTime());

                        loadAppointments(true);
                        if (refreshTimer != null) {
                            refreshTimer.cancel();
                            refreshTimer.purge();
                        }
                    }
                });

        // Builds the same one-day range for today so the list loads before any tap.
        Calendar calInit = Calendar.getInstance();
        SimpleDateFormat sdfInit = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        sdfInit.setTimeZone(TimeZone.getTimeZone(AppConstants.serverTimeZone));
        sdfInit.format(calInit.getTime());
        startDate = sdfInit.format(calInit.getTime());

        calInit.add(Calendar.DAY_OF_YEAR,1);
        endDate = sdfInit.format(calInit.getTime());

        loadAppointments(true);

        // Reacts only to pushNotification broadcasts whose page extra is calendar and whose action
        // extra equals the appointments endpoint; that reload passes false for loaderState, unlike
        // the loads started by the user.
        pushReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String intentPageReferer = intent.getStringExtra("page");
                intent.getStringExtra("message");
                String action = intent.getStringExtra("action");

                if (intent.getAction().equals("pushNotification"))
                    switch (intentPageReferer) {
                        case "calendar":
                            if (action.equals("restSchedule/fetchPatientAppointments"))
                                loadAppointments(false);
                        default:
                            break;
                    }
            }
        };
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registered here and removed in onStop, so pushes are handled only while the fragment is
        // started.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver((pushReceiver),
                new IntentFilter("pushNotification"));
    }


    @Override
    public void onStop() {
        super.onStop();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(pushReceiver);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (refreshTimer != null) {
            refreshTimer.cancel();
            refreshTimer.purge();
        }
    }

    /**
     * Method to fetch the consults between startDate and endDate
     */
    private void loadAppointments(boolean loaderState) {
        // Without an access token no request is made: a one-button dialog cancels pending
        // requests, opens login and finishes the host activity. With a token but no network the
        // method returns with no feedback. Any exception, including JSON put failures, is printed
        // and swallowed.
        try {

            if (AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) { //user not authorized
                //go to login screen
                if (AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) {
                    AppUtils.showConfirmDialog(getActivity(), getString(R.string.txt_permission), getString(R.string.msg_permission), getResources().getString(R.string.ok), "", false, new DialogCallback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            App.getInstance().cancelPendingRequests();
                            AppUtils.startLoginActivity(getActivity());
                            getActivity().finish();
                        }
                    });
                }
            } else {
                JSONObject jSendObj = new JSONObject();
                jSendObj.put("intervalStart", startDate);
                jSendObj.put("intervalEnd", endDate);

                boolean isNetworkAvailable = ApiClient.isNetworkAvailable(getActivity());
                if (isNetworkAvailable) {

                    // The response must be an object with an appointments array; a parse failure
                    // is printed and leaves the list as it was.
                    ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {

                        @Override
                        public void onResponse(String result) {
                            try {
                                JSONObject jObjResponse = new JSONObject(result);

                                showAppointments(jObjResponse.getJSONArray("appointments"));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    }, getActivity());

                    // loaderState goes to requestJson as given: true from onCreateView, date taps
                    // and reject acknowledgement, false from pushes.
                    apiClient.requestJson(Request.Method.POST, "restSchedule/fetchPatientAppointments", jSendObj, loaderState, getResources().getString(R.string.request_to_server_to_get_consults));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps each entry whose approvalStatus is not REJECTED in any letter case. An entry that is
     * not an object or lacks approvalStatus throws inside the loop and only that entry is skipped.
     * Example: PENDING, rejected, APPROVED leaves two rows.
     */
    private void showAppointments(JSONArray appointments) {
        JSONArray validAppointments = new JSONArray();
        for (int i = 0; i < appointments.length(); i++) {
            try {
                JSONObject event = appointments.getJSONObject(i);
                String approvalStatus = event.getString("approvalStatus");
                event.optString("consultStatus");
                if (!"REJECTED".equalsIgnoreCase(approvalStatus)) {
                    validAppointments.put(appointments.get(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty result, including one where every entry was rejected, hides the list and its
        // label and shows noConsultLayout.
        if(validAppointments.length() == 0)
        {
            noConsultLayout.setVisibility(View.VISIBLE);
            appointmentList.setVisibility(View.GONE);
            consultLabel.setVisibility(View.GONE);
        }
        else {
            noConsultLayout.setVisibility(View.GONE);
            appointmentList.setVisibility(View.VISIBLE);
            consultLabel.setVisibility(View.VISIBLE);
            // The first non-empty result builds the adapter, the vertical layout manager and the
            // reject listener; later results only replace the adapter's data and redraw.
            if (appointmentAdapter == null) {
                appointmentAdapter = new ConsultCalendarAdapter(getActivity(), validAppointments);

                LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
                layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
                appointmentList.setLayoutManager(layoutManager);
                appointmentList.setAdapter(appointmentAdapter);

                appointmentAdapter.setRejectListener(new ConsultCalendarAdapter.RejectListener() {
                    @Override
                    public void onReject(View v, int position, String eventId) {
                        // The row supplies the event ID; rejectAppointment posts it and reloads
                        // once its result is acknowledged.
                        rejectAppointment(eventId);
                    }
                });
            } else {
                appointmentAdapter.updateData(validAppointments);
                appointmentAdapter.notifyDataSetChanged();
                appointmentList.invalidate();
            }
        }
    }

    /**
     * Method to reject the appointment request with the given event ID
     */
    private void rejectAppointment(String eventId) {

        try {

            // Uses the same token and network guards as loadAppointments; the reject request
            // always passes true as its loader flag.
            if (AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) { //user not authorized
                //go to login screen
                if (AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) {
                    AppUtils.showConfirmDialog(getActivity(), getString(R.string.txt_permission), getString(R.string.msg_permission), getResources().getString(R.string.ok), "", false, new DialogCallback() {
                        @Override
                        public void onResult(boolean confirmed) {
                            App.getInstance().cancelPendingRequests();
                            AppUtils.startLoginActivity(getActivity());
                            getActivity().finish();
                        }
                    });
                }
            } else {
                JSONObject jObjSendData = new JSONObject();

                jObjSendData.put("eventID", eventId);

                boolean isNetworkAvailable = ApiClient.isNetworkAvailable(getActivity());
                if (isNetworkAvailable) {

                    ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {

                        @Override
                        public void onResponse(String result) {

                            try {

                                JSONObject jObjResponse = new JSONObject(result);

                                // responseMsg is tried as a string resource name in the app
                                // package. getIdentifier returns 0 when no such resource exists,
                                // and the raw server text is shown instead.
                                int resourceID = getResources().getIdentifier(jObjResponse.getString("responseMsg"),
                                        "string", "com.zalvaza.niva");
                                String displayMessage = resourceID > 0 ? getResources().getString(resourceID) :
                                        jObjResponse.getString("responseMsg");
                                AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                                        .setTitle(getResources().getString(R.string.reject_consult_alert_title))
                                        .setMessage(displayMessage)
                                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                // Acknowledging the result reloads the current day,
                                                // so the rejected entry drops out of the list.
                                                loadAppointments(true);
                                                if (refreshTimer != null) {
                                                    refreshTimer.cancel();
                                                    refreshTimer.purge();
                                                }
                                            }
                                        })
                                        .create();
                                AppUtils.styleDialogButtons(alertDialog, getActivity());
                                alertDialog.show();

                            }

                            catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, getActivity());

                    apiClient.requestJson(Request.Method.POST,"restSchedule/rejectAppointmentRequest", jObjSendData, true, getResources().getString(R.string.request_to_server_to_reject_consults));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
