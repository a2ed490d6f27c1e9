/*
 * Shows a paged list of past consultations between a start date and an end date, fetched from the
 * server. onCreateView sets the range to the last seven days and loads page 0. The two date
 * pickers reset paging and reload when the new range is valid. A scroll listener asks for the next
 * page as the user nears the end of the loaded rows. The fields pageOffset, loadedCount and
 * totalRecords are shared by the loader, the response handler and the scroll listener, and must be
 * reset together whenever the range changes.
 */
package com.zalvaza.niva.fragment;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;

import com.android.volley.Request;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.HistoryAdapter;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConsultHistoryFragment extends Fragment {

    private ConstraintLayout noConsultLayout;
    private EditText startDateEdit;
    private EditText endDateEdit;
    private RecyclerView appointmentsList;
    private HistoryAdapter appointmentAdapter;

    private LinearLayoutManager layoutManager;
    private TextInputLayout startDateLayout;
    private TextInputLayout endDateLayout;

    private Calendar startCalendar;
    private Calendar todayCalendar;
    private Calendar endCalendar;

    private String startDateString;
    private String endDateString;

    /**
     * Index of the last page asked for. It is sent to the server as the offset value.
     */
    private int pageOffset = 0;
    /**
     * Number of rows received since the last reset. It is compared against totalRecords and the
     * ten-rows-per-page rule.
     */
    private int loadedCount=0;
    private boolean initialLoad = true;
    /**
     * How many rows may remain below the visible ones before the next page is requested.
     */
    private int pageThreshold = 5;
    int firstVisiblePosition;
    int visibleItemCount;
    /**
     * Total row count the server reports for the current range. It is set from each response.
     */
    int totalRecords;

    /**
     * Creates view hierarchy associated with the fragment
     *
     * @param inflater           used to inflate view hierarchy from XML
     * @param container          parent view that the fragments UI should be attached to
     * @param savedInstanceState bundle containing data most recently supplied in onSaveInstanceState(Bundle bundle)
     * @return View for fragments UI
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Defines the XML file for the fragment
        View rootView = inflater.inflate(R.layout.fragment_history, container, false);

        // Runs first because the date fields, the list and the layout manager it assigns are used
        // below and in showAppointments.
        bindViews(rootView);

        Calendar calendar = Calendar.getInstance();

        SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", new Locale(AppConstants.LANGUAGE));
        dateFormat.setTimeZone(TimeZone.getTimeZone(AppUtils.getTimeZoneId(getActivity())));

        //updating today date

        dateFormat.format(calendar.getTime());

        // End date is today, formatted in the app's time zone and language for display.
        endDateEdit.setText(dateFormat.format(calendar.getTime()));
        endCalendar = Calendar.getInstance();
        // This value and startDateString are rewritten in yyyy-MM-dd form by loadAppointments
        // before any request is sent.
        endDateString = dateFormat.format(calendar.getTime()).concat("T23:59:59");

        //1 week before

        calendar.add(Calendar.DAY_OF_YEAR, -7);

        // calendar has just been moved back seven days, so the start is one week before today at
        // the current time of day.
        startDateString = dateFormat.format(calendar.getTime()).concat("T00:00:00");
        startDateEdit.setText(dateFormat.format(calendar.getTime()));
        // The shifted calendar itself becomes startCalendar, while endCalendar is a separate
        // instance holding the current time.
        startCalendar = calendar;

        //loading consultations
        pageOffset = 0;
        // A view made again (back from the back stack) gets a new adapter: the old one is not on
        // its RecyclerView.
        loadedCount = 0;
        // With a null adapter, the first response creates a new adapter and attaches it together
        // with the layout manager.
        appointmentAdapter = null;
        loadAppointments(true, pageOffset);

        return rootView;
    }

    /**
     * Called just before fragment is permanently removed from host
     */
    @Override
    public void onDestroy() {

        super.onDestroy();
    }

    /**
     * method for loading consultations
     */
    private void loadAppointments(boolean showProgress, final int offset) {

        try {
            // Requests are made only when an access token is present. Without one, the user is
            // sent to log in instead.
            if (!TextUtils.isEmpty(AppConstants.accessToken)) {

                // Request dates use Locale.US so the digits stay ASCII whatever the device
                // language. They are computed in AppConstants.serverTimeZone.
                SimpleDateFormat sdfUTC = new SimpleDateFormat("yyyy-MM-dd", Locale.US);

                sdfUTC.setTimeZone(TimeZone.getTimeZone(AppConstants.serverTimeZone));
                // Only the day part in the server time zone is sent, so the time of day held by
                // the calendars does not reach the request.
                startDateString = sdfUTC.format(startCalendar.getTimeInMillis());
                endDateString = sdfUTC.format(endCalendar.getTimeInMillis());

                JSONObject requestMap = new JSONObject();
                requestMap.put("intervalStartDate", startDateString);
                requestMap.put("intervalEndDate", endDateString);
                // A page size of 10 is what the scroll listener relies on when it checks whether a
                // page is still pending.
                requestMap.put("max", String.valueOf(10));
                requestMap.put("offset",String.valueOf(offset));

                // When there is no network, nothing is sent and the list is left unchanged.
                if (ApiClient.isNetworkAvailable(getActivity())) {
                    new ApiClient(new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(String response) {

                            try {
                                JSONObject jsonObject = new JSONObject(response);
                                JSONArray appointmentData = jsonObject.getJSONArray("appointments");


                                // totalRecords and loadedCount are updated before
                                // showAppointments, so the scroll listener sees the new counts at
                                // once. A missing key lands in the catch, and the page is dropped.
                                totalRecords = jsonObject.getInt("totalRecords");
                                loadedCount+=appointmentData.length();

                                showAppointments(appointmentData);

                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }, getActivity()).requestJson(Request.Method.POST, "restPatient/fetchAppointmentsHistory",
                            requestMap, showProgress, getResources().getString(R.string.request_to_server_to_get_consults));
                }
            } else if (AppConstants.accessToken == null || TextUtils.isEmpty(AppConstants.accessToken)) {
                // Without a token, confirming the dialog cancels pending requests, opens the login
                // screen and finishes the host activity.
                AppUtils.showConfirmDialog(getActivity(), getString(R.string.txt_permission),
                        getString(R.string.msg_permission), getResources().getString(R.string.ok), "", false, new DialogCallback() {
                    @Override
                    public void onResult(boolean onPositiveButtonClicked) {
                        App.getInstance().cancelPendingRequests();
                        AppUtils.startLoginActivity(getActivity());
                        getActivity().finish();
                    }
                });
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * method for showing filtered cosultations
     *
     * @param data appointments
     */
    private void showAppointments(JSONArray data) {

        // An empty later page changes nothing, so rows already shown stay visible. An empty page 0
        // shows the empty-state layout.
        if (data.length() == 0 && pageOffset > 0) {
            return;
        }
        if (data.length() == 0) {
                noConsultLayout.setVisibility(View.VISIBLE);
                appointmentsList.setVisibility(View.GONE);
        } else {
            noConsultLayout.setVisibility(View.GONE);
            appointmentsList.setVisibility(View.VISIBLE);

            //creating adapter if adapter null
            if (appointmentAdapter == null) {
                appointmentAdapter = new HistoryAdapter(getActivity(), data);
                appointmentsList.setLayoutManager(layoutManager);
                appointmentsList.setAdapter(appointmentAdapter);
            } else {
                // Passes each later page to the existing adapter with false. The date listeners
                // pass an empty array with true when the range is reset.
                appointmentAdapter.updateData(data,false);
                appointmentAdapter.notifyDataSetChanged();
                appointmentsList.invalidate();
            }
        }

    }

    /**
     * Connect views with their objects
     *
     * @param rootView view
     */
    private void bindViews(View rootView) {

        startDateEdit = (EditText) rootView.findViewById(R.id.start_date_edit_txt);
        endDateEdit = (EditText) rootView.findViewById(R.id.end_date_edit_txt);
        startDateLayout = (TextInputLayout) rootView.findViewById(R.id.input_start_date);
        endDateLayout = (TextInputLayout) rootView.findViewById(R.id.input_end_date);
        appointmentsList = (RecyclerView) rootView.findViewById(R.id.consults_list_recycler_view);
        noConsultLayout = (ConstraintLayout) rootView.findViewById(R.id.no_consult_layout);

        // A single vertical LinearLayoutManager is created here and attached to the list when the
        // first adapter is made.
        appointmentsList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);

        visibleItemCount = 0;
        totalRecords = 0;

        //Date listener for start date
        DatePickerDialog.OnDateSetListener startDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                // Starts from the current moment and replaces only the date, so the chosen day
                // keeps today's time of day.
                startCalendar = Calendar.getInstance();
                startCalendar.set(Calendar.YEAR, year);
                startCalendar.set(Calendar.MONTH, monthOfYear);
                startCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy", Locale.getDefault());
                startDateString = dateFormat.format(startCalendar.getTimeInMillis()).concat("T00:00:00");

                updateStartDateText(startCalendar);

                // Reloads only when the end date is not before the start. Otherwise
                // isValidDateRange puts an error on the end date field and the old list stays.
                if (isValidDateRange(endDateLayout, startCalendar, endCalendar)) {
                    endDateLayout.setError("");
                    pageOffset = 0;
                    // Clears the adapter and zeroes loadedCount so paging counts start over for
                    // the new range. Page 0 is then requested with a progress indicator.
                    if (appointmentAdapter != null) {
                        appointmentAdapter.updateData(new JSONArray(),true);
                        appointmentAdapter.notifyDataSetChanged();
                        appointmentsList.invalidate();
                        loadedCount=0;
                    }
                    loadAppointments(true,0);
                }

            }
        };

        // date choose listener for date end
        DatePickerDialog.OnDateSetListener endDateListener = new DatePickerDialog.OnDateSetListener() {
            public void onDateSet(DatePicker view, int year, int monthOfYear,
                                  int dayOfMonth) {

                endCalendar = Calendar.getInstance();
                endCalendar.set(Calendar.YEAR, year);
                endCalendar.set(Calendar.MONTH, monthOfYear);
                endCalendar.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                SimpleDateFormat dateFormat = new SimpleDateFormat("MMM d, yyyy",
                        Locale.getDefault());
                // Same steps as the start listener, applied to the end date. Both listeners check
                // the range and write errors to endDateLayout.
                endDateString = dateFormat.format(endCalendar.getTimeInMillis()).concat("T23:59:59");

                updateEndDateText(endCalendar);

                if (isValidDateRange(endDateLayout, startCalendar, endCalendar)) {
                    endDateLayout.setError("");
                    pageOffset = 0;
                    if (appointmentAdapter != null) {
                        appointmentAdapter.updateData(new JSONArray(),true);
                        appointmentAdapter.notifyDataSetChanged();
                        appointmentsList.invalidate();
                        loadedCount=0;
                    }
                    loadAppointments(true,0);
                }
            }
        };

        startDateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                // Opens the picker only when the finger is lifted. Returning true consumes every
                // touch, so the EditText never receives it.
                if (MotionEvent.ACTION_UP == event.getAction()) {

                    todayCalendar = Calendar.getInstance();
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                            startDateListener,
                            startCalendar.get(Calendar.YEAR),
                            startCalendar.get(Calendar.MONTH),
                            startCalendar.get(Calendar.DAY_OF_MONTH));

                    if (startCalendar == null) {
                        startDateLayout.setError("Please select Date ");
                    } else {
                        // The start date cannot be set later than the moment the picker is opened.
                        dialog.getDatePicker().setMaxDate(todayCalendar.getTimeInMillis());
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources()
                                .getString(R.string.ok), dialog);
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources()
                                .getString(R.string.cancel), dialog);
                        dialog.show();
                        startDateLayout.setError(null);
                    }
                }

                return true;
            }
        });

        endDateEdit.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (MotionEvent.ACTION_UP == event.getAction()) {

                    todayCalendar = Calendar.getInstance();
                    DatePickerDialog dialog = new DatePickerDialog(getActivity(),
                            endDateListener,
                            endCalendar.get(Calendar.YEAR),
                            endCalendar.get(Calendar.MONTH),
                            endCalendar.get(Calendar.DAY_OF_MONTH));

                    if (startCalendar == null) {
                        startDateLayout.setError("Please select Date ");
                    } else {
                        // Limits the end date to the span from the start calendar's moment up to
                        // now.
                        dialog.getDatePicker().setMinDate(startCalendar.getTimeInMillis());
                        dialog.getDatePicker().setMaxDate(Calendar.getInstance().getTimeInMillis());
                        dialog.setButton(AlertDialog.BUTTON_POSITIVE, getResources().getString(R.string.ok)
                                , dialog);
                        dialog.setButton(AlertDialog.BUTTON_NEGATIVE, getResources().getString(R.string.cancel)
                                , dialog);
                        dialog.show();
                        startDateLayout.setError(null);
                    }
                }
                return true;
            }
        });

        appointmentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // Only downward scrolls can trigger a page load.
                if(dy > 0) //check for scroll down
                {
                    visibleItemCount = appointmentsList.getChildCount();


                    firstVisiblePosition = ((LinearLayoutManager)recyclerView.getLayoutManager()).findFirstVisibleItemPosition();

                    // Example: 10 rows loaded, 6 on screen, first visible row 0. Then 10 - 6 = 4,
                    // which is at most 0 + 5, so the next page is considered.
                    if (loadedCount - visibleItemCount <=  (firstVisiblePosition + pageThreshold))
                    {
                        // Stops once every row the server reported has been received.
                        if(loadedCount>totalRecords||loadedCount==totalRecords){
                            return;
                        }
                        // Every page but the last brings 10 rows, so fewer rows than that for
                        // pages 0 to pageOffset means the page last asked for is still on its way.
                        if (loadedCount < (pageOffset + 1) * 10) {
                            return;
                        }
                        // The offset is raised before the request, and the load runs without a
                        // progress indicator.
                        ++pageOffset;
                        loadAppointments(false,pageOffset);
                        // Do pagination.. i.e. fetch new data
                    }
                }
            }
        });

    }

    /**
     * Method used to update UI for end date
     *
     * @param date calender
     */
    private void updateEndDateText(Calendar date) {

        try {
            // Formats with the default locale and time zone, whereas onCreateView fills the same
            // field using AppConstants.LANGUAGE and the app time zone.
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
            endDateEdit.setText(sdf.format(date.getTime()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Method used to update UI for start date
     *
     * @param date calender
     */
    private void updateStartDateText(Calendar date) {

        try {
            SimpleDateFormat sdf = new SimpleDateFormat("MMM d, yyyy");
            startDateEdit.setText(sdf.format(date.getTime()));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * method to compare start date and end date
     *
     * @param endDateLayout   layout
     * @param startCalendar calender to compare
     * @param endCalendar   calender to compare
     * @return boolean
     */
    public boolean isValidDateRange(TextInputLayout endDateLayout, Calendar startCalendar, Calendar endCalendar) {
        boolean isValid = false;
        try {
            Calendar startDate = Calendar.getInstance();
            Calendar endDate = Calendar.getInstance();
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale(AppConstants.LANGUAGE));
            // Formatting to yyyy-MM-dd and parsing back drops the time of day. For example, a
            // start at 18:00 and an end at 09:00 on the same day both become midnight and are
            // valid.
            startDate.setTime(sdf.parse(sdf.format(startCalendar.getTime())));
            endDate.setTime(sdf.parse(sdf.format(endCalendar.getTime())));
            if (endDate.compareTo(startDate) < 0) {
                endDateLayout.setError(getResources().getString(R.string.error_start_date_before_than_end_date));
            } else {
                isValid = true;
            }
        } catch (ParseException e) {
            // A parse failure leaves isValid false, so the caller does not reload.
            e.printStackTrace();
        }
        return isValid;
    }

}
