/*
 * Shows the last check before payment in the booking flow, built from the host DashboardActivity's
 * appointmentDetails. populateSummary fills the confirm_appointment template and wires the next
 * button to openPaymentStep. openPaymentStep swaps in the credit card fragment on the back stack.
 * The host must be a DashboardActivity whose appointmentDetails already holds a date and a
 * consultant.
 */
package com.zalvaza.niva.fragment;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.model.BookAppointmentDetails;
import com.zalvaza.niva.util.AppUtils;

/**
 * Book an appointment: appointment summary
 */
public class AppointmentSummaryFragment extends Fragment {
    public AppointmentSummaryFragment() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ( ((DashboardActivity)getActivity()) ).getSupportActionBar().show();

         View v = inflater.inflate(R.layout.fragment_book_appointment_appointment_summary, container, false);

        Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Regular.ttf");

        populateSummary(v);
        return v;
    }

    /**
     * Both the title and the details come from casting the host activity, so this fragment works
     * only inside DashboardActivity.
     */
    private void populateSummary(View view) {
        ((DashboardActivity)getActivity()).setActionBarTitle(getResources().getString(R.string.check_summary));
        BookAppointmentDetails details = ( ((DashboardActivity) getActivity()) ).appointmentDetails;
        String formattedAppointmentDate = AppUtils.formatLongDate(details.getDate());
        String formattedAppointmentTime;
        // A 24-hour time is used only on KitKat or older when the locale uses 24-hour time; every
        // newer version goes through formatTime12h.
        if (android.os.Build.VERSION.SDK_INT <= android.os.Build.VERSION_CODES.KITKAT
                && AppUtils.usesTwentyFourHourLocale()) {
            formattedAppointmentTime = AppUtils.formatTime24h(details.getDate());
        } else {
            formattedAppointmentTime = AppUtils.formatTime12h(details.getDate());
        }

        // Placeholders {0} to {3} become the bold name, time, date and price; only the consultant
        // name is HTML-escaped before Html.fromHtml renders the text.
        String text = getResources().getString(R.string.confirm_appointment);
        text = text.replace("{0}", ("<b>" + TextUtils.htmlEncode(details.getConsultant().getConsultantName()) + "</b>"));
        text = text.replace("{1}", ("<b>" + formattedAppointmentTime + "</b>"));
        text = text.replace("{2}", ("<b>" + formattedAppointmentDate + "</b>"));
        // The price is divided by 100 because parseFreeSlots in the date step stores
        // consultantPrice times 100, so a server price of 50 kept as 5000 is shown as 50.
        text = text.replace("{3}", ("<b>" + (details.getConsultant().getConsultantPrice()/100) + "</b>"));

        TextView appointmentSummary = view.findViewById(R.id.appointment_summary);
        appointmentSummary.setMovementMethod(new ScrollingMovementMethod());

        Button summaryNextButton = view.findViewById(R.id.appointment_summary_next);

        appointmentSummary.setText(Html.fromHtml(text));
        summaryNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openPaymentStep();
            }
        });
    }

    private void openPaymentStep() {
        try {
            ( ((DashboardActivity) getActivity()) ).setActionBarTitle(getResources().getString(R.string.payment));
            BookAppointmentCreditCardFragment creditCardFragment = new BookAppointmentCreditCardFragment();
            FragmentManager fm = getActivity().getSupportFragmentManager();
            FragmentTransaction fragmentTransaction = fm.beginTransaction();
            // Put on the back stack so that pressing back returns to this summary.
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.replace(R.id.fragment_container, creditCardFragment);
            fragmentTransaction.commit();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
