/*
 * Lets the patient pick a day and a free time slot while booking. fetchFreeSlots posts the chosen
 * day's range and stores the freeSlots response. showTimeSlots then turns it into
 * availableTimeSlots and the grid adapter through buildTimeSlotList, hasFreeSlots and
 * parseFreeSlots. Tapping a card calls onCardSelected, which highlights it, writes the day and
 * time into the host DashboardActivity's appointmentDetails and shows the proceed button.
 * Proceeding stores the slot index and opens afflictions in the chosen-doctor flow, otherwise
 * consultant selection. The first fetch runs only after showStateDialogIfMissing finds a stored
 * state value.
 */
package com.zalvaza.niva.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.AvailableTimeSlotAdapter;
import com.zalvaza.niva.listener.CardSelectionListener;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.model.AvailableTimeSlot;
import com.zalvaza.niva.model.Consultant;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.PreferenceStore;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Book an appointment: date and time slot picker fragment
 */
public class SelectDateFragment extends Fragment
        implements CardSelectionListener {

    /**
     * The proceed button is hidden by each new fetch until a slot is tapped, and its text then
     * becomes the chosen day and time.
     */
    private Button btnAppointmentDate, btnProceedStepTwo;
    /**
     * Set only from the arguments, and added to the slot request only when
     * isSearchDoctorAppointment is true.
     */
    private String consultantID;
    private TextView tvSelectedDayOne;    // Selected date text
    private GridView gvFirstAvailableSlotList;
    private AvailableTimeSlotAdapter availableTimeSlotAdapter;
    /**
     * Raw freeSlots array from the last response that had one; starts empty so hasFreeSlots finds
     * no slots before the first response.
     */
    private JSONArray freeSlotsJsonArray;
    private LinearLayout llDayOneContainer, mGridViewContainer, mGridViewNoTimeSlotLayoutOne;
    /**
     * Parsed slots behind the grid; onCardSelected and openConsultantSelection index it with
     * selectedGridItemOnePosition, so it must be filled before a card is tapped or the user
     * proceeds.
     */
    private ArrayList<AvailableTimeSlot> availableTimeSlots;
    /**
     * Cached in onCreate, when the fragment is already attached, and used for titles and
     * appointmentDetails.
     */
    private DashboardActivity dashboardActivity;
    /**
     * Index of the highlighted slot; it is 0 before anything is chosen and is reset to 0 for each
     * new list.
     */
    private int selectedGridItemOnePosition = 0;
    /**
     * True when the arguments say the booking started from a chosen doctor; it changes the request
     * body, the parsing and the next step.
     */
    private boolean isSearchDoctorAppointment = false;

    public SelectDateFragment() {

    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        freeSlotsJsonArray = new JSONArray();
        dashboardActivity = (DashboardActivity)getActivity();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_select_date, container, false);

        bindViews(v);
        dashboardActivity.setActionBarTitle(getResources().getString(R.string.pick_a_time));

        Calendar cal = Calendar.getInstance();

        // Arguments are read before the first fetch so the consultant filter already applies to
        // it; without arguments the general flow is used.
        Bundle bundle = getArguments();
        if (bundle != null){
            isSearchDoctorAppointment = bundle.getBoolean("isSearchDoctorAppointment");
            consultantID = bundle.getString("consultantID");
        }

        // Today's slots are fetched only when a state value is stored; otherwise a dialog offers
        // the profile screen and the grid stays as inflated.
        if(!showStateDialogIfMissing())
            fetchFreeSlots(cal);

        return v;
    }

    /**
     * Method for finding views and adding events listeners to them
     *
     * @param v fragment's view
     */
    private  void bindViews(View v)
    {
        btnAppointmentDate = v.findViewById(R.id.btnAppointmentDate);
        btnProceedStepTwo = v.findViewById(R.id.btnProceedStepTwo);
        tvSelectedDayOne = v.findViewById(R.id.tvSelectedDayOne);
        gvFirstAvailableSlotList = v.findViewById(R.id.gvFirstAvailableSlotList);
        llDayOneContainer = v.findViewById(R.id.llDayOneContainer);

        mGridViewContainer = v.findViewById(R.id.gridViewContainer);
        mGridViewNoTimeSlotLayoutOne = v.findViewById(R.id.gridViewNoTimeSlot);

        // Pick appointment date
        btnAppointmentDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The picker opens on today rather than on the day last chosen, and its minimum
                // date is now, so no earlier day can be picked.
                final Calendar cal = Calendar.getInstance();

                DatePickerDialog dpd = DatePickerDialog.newInstance(new DatePickerDialog.OnDateSetListener() {

                    @Override
                    public void onDateSet(DatePickerDialog view, int year, int monthOfYear, int dayOfMonth) {
                        {
                            // Only year, month and day are changed; the hour and minute stay as
                            // they were when the button was clicked.
                            cal.set(Calendar.YEAR, year);
                            cal.set(Calendar.MONTH, monthOfYear);
                            cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);

                            fetchFreeSlots(cal);
                        }
                    }
                    }, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));

                dpd.setYearRange(Calendar.getInstance().get(Calendar.YEAR), 2090);

                Calendar minDate= Calendar.getInstance();
                minDate.setTime(new Date());
                dpd.setMinDate(minDate);
                dpd.setAccentColor(getResources().getColor(R.color.colorPrimaryDark));
                dpd.setOkText(getResources().getString(R.string.ok));
                dpd.setCancelText(getResources().getString(R.string.cancel));
                dpd.show(getActivity().getFragmentManager(), "Date Picker Tag");
            }
        });

        // Proceed to next step
        btnProceedStepTwo.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The chosen index is saved into appointmentDetails before leaving.
                dashboardActivity.appointmentDetails.setGridItemPosition(selectedGridItemOnePosition);
                if(isSearchDoctorAppointment)
                    openAfflictions();
                else
                    openConsultantSelection();
            }
        });
    }

    /**
     * Method to fetch free time slots for the chosen date
     *
     * @param cal date selected by user for appointment
     */
    private void fetchFreeSlots(Calendar cal)
    {
        try {
            // Shows and stores the day first, so appointmentDetails holds the day even when no
            // slot is picked or the request fails.
            showSelectedDate(cal);
            // Every time a new date is selected the proceed button has to be hidden till the user
            // selects a time from the time slot grid
            btnProceedStepTwo.setVisibility(View.GONE);

            String selectedAppointmentDate = AppUtils.formatIsoDate(cal.getTime());

            JSONObject jObjSendData = new JSONObject();
            JSONObject data = new JSONObject();
            JSONArray jsonArrayStart = new JSONArray();
            JSONArray jsonArrayEnd = new JSONArray();
            // The day runs from its first to its last second with a +00:00 offset, and each bound
            // goes in a one-element array.
            jsonArrayStart.put(selectedAppointmentDate + "T00:00:00+00:00");
            jsonArrayEnd.put(selectedAppointmentDate + "T23:59:59+00:00");
            data.accumulate("start", jsonArrayStart);
            data.accumulate("end", jsonArrayEnd);

            // Only the chosen-doctor flow narrows the request to one consultant.
            if(isSearchDoctorAppointment)
                data.accumulate("consultantID", consultantID);

            jObjSendData.put("data", data);

            ApiClient.isNetworkAvailable(getActivity());

            ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String result) {
                    try {
                        JSONObject responseJsonObj = new JSONObject(result);
                        // A missing freeSlots key or malformed JSON lands in the catch and shows
                        // the no-slot layout, the same as an empty array.
                        freeSlotsJsonArray = responseJsonObj.getJSONArray("freeSlots");
                        if (freeSlotsJsonArray.length() > 0) {
                            mGridViewContainer.setVisibility(View.VISIBLE);
                            mGridViewNoTimeSlotLayoutOne.setVisibility(View.GONE);
                            showTimeSlots();
                        } else {
                            mGridViewContainer.setVisibility(View.GONE);
                            mGridViewNoTimeSlotLayoutOne.setVisibility(View.VISIBLE);
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        mGridViewContainer.setVisibility(View.GONE);
                        mGridViewNoTimeSlotLayoutOne.setVisibility(View.VISIBLE);
                    }
                }
            }, getActivity());

            apiClient.requestJson(Request.Method.POST, "restSchedule/fetchFreeMeetNowSlotsAccordingToRange",
                    jObjSendData, true, getResources().getString(R.string.request_to_server_to_fetch_time_slots));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Method to open the afflictions step
     */
    private void openAfflictions()
    {
        // Used in the chosen-doctor flow, where parseFreeSlots has already put a consultant into
        // appointmentDetails, so no consultant list is handed over.
        try {
            ((DashboardActivity) getActivity()).setActionBarTitle(getResources().getString(R.string.afflictions));
            AfflictionsFragment afflictionsFragment = new AfflictionsFragment();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fragment_container, afflictionsFragment);
            fragmentTransaction.commit();

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }


    /**
     * Method to open the consultant selection for the selected time slot
     */
    private void openConsultantSelection()
    {
        try {
            // The consultants of the slot at the saved index go to the new fragment, so
            // availableTimeSlots must be filled when the user proceeds.
            ConsultantFragment consultantFragment = new ConsultantFragment();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fragment_container, consultantFragment);
            dashboardActivity.setActionBarTitle(getResources().getString(R.string.select_consultant));
            fragmentTransaction.commit();
            consultantFragment.setConsultants(availableTimeSlots.get(selectedGridItemOnePosition).getConsultants());

        }catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method to show available appointment times
     */
    private void showTimeSlots()
    {
        try {
            availableTimeSlots = buildTimeSlotList(); // parse the appointment response
            // The new list has no slot chosen. Resetting the index with it stops onCardSelected
            // from clearing a position past the end of a shorter list (another date, or today's
            // when the view is made again); a cancelled date picker keeps the chosen slot.
            selectedGridItemOnePosition = 0;

            // The adapter gets this fragment as its CardSelectionListener, so taps come back to
            // onCardSelected.
            availableTimeSlotAdapter = new AvailableTimeSlotAdapter(getActivity(), this, availableTimeSlots);
            gvFirstAvailableSlotList.setAdapter(availableTimeSlotAdapter);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Method to return the appointment times
     * @return parsedAvailableTimeSlots
     */
    private ArrayList<AvailableTimeSlot> buildTimeSlotList()
    {

        // hasFreeSlots both tests and parses: it replaces availableTimeSlots, this method returns
        // a copy, and showTimeSlots stores that copy back. When nothing is parsed, the day
        // container and grid are hidden and an empty list is returned.
        ArrayList<AvailableTimeSlot> parsedAvailableTimeSlots = new ArrayList<>();

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

        if(!hasFreeSlots())
        {
            llDayOneContainer.setVisibility(View.GONE);
            mGridViewContainer.setVisibility(View.GONE);
            mGridViewNoTimeSlotLayoutOne.setVisibility(View.VISIBLE);
            layoutParams.weight = 50;
        }
        else
        {
            llDayOneContainer.setVisibility(View.VISIBLE);
            mGridViewContainer.setVisibility(View.VISIBLE);
            mGridViewNoTimeSlotLayoutOne.setVisibility(View.GONE);

            parsedAvailableTimeSlots.addAll(availableTimeSlots);
        }

        return parsedAvailableTimeSlots;
    }

    /**
     * Method to check if free time slots exist and parse them if available
     *
     * @return true or false
     */
    private boolean hasFreeSlots() {

        try {
            if (freeSlotsJsonArray != null && freeSlotsJsonArray.length() > 0) {
                // Assigns the field as a side effect; a parse that yields no slots counts as no
                // free slots.
                availableTimeSlots = parseFreeSlots();

                if (availableTimeSlots != null && !availableTimeSlots.isEmpty())
                    return true;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Method to parse the JSON array fetched from server
     *
     * @return parsedAvailableTimeSlots array
     */
    private ArrayList<AvailableTimeSlot> parseFreeSlots() {
        ArrayList< AvailableTimeSlot> parsedAvailableTimeSlots = new ArrayList<>();

        try {

            // Each object needs time and consultantsList. If one is missing, the loop throws, the
            // outer catch ends parsing and the slots built before it are returned. Items that are
            // not objects are skipped.
            if (freeSlotsJsonArray.length() > 0) {
                for (int i = 0; i < freeSlotsJsonArray.length(); i++) {
                    JSONObject timeSlotJsonObj = freeSlotsJsonArray.optJSONObject(i);
                    if (timeSlotJsonObj != null) {
                        ArrayList<Consultant> consultants = new ArrayList<>();
                        AvailableTimeSlot availableTimeSlot = new AvailableTimeSlot();
                        String time = timeSlotJsonObj.opt("time").toString();
                        JSONArray consultantsListJsonArray =timeSlotJsonObj.optJSONArray("consultantsList");

                        for(int x = 0; x<consultantsListJsonArray.length(); x++) {
                            Consultant consultant = new Consultant();
                            JSONObject consultantJsonObject = consultantsListJsonArray.getJSONObject(x);
                            consultant.setConsultantID(consultantJsonObject.optString("consultantID"));
                            consultant.setPracticeUid(consultantJsonObject.optString("practiceUid"));
                            consultant.setConsultantName(consultantJsonObject.optString("consultantName"));
                            // Stored as the server's consultantPrice times 100, and a missing or
                            // non-numeric value gives 0. Example: 45 becomes 4500, which the
                            // summary step divides back to 45.
                            consultant.setConsultantPrice(consultantJsonObject.optInt("consultantPrice")*100);
                            consultants.add(consultant);
                        }

                        availableTimeSlot.setTime(time);
                        availableTimeSlot.setConsultants(consultants);

                        // In the chosen-doctor flow each slot overwrites appointmentDetails with
                        // its first consultant, so the last slot parsed wins. A slot with an empty
                        // consultant list throws here and stops parsing before that slot is added.
                        if(isSearchDoctorAppointment)
                            ((DashboardActivity) getActivity()).appointmentDetails.setConsultant(consultants.get(0));

                        parsedAvailableTimeSlots.add(availableTimeSlot);
                    }
                }
            }

        } catch (Exception e){
            e.printStackTrace();
        }
        return parsedAvailableTimeSlots;
    }

    // Show which date has been selected
    /**
     * Method to show the date set in the date picker and set the consultation date in the Consultation details object
     *
     * @param c selected date
     */
    private void showSelectedDate(Calendar c)
    {
        try {
            // appointmentDetails gets this day first; onCardSelected later reads it back and sets
            // a new Calendar that also carries the slot time.
            String selectedDate = AppUtils.formatLongDate(c);
            ( ((DashboardActivity) getActivity()) ).appointmentDetails.setDate(c);

            tvSelectedDayOne.setText(selectedDate);
        } catch(Exception e)
        {
            e.printStackTrace();
        }
    }

    // When a grid view item (time slot) is selected
    @Override
    public void onCardSelected(int position, View view) {

            // Remove highlight from other items
            availableTimeSlots.get(selectedGridItemOnePosition).setTimeSlotSelectedByUser(false);
            // The adapter calls this with the tapped position. The old index is cleared before the
            // new one is set, so the old index must be valid in the current list.
            availableTimeSlotAdapter.notifyDataSetChanged();

            // Highlight selected item
            selectedGridItemOnePosition = position;
            availableTimeSlots.get(position).setTimeSlotSelectedByUser(true);

            // Make Proceed button visible
            btnProceedStepTwo.setVisibility(View.VISIBLE);

            // Set date and time in the button text
            String timeString  = availableTimeSlots.get(position).getTime();
            // The button text is the shown day, a comma, and then the slot time as localized by
            // AppUtils.
            String btnTimeStamp = tvSelectedDayOne.getText().toString() + ", " + AppUtils.localizedTimeFromText(timeString);
            btnProceedStepTwo.setText(btnTimeStamp);

            //Update the appointment date in Appointment details object
            try {
                // A slot time such as 02:30 PM joined to the day gives 14:30 of that day, read in
                // the device time zone; Locale.US makes the AM and PM markers parse in English.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd hh:mm a", Locale.US);
                Calendar cal = Calendar.getInstance();
                // Parsing works only if formatIsoDate yields yyyy-MM-dd. On any failure,
                // appointmentDetails keeps the day stored by showSelectedDate.
                String appointmentDateTimeString = AppUtils.formatIsoDate(((DashboardActivity) getActivity()).appointmentDetails.getDate().getTime()) + " " + timeString;
                Date appointmentDate = sdf.parse(appointmentDateTimeString);
                cal.setTime(appointmentDate);
                ((DashboardActivity) getActivity()).appointmentDetails.setDate(cal);
            } catch(Exception e)
            {
                e.printStackTrace();
            }

            // Notified again so the new highlight is drawn.
            availableTimeSlotAdapter.notifyDataSetChanged();
    }

    /**
     * Creates a new instance with the consultant ID and the search flag as arguments
     *
     * @return fragment
     */
    public SelectDateFragment newInstance(String consultantID, boolean isSearch){
        // Called on an existing instance but returns a new fragment whose arguments carry the two
        // keys that onCreateView reads.
        SelectDateFragment fragment = new SelectDateFragment();
        Bundle args = new Bundle();
        args.putString("consultantID",  consultantID);
        args.putBoolean("isSearchDoctorAppointment", isSearch);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Shows a dialog leading to the profile screen when no state is stored.
     *
     * @return true when the dialog is being shown (or the check failed) and the caller should not fetch slots,
     *         false when state is present and slot search should proceed.
     */
    private boolean showStateDialogIfMissing() {
        // Returns true as soon as the dialog is shown, before the user answers. Only a confirmed
        // answer opens ProfileFragment on the back stack, and no fetch follows in either case.
        try {
            if (!hasStoredState()) {
                AppUtils.showConfirmDialog(getActivity(),
                        getString(R.string.find_doctor_dialog_title),
                        getString(R.string.find_doctor_dialog_msg_no_state),
                        getString(R.string.ok), "", false, new DialogCallback() {
                            @Override
                            public void onResult(boolean confirmed) {
                                if (confirmed) {
                                    try {
                                        ProfileFragment profileFragment = new ProfileFragment();
                                        FragmentManager fm = getActivity().getSupportFragmentManager();
                                        FragmentTransaction fragmentTransaction = fm.beginTransaction();
                                        fragmentTransaction.addToBackStack(null);
                                        fragmentTransaction.replace(R.id.fragment_container, profileFragment);
                                        dashboardActivity.setActionBarTitle(getResources().getString(R.string.title_profile));
                                        fragmentTransaction.commit();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        });
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // On failure the slot search is skipped as well
            return true;
        }
        return false;
    }

    /**
     * Checks whether a non-empty state value is stored.
     */
    private boolean hasStoredState() {
        try {
            PreferenceStore preferenceStore = new PreferenceStore(getActivity());
            String state = preferenceStore.getString("state");
            // A null value, an empty string or the text null in any case counts as missing; for
            // example, NULL gives false, and a failed preference read also gives false.
            return state != null && !state.isEmpty() && !state.equalsIgnoreCase("null");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

  }
