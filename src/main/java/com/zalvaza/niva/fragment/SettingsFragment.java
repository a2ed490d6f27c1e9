/*
 * Shows the settings menu: the user's name and ID from the static AppConstants fields, plus a row
 * for each action. Most rows swap another fragment into fragment_container and add the change to
 * the back stack, so Back returns here. The language row starts ChooseLanguageActivity instead,
 * and the notification row only shows a coming-soon dialog. The change-password row opens
 * ResetPasswordFragment with "isChangePassword" set to true, which switches that fragment to its
 * change flow.
 */
package com.zalvaza.niva.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zalvaza.niva.R;
import com.zalvaza.niva.activity.ChooseLanguageActivity;
import com.zalvaza.niva.activity.ConsultActivity;
import com.zalvaza.niva.activity.DashboardActivity;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;

import net.midanex.sdk.Call;
import net.midanex.sdk.Rtcc;

public class SettingsFragment extends Fragment {

    private TextView doctorNameText;
    private TextView doctorIdText;
    private TextView notificationText;
    private TextView languageText;
    private TextView helpText;
    private TextView aboutUsText;
    private TextView licensesText;
    private TextView changePasswordText;
    private TextView profileText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        initViews(view);

        return view;
    }

    private void initViews(View view) {
        doctorNameText = (TextView) view.findViewById(R.id.doctor_name_txt_view);
        doctorIdText = (TextView) view.findViewById(R.id.doctor_id_txt_view);
        notificationText = (TextView) view.findViewById(R.id.notification_txt_view);
        languageText = (TextView) view.findViewById(R.id.language_txt_view);
        profileText = (TextView) view.findViewById(R.id.profile_txt_view);
        helpText = (TextView) view.findViewById(R.id.help_txt_view);
        aboutUsText = (TextView) view.findViewById(R.id.about_us_txt_view);
        licensesText = (TextView) view.findViewById(R.id.licenses_txt_view);
        changePasswordText = (TextView) view.findViewById(R.id.change_password_txt_view);

        // Read when the view is built, so the text shows whatever AppConstants held at that moment
        // and is not refreshed later.
        doctorNameText.setText(AppConstants.userFullName);
        doctorIdText.setText(AppConstants.userID);

        notificationText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Informational only: the callback ignores the result, and an empty second button
                // label is passed.
                AppUtils.showConfirmDialog(getContext(), getContext().getString(R.string.coming_soon),
                        getString(R.string.coming_soon_message),
                        getContext().getResources().getString(R.string.ok), "", false,
                        new DialogCallback() {
                            @Override
                            public void onResult(boolean confirmed) {

                            }
                        });
            }
        });

        languageText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Final because the dialog's button listener below adds the extra and starts the
                // activity later.
                final Intent intent = new Intent(getActivity(), ChooseLanguageActivity.class);
                FragmentActivity activity = getActivity();
                if (activity instanceof DashboardActivity) {
                    // The "Settings" extra tells the language screen which host it was opened
                    // from.
                    intent.putExtra("Settings", "Dashboard");
                    startActivity(intent);
                }
                // In the consult host, an active call must end before the language screen opens.
                // With a call, a Yes/No dialog asks first and Yes hangs up and disconnects; with
                // none, the screen opens directly.
                if (activity instanceof ConsultActivity) {
                    final Call call = Rtcc.instance().call().get();
                    if (call != null) {
                        AlertDialog alertDialog = new AlertDialog.Builder(getContext())
                                .setTitle(getResources().getString(R.string.language_select_alert_dialog_title))
                                .setMessage(getResources().getString(R.string.language_select_alert_dialog_title_msg))
                                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        call.hangup();
                                        Rtcc.instance().disconnect();
                                        intent.putExtra("Settings", "Consult");
                                        startActivity(intent);
                                    }
                                })
                                .setNegativeButton(R.string.no, null).create();
                        AppUtils.styleDialogButtons(alertDialog, getContext());
                        alertDialog.show();
                    } else {
                        intent.putExtra("Settings", "Consult");
                        startActivity(intent);
                    }
                }
            }
        });

        profileText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ProfileFragment profileFragment = new ProfileFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, profileFragment);
                // Because of addToBackStack, Back, or the pop that ProfileFragment does after a
                // successful update, returns to this menu.
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        helpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HelpFragment helpFragment = new HelpFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, helpFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });


        aboutUsText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AboutUsFragment aboutUsFragment = new AboutUsFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, aboutUsFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        licensesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                LicenseListFragment licenseListFragment = new LicenseListFragment();
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, licenseListFragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });

        changePasswordText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Fragment fragment = new ResetPasswordFragment();
                Bundle args = new Bundle();
                // ResetPasswordFragment reads this flag in onCreateView. Without it, that fragment
                // would use its reset flow, whose cancel button goes to the login screen.
                args.putBoolean("isChangePassword", true);
                fragment.setArguments(args);
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.fragment_container, fragment);
                transaction.addToBackStack(null);
                transaction.commit();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        // The title is set for either host activity; any other host is left unchanged.
        if (activity instanceof DashboardActivity) {
            ((DashboardActivity) activity)
                    .setActionBarTitle(activity.getResources().getString(R.string.title_settings));
        }
        if (activity instanceof ConsultActivity) {
            ((ConsultActivity) activity)
                    .setActionBarTitle(activity.getResources().getString(R.string.title_settings));
        }
    }
}
