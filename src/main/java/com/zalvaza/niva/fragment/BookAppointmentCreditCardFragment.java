/*
 * Loads the user's saved cards when the view is built, shows them through CreditCardAdapter with
 * this fragment as the selection listener, and enables the pay button only once a card has status
 * true. The cards list is the shared state: fetchCards replaces it, onCardSelected flags one entry
 * in it, and pay reads the flagged entry through selectedCard. Paying posts the consultant, date,
 * time, card id and afflictions from the host DashboardActivity's appointmentDetails. On a 200
 * status the details are cleared and a fresh DashboardActivity replaces the current one; otherwise
 * the server's message is shown and the details are kept.
 */
package com.zalvaza.niva.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.Request;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.adapter.CreditCardAdapter;
import com.zalvaza.niva.listener.CardSelectionListener;
import com.zalvaza.niva.model.BookAppointmentDetails;
import com.zalvaza.niva.model.CreditCardDetails;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Locale;

/**
 * Book an appointment: payment. Lists the saved cards, and pays for the appointment in the
 * activity's appointmentDetails with the selected one.
 */
public class BookAppointmentCreditCardFragment extends Fragment implements CardSelectionListener {

    private ListView cardList;
    private TextView noCardText;
    private Button payButton;
    /**
     * Starts empty, so selectedCard returns null and onCardSelected loops over nothing until the
     * fetch answers; fetchCards assigns a new list rather than filling this one.
     */
    private ArrayList<CreditCardDetails> cards = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_book_appointment_credit_card, container, false);
        cardList = (ListView) view.findViewById(R.id.credit_card_recycler_view);
        noCardText = (TextView) view.findViewById(R.id.no_card_txt_view);
        payButton = (Button) view.findViewById(R.id.pay_btn);
        // Starts disabled because pay dereferences selectedCard(), which is null until some card
        // has status true.
        payButton.setEnabled(false);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pay();
            }
        });
        fetchCards();
        return view;
    }

    private void fetchCards() {
        ApiClient.isNetworkAvailable(getActivity());
        ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String result) throws JSONException {
                // Gson maps the response's "cards" array onto CreditCardDetails; a status already
                // true in the response preselects that card, and a missing "cards" key throws
                // JSONException out of the callback.
                cards = new Gson().fromJson(new JSONObject(result).getJSONArray("cards").toString(),
                        new TypeToken<ArrayList<CreditCardDetails>>() { }.getType());
                noCardText.setVisibility(cards.isEmpty() ? View.VISIBLE : View.GONE);
                cardList.setAdapter(new CreditCardAdapter(getActivity(), BookAppointmentCreditCardFragment.this, cards));
                // Enables paying straight away when the server's data already flags a card.
                payButton.setEnabled(selectedCard() != null);
            }
        }, getActivity());
        apiClient.requestJson(Request.Method.POST, "restPatient/fetchCreditCards", new JSONObject(), true,
                getResources().getString(R.string.payment));
    }

    /**
     * Returns the first card whose status is true, or null; if several are flagged, the earliest
     * in the list wins.
     */
    private CreditCardDetails selectedCard() {
        for (CreditCardDetails card : cards) {
            if (card.isStatus()) {
                return card;
            }
        }
        return null;
    }

    @Override
    public void onCardSelected(int position, View view) {
        // Flags only the tapped position and clears every other one; for example, tapping 2 of 4
        // cards leaves the statuses false, false, true, false.
        for (int i = 0; i < cards.size(); i++) {
            cards.get(i).setStatus(i == position);
        }
        ((CreditCardAdapter) cardList.getAdapter()).notifyDataSetChanged();
        payButton.setEnabled(true);
    }

    /**
     * One call books the appointment and charges the selected card; a refused payment books
     * nothing.
     */
    private void pay() {
        // The host activity must be a DashboardActivity, since the booking details are read from
        // it.
        final BookAppointmentDetails details = ((DashboardActivity) getActivity()).appointmentDetails;
        JSONObject body = new JSONObject();
        try {
            body.put("consultantID", details.getConsultant().getConsultantID());
            // Date and time are sent separately: the date through AppUtils.formatIsoDate, and the
            // time as a 12-hour clock with Locale.US, so 14:05 becomes "02:05 PM" in English
            // whatever the device language.
            body.put("date", AppUtils.formatIsoDate(details.getDate().getTime()));
            body.put("time", new SimpleDateFormat("hh:mm a", Locale.US).format(details.getDate().getTime()));
            body.put("cardId", selectedCard().getCardId());
            body.put("afflictions", new JSONObject(details.getAfflictions()));
        } catch (JSONException e) {
            // If the body can't be built, nothing is sent and the user sees no message.
            e.printStackTrace();
            return;
        }
        ApiClient.isNetworkAvailable(getActivity());
        ApiClient apiClient = new ApiClient(new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String result) throws JSONException {
                JSONObject response = new JSONObject(result);
                // optInt reads a missing status as 0, so anything but an explicit 200 counts as
                // refused; appointmentDetails is left as it is, so the user can pick another card
                // and try again.
                if (response.optInt("status") != 200) {
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.payment))
                            .setMessage(response.optString("message"))
                            .setPositiveButton(R.string.ok, null).create();
                    AppUtils.styleDialogButtons(alertDialog, getActivity());
                    alertDialog.show();
                    return;
                }
                // The shared booking details are cleared before leaving, so the next booking
                // starts empty.
                details.clearAllFields();
                startActivity(new Intent(getActivity(), DashboardActivity.class));
                getActivity().finish();
            }
        }, getActivity());
        apiClient.requestJson(Request.Method.POST, "restSchedule/bookAppointmentWithCard", body, true,
                getResources().getString(R.string.payment));
    }
}
