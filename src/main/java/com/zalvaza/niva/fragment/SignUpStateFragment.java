/*
 * Runs the state step of sign-up with a spinner of states, using a parallel array of keys so that
 * a chosen position maps to a state code. The spinner listener records the code and the display
 * name. The next button checks that a state is chosen, saves both values to the static
 * LoginActivity.signUpModel and moves to SignUpPasswordFragment; the previous button saves them
 * unchecked and moves to SignUpEmailFragment. onCreateView builds the views, restores any saved
 * state and then trims the message, in that order, because restoring relies on the keys and views
 * that initViews sets up.
 */
package com.zalvaza.niva.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.LoginActivity;
import com.zalvaza.niva.util.InputValidator;

import fr.ganfra.materialspinner.MaterialSpinner;

public class SignUpStateFragment extends Fragment {

    /**
     * Codes from states_spinner_keys, read at the same index as the display names in
     * states_spinner_values.
     */
    private String[] stateKeys;
    private MaterialSpinner stateSpinner;
    /**
     * Set only in onItemSelected, so it stays null until the spinner reports a selection; the
     * previous button saves it even then.
     */
    private String selectedStateCode;
    private String selectedStateDisplayName;
    private TextView stateMessageView;
    private Typeface typeface;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView =
                inflater.inflate(R.layout.fragment_sign_up_state, container, false);
        typeface = Typeface.createFromAsset(getContext().getAssets(),
                getString(R.string.roboto_font_txt));
        initViews(rootView);
        restoreSelectedState();
        // Runs after restoreSelectedState, so it sees the message text that restoring has just
        // set.
        trimStateMessagePlaceholder();
        return rootView;
    }

    /**
     * Cuts the state message off at an unfilled "%1$s" placeholder.
     */
    private void trimStateMessagePlaceholder() {
        try {
            String oldText = stateMessageView.getText().toString();
            int index = oldText.indexOf("%1$s");
            // index > 0 leaves the text unchanged both when the placeholder is absent (-1) and
            // when it is at the very start (0); for example, "State: %1$s" becomes "State: ".
            if (index > 0) {
                String newText = oldText.substring(0, index);
                stateMessageView.setText(newText);
            }
        } catch (Exception exc) {
            exc.printStackTrace();
        }
    }

    /**
     * Restores the state stored in the sign-up model to the spinner and message.
     */
    private void restoreSelectedState() {
        String state = LoginActivity.signUpModel.getState();
        // An empty state, or the literal "select state" in any case, counts as nothing chosen: the
        // message gets a single space in place of a name and the spinner is not touched.
        if (TextUtils.isEmpty(state) || "select state".equalsIgnoreCase(state)) {
            stateMessageView.setText(getActivity().getResources().getString(R.string.state_message, " "));
            return;
        }
        selectedStateDisplayName = LoginActivity.signUpModel.getStateDisplayName();
        String[] stateValues = getResources().getStringArray(R.array.states_spinner_values);
        // The loop runs over the length of the values array but indexes stateKeys, so the two
        // arrays must have the same length. Each matching key sets the spinner to position i + 1,
        // so key index 0 selects position 1, and a later match overrides an earlier one.
        for(int i = 0; i < stateValues.length; i++) {
            if (state.equalsIgnoreCase(stateKeys[i])) {
                stateSpinner.setSelection(i + 1, true);
            }
        }
        // The name shown comes from the saved model, not from the spinner.
        stateMessageView.setText(getActivity().getResources().getString(R.string.state_message, selectedStateDisplayName));
    }

    private void initViews(final View rootView) {
        stateMessageView = (TextView) rootView.findViewById(R.id.tv_state_msg);
        stateMessageView.setTypeface(typeface);


        Button previousBtn = (Button) rootView.findViewById(R.id.previous_btn);
        previousBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saved without checking, so a null or unchanged selection is written back as it
                // is.
                LoginActivity.signUpModel.setState(selectedStateCode);
                LoginActivity.signUpModel.setStateDisplayName(selectedStateDisplayName);
                SignUpEmailFragment signUpEmailFragment = new SignUpEmailFragment();
                RelativeLayout relativeLayout =
                        (RelativeLayout) rootView.findViewById(R.id.constraint_layout);
                relativeLayout.removeAllViews();
                FragmentManager fragmentManager =
                        getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fragmentManager.beginTransaction();
                ft.replace(R.id.constraint_layout, signUpEmailFragment);
                ft.commit();
            }
        });

        previousBtn.setTypeface(typeface);

        Button nextBtn = (Button) rootView.findViewById(R.id.next_btn);
        nextBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isValid;

                //Validations
                isValid = !new InputValidator().isPlaceholderSelected(stateSpinner,
                        getResources().getString(R.string.state_default_value),
                        getResources().getString(R.string.error_state_not_selected));
                if (isValid) {
                    LoginActivity.signUpModel.setState(selectedStateCode);
                    LoginActivity.signUpModel.setStateDisplayName(selectedStateDisplayName);
                    SignUpPasswordFragment signUpPasswordFragment = new SignUpPasswordFragment();
                    RelativeLayout relativeLayout =
                            (RelativeLayout) rootView.findViewById(R.id.constraint_layout);
                    relativeLayout.removeAllViews();
                    FragmentManager fragmentManager =
                            getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fragmentManager.beginTransaction();
                    ft.replace(R.id.constraint_layout, signUpPasswordFragment);
                    ft.commit();
                }
            }
        });

        nextBtn.setTypeface(typeface);

        stateSpinner = (MaterialSpinner) rootView.findViewById(R.id.states_spinner);
        stateKeys = getResources().getStringArray(R.array.states_spinner_keys);

        // The adapter shows the display values, and stateKeys supplies the code for the same
        // index.
        ArrayAdapter<String> stateAdapter =
                new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                getResources().getStringArray(R.array.states_spinner_values));
        stateAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        stateSpinner.setAdapter(stateAdapter);

        stateSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long id) {
                // An invalid position is skipped; any other position is used directly as the index
                // into stateKeys.
                if (position != AdapterView.INVALID_POSITION) {
                    selectedStateCode = stateKeys[position];
                    selectedStateDisplayName = adapterView.getItemAtPosition(position).toString();
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
    }
}
