/*
 * Shows the details of one consultation in a dialog, filled from values packed into an arguments
 * bundle. newInstance stores each value under a string key, and onCreateView reads the same keys
 * back once bindViews has found the text views. Numeric times go through
 * AppUtils.formatDateTimeMillis before display, and the transaction row is hidden when there is no
 * usable transaction ID.
 */
package com.zalvaza.niva.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.util.AppUtils;

public class ConsultDetailsDialogFragment extends DialogFragment {

    private TextView doctorNameText;
    private TextView startTimeText;
    private TextView paymentText;
    private TextView transactionDateText;
    private TextView transactionIdText;
    private TextView durationText;
    private TextView lastModifiedText;
    private LinearLayout transactionIdLayout;

    public ConsultDetailsDialogFragment() {}

    /**
     * Builds a new fragment rather than configuring this one, so it can be called on any instance.
     * The keys written here must match those read in onCreateView exactly, or the matching field
     * stays empty.
     */
    public ConsultDetailsDialogFragment newInstance(String consultantName,
                                                    String timeTitle, long transcationTime, String transcationId,
                                                    long lastMedicalFormUpdated, int payment, String startTime, String endTime) {

        ConsultDetailsDialogFragment fragment = new ConsultDetailsDialogFragment();
        Bundle args = new Bundle();
        args.putString("consultantName", consultantName);
        args.putString("timeTitle", timeTitle);
        args.putLong("txnTime", transcationTime);
        args.putString("transactionId", transcationId);
        args.putLong("lastMedicalFormUpdated", lastMedicalFormUpdated);
        args.putInt("payment", payment);
        args.putString("startTime", startTime);
        args.putString("endTime", endTime);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Sets the title of the dialog window that the DialogFragment shows.
        getDialog().setTitle(R.string.consult_information);
        View rootView = inflater.inflate(R.layout.fragment_history_consult_details, container, false);
        // Must run before the bundle is read, because every setText below goes through the fields
        // assigned in bindViews.
        bindViews(rootView);

        Bundle bundle = getArguments();

        // With no arguments the inflated layout is returned with its default text.
        if (bundle != null) {
            String consultantName = bundle.getString("consultantName");
            doctorNameText.setText(getActivity().getResources().getString(R.string.txt_dr, consultantName));

            String timeTitle = bundle.getString("timeTitle");
            startTimeText.setText(timeTitle);

            // The integer payment is passed as a format argument to the doller_text string
            // resource.
            paymentText.setText(getString(R.string.doller_text, bundle.getInt("payment") ));

            String txnTime = AppUtils.formatDateTimeMillis(bundle.getLong("txnTime"));
            transactionDateText.setText(txnTime);

            // Hides the whole transaction row both when the key is missing and when the value is
            // the text "null" in any letter case. Otherwise the ID is shown as given.
            if (bundle.getString("transactionId") == null || bundle.getString("transactionId").equalsIgnoreCase("null")) {
                transactionIdLayout.setVisibility(View.GONE);
            } else {
                transactionIdText.setText(bundle.getString("transactionId"));
            }

            // Shows the start and end strings from the bundle as they are, with no date parsing.
            durationText.setText(getActivity().getResources().getString(R.string.consult_time_interval, bundle.getString("startTime"), bundle.getString("endTime")));

            String lastMedicalFormUpdated = AppUtils.formatDateTimeMillis(bundle.getLong("lastMedicalFormUpdated"));
            lastModifiedText.setText(getActivity().getResources().getString(R.string.last_modified_on, lastMedicalFormUpdated));
        }

        return rootView;
    }

    /**
     * Connect views with their objects
     *
     * @param rootView view
     */
    private void bindViews(View rootView) {

        // Loads the font from assets on every call. It is applied to the seven text views but not
        // to the transaction layout.
        Typeface robotoRegular = Typeface.createFromAsset(getContext().getAssets(), getString(R.string.roboto_font_txt));

        doctorNameText = (TextView) rootView.findViewById(R.id.doctor_name_txt_view);
        startTimeText = (TextView) rootView.findViewById(R.id.start_event_time_txt_view);
        paymentText = (TextView) rootView.findViewById(R.id.payment_txt_view);
        transactionDateText = (TextView) rootView.findViewById(R.id.transaction_date_txt_view);
        transactionIdText = (TextView) rootView.findViewById(R.id.transaction_id_txt_view);
        durationText = (TextView) rootView.findViewById(R.id.duration_txt_view);
        lastModifiedText = (TextView) rootView.findViewById(R.id.last_edited_txt_view);
        transactionIdLayout = (LinearLayout) rootView.findViewById(R.id.layoutTransactionId);

        doctorNameText.setTypeface(robotoRegular);
        startTimeText.setTypeface(robotoRegular);
        paymentText.setTypeface(robotoRegular);
        transactionDateText.setTypeface(robotoRegular);
        transactionIdText.setTypeface(robotoRegular);
        durationText.setTypeface(robotoRegular);
        lastModifiedText.setTypeface(robotoRegular);
    }
}
