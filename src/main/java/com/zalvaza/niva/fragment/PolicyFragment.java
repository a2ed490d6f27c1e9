package com.zalvaza.niva.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaza.niva.R;

/**
 * Fragment class that will display the contents of policy based on argument value
 */
public class PolicyFragment extends Fragment {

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

        // Defines the xml file for the fragment
        View view = inflater.inflate(R.layout.fragment_privacy_policy, container, false);
        // Arguments must be set, because getArguments() is read without a null check.
        TextView messageText = (TextView) view.findViewById(R.id.messageText);
        String message = getArguments().getString("message");

        // Only an exact, case-sensitive "privacyPolicy" shows the privacy policy. Any other value,
        // including a missing one, shows the terms of usage.
        if ("privacyPolicy".equals(message)) {
            // The policy texts are HTML in string resources, so their markup is shown as
            // formatting.
            messageText.setText(Html.fromHtml(getString(R.string.privacy_policy_text)));
        } else {
            messageText.setText(Html.fromHtml(getString(R.string.terms_of_usage_text)));
        }
        return view;
    }
}
