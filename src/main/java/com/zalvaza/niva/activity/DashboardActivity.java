/*
 * Runs the patient home screen. On creation it binds the home buttons, asks for camera and
 * microphone permission, fetches started consults and pending ratings from the server, and arms a
 * one-time feature tour. Most navigation methods clear the fragment back stack and put a single
 * screen into fragment_container, hiding the floating create button and the ratings bottom sheet.
 * onBackPressed and returnToDashboard bring those back. Push notifications arrive as local
 * broadcasts, received only between onResume and onPause, and either reload the consult list or
 * show a snackbar. The back stack count is the shared signal: zero means the bare dashboard, where
 * the ratings sheet may show and Back offers to exit.
 */
package com.zalvaza.niva.activity;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.adapter.ConsultListAdapter;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.fragment.AppointmentCalendarFragment;
import com.zalvaza.niva.fragment.ConsultHistoryFragment;
import com.zalvaza.niva.fragment.FindDoctorFragment;
import com.zalvaza.niva.fragment.MedicalChartFragment;
import com.zalvaza.niva.fragment.OptionMenuFragment;
import com.zalvaza.niva.fragment.RatingsFragment;
import com.zalvaza.niva.fragment.SelectDateFragment;
import com.zalvaza.niva.fragment.SettingsFragment;
import com.zalvaza.niva.model.BookAppointmentDetails;
import com.zalvaza.niva.model.OptionMenuListModel;
import com.zalvaza.niva.model.Ratings;
import com.zalvaza.niva.service.ApiClient;
import com.android.volley.Request;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.PreferenceStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the tour's button (onClick) and as the listener for picks in
 * the slide-up option menu (onOptionSelected).
 */
public class DashboardActivity extends AppCompatActivity implements View.OnClickListener,
        OptionMenuFragment.OptionClickListener {

    private RecyclerView consultsRecyclerView;
    /**
     * Holds the last startedConsults array from the dashboard response. It is null when the
     * response has no such key, because optJSONArray returns null for a missing key.
     */
    private JSONArray startedConsults;
    private BroadcastReceiver pushReceiver;
    /**
     * One-based tour position. onClick switches on the current value and then increments it, so
     * the first click runs step 1.
     */
    private int tourStep = 1;
    private LinearLayout dashboardContainer;
    /**
     * True while the slide-up option menu is taken to be on the back stack. showDashboardList sets
     * it. A pick or a toggle-close clears it. Declining logout sets it back.
     */
    private boolean dashboardListOpen;
    private Bundle savedState;
    /**
     * Cancelled and purged in onDestroy and cancelTimer, but only when not null.
     */
    private Timer timer;
    /**
     * Ratings parsed from the rating information response and sorted newest schedule time first.
     * Element 0 supplies the bottom sheet's name and time.
     */
    private ArrayList<Ratings> ratings;
    private FloatingActionButton createAppointmentButton;
    /**
     * Captured in onCreateOptionsMenu and passed to AppUtils.setMenuIcon to switch the list
     * action's icon.
     */
    private Menu optionsMenu;
    private String logTag = "Dashboard Activity";

    private ConsultListAdapter consultsAdapter;
    /**
     * Static, so it is shared by every instance of the activity. It is set true once a non-empty
     * ratings list arrives and is not reset here. toggleDashboardList reads it to decide whether
     * to re-expand the sheet.
     */
    public static boolean hasRatings = false;
    private CardView bottomSheetCard;
    private TextView consultantNameText;
    private TextView consultTimeText;
    private BottomSheetBehavior bottomSheetBehavior;
    private View bottomSheetView;
    private CoordinatorLayout notificationLayout;
    public ShowcaseView tourView;
    private Button appointmentButton, calendarButton, findDoctorButton;
    /**
     * Toolbar view of the list action. It is looked up in a posted runnable after the menu is
     * inflated, so it stays null until that runnable runs. Tour step 4 targets it.
     */
    private View dashboardMenuItem;
    /**
     * Replaced with a new object each time openBookAppointment runs.
     */
    public BookAppointmentDetails appointmentDetails = new BookAppointmentDetails();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        savedState = savedInstanceState;
        setContentView(R.layout.activity_dashboard);

        final String title = getString(R.string.consults);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        setActionBarTitle(title);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");

        setActionBarTitle(title);
        bindViews();

        if (hasMediaPermissions()) {
            // if media permissions has been already accepted then load consult list
            loadConsults(true);
        } else {
            // else request for permission
            requestMediaPermissions();
        }

        // Back stack is empty at creation, so the Up arrow enabled just above is hidden again
        // here.
        setBackNavigationEnabled(false);

        // The tour is built after bindViews, because its first target is the patient chart button
        // looked up by id.
        setupTour();

        // An extra keyed "Settings" opens the settings screen straight away. onResume skips extras
        // that carry that key.
        Bundle intentExtra = getIntent().getExtras();

        if (intentExtra != null) {
            if (intentExtra.containsKey("Settings"))
                openSettings();
        }

        // Built here but registered only in onResume and unregistered in onPause, so pushes reach
        // this activity only while it is in the foreground.
        pushReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                String page = intent.getStringExtra("page");
                String message = intent.getStringExtra("message");
                String action = intent.getStringExtra("action");

                // The filter registered in onResume matches the same "pushNotification" action.
                if (intent.getAction().equals("pushNotification")) {

                    // A dashboard page reloads consults without a progress indicator, and shows
                    // the message only when the action names the patientDashboard endpoint. A
                    // consult page reloads without a message. Any other page only shows the
                    // message.
                    switch (page) {
                        case "dashboard":
                            if (action.equals("restPatient/patientDashboard")) {
                                loadConsults(false);
                                showSnackbar(message);
                            }
                            break;
                        case "consult":
                            loadConsults(false);
                            break;
                        default:
                            showSnackbar(message);
                            break;
                    }
                }
            }
        };

        // Fires after each commit or pop. When the stack reaches zero, meaning the bare dashboard
        // is showing, ratings are fetched again so the bottom sheet can reappear.
        getSupportFragmentManager().addOnBackStackChangedListener(
                new FragmentManager.OnBackStackChangedListener() {

                    @Override
                    public void onBackStackChanged() {
                        // Update your UI here.
                        FragmentManager fm = getSupportFragmentManager();

                        if (fm != null) {
                            if (fm.getBackStackEntryCount() == 0) {
                                loadRatings();
                            }
                        }
                    }
                });
    }

    @Override
    protected void onStart() {
        super.onStart();

        // The Up arrow shows only when a screen is stacked, for example when the activity comes
        // back to the foreground with a fragment still open.
        boolean backNavEnabled = (getSupportFragmentManager().getBackStackEntryCount() != 0);

        setBackNavigationEnabled(backNavEnabled);

        AppUtils.hideKeyboard(this);

        // Runs on every start. A first launch with permissions already granted therefore requests
        // consults twice, once from onCreate and once here.
        loadConsults(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The timer may never have been created, so it is only cancelled when present.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The toolbar Up arrow follows the same depth-based path as the hardware Back button.
        onBackPressed();
        return true;
    }


    /**
     * Branches on back stack depth. At 0 it asks whether to exit. At exactly 1 it returns to the
     * dashboard, asking for confirmation first on the booking screen. At 2 it special-cases the
     * search and filter screens. Deeper stacks pop one entry and keep Up visible.
     */
    @Override
    public void onBackPressed() {
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            // Yes finishes the activity. No has no listener and only dismisses the dialog.
            AlertDialog alertDialog = new AlertDialog.Builder(this)
                    .setTitle(getResources().getString(R.string.exit_application_alert_title))
                    .setMessage(getResources().getString(R.string.exit_application_alert_message))
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    }).setNegativeButton(R.string.no, null).create();
            AppUtils.styleDialogButtons(alertDialog, this);
            alertDialog.show();

        } else {
            // Inside this branch the count is at least 1, so this test means exactly one stacked
            // entry.
            if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                Fragment fragment =
                        getSupportFragmentManager().findFragmentByTag("dashboard_list_fragment");
                // The tag "dashboard_list_fragment" is used both by the slide-up option menu and
                // by the medical chart screen. Either one being visible resets the menu icon.
                if (fragment != null && fragment.isVisible()) {
                    AppUtils.setMenuIcon(getBaseContext(), optionsMenu, false);
                }
                fragment =
                        getSupportFragmentManager().findFragmentByTag("book_appointment_fragment");
                // Leaving the booking screen discards the booking, so the user is asked first.
                // Only a yes returns to the dashboard.
                if (fragment != null && fragment.isVisible()) {
                    AppUtils.showConfirmDialog(
                            DashboardActivity.this,
                            DashboardActivity.this.getResources().getString(R.string.cancel),
                            DashboardActivity.this.getResources().getString(
                                    R.string.book_appointment_select_date_confirm_dialog_msg),
                            getResources().getString(R.string.yes),
                            getResources().getString(R.string.no), false, new DialogCallback() {
                                @Override
                                public void onResult(boolean isOk) {
                                    if (isOk) {
                                        returnToDashboard();
                                    }
                                }
                            });
                    // This early return also skips hideKeyboardSafely at the end of the method.
                    return;
                }
                // returnToDashboard restores the home views and pops the single entry.
                returnToDashboard();
            } else if (getSupportFragmentManager().getBackStackEntryCount() == 2) {
                Fragment searchFragment =
                        getSupportFragmentManager().findFragmentByTag("search_book_appointment_fragment");
                Fragment filterFragment =
                        getSupportFragmentManager().findFragmentByTag("filter_fragment");
                if (searchFragment != null && searchFragment.isVisible()) {
                    openFindDoctor();
                } else if (filterFragment != null && filterFragment.isVisible()) {
                    setActionBarTitle(getString(R.string.find_doctor));
                    super.onBackPressed();
                    setBackNavigationEnabled(true);
                } else {
                    super.onBackPressed();
                    setBackNavigationEnabled(true);
                }
            } else {
                Fragment fragment =
                        getSupportFragmentManager().findFragmentByTag("dashboard_list_fragment");
                if (fragment != null && fragment.isVisible()) {
                    AppUtils.setMenuIcon(getBaseContext(), optionsMenu, false);
                }
                super.onBackPressed();
                setBackNavigationEnabled(true);
            }
        }
        // Reached after every branch except the booking confirmation path.
        AppUtils.hideKeyboardSafely(this);
    }

    @Override
    protected void onPause() {
        // Mirrors the registration in onResume, so the receiver is never registered twice across
        // pause and resume cycles.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(pushReceiver);

        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Without this, getIntent in onResume would keep returning the launch intent and miss the
        // extras of a newer push.
        setIntent(intent);
    }

    @Override
    protected void onResume() {
        boolean backNavEnabled = true;

        // At the bare dashboard the title switches from the consults label set in onCreate to the
        // dashboard label.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            backNavEnabled = false;
            setActionBarTitle(getString(R.string.dashboard));
        }
        setBackNavigationEnabled(backNavEnabled);

        LocalBroadcastManager.getInstance(this).registerReceiver(pushReceiver,
                new IntentFilter("pushNotification"));

        // Covers the resume case. The back stack listener covers pops made while the activity is
        // running.
        if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
            loadRatings();
        }

        super.onResume();

        Bundle extras;

        extras = getIntent().getExtras();
        // Push extras come in through the launch intent. Settings launches are handled in onCreate
        // instead.
        if (extras != null && !extras.containsKey("Settings")) {
            String message = extras.getString("message");
            String page = extras.getString("page");
            String action = extras.getString("action");

            Log.d(logTag, "inside bundle if: " + message + "  " + page + "  " + action);

            if (page.equals("calendar")) {
                Log.d(logTag, "inside if : " + message + "  " + page + "  " + action);
                // Handled once: a later resume keeps the screen the user has gone to since.
                getIntent().replaceExtras((Bundle) null);
                openCalendar();
            } else if (page.equals("dashboard")) {
                Intent intent = new Intent(DashboardActivity.this, DashboardActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // 200 is the request code used both by requestMediaPermissions and by the re-request in
        // the rationale dialog.
        switch (requestCode) {
            case 200:
                if (grantResults.length > 0) {

                    // Results follow the order of the request: index 0 is RECORD_AUDIO and index 1
                    // is CAMERA.
                    boolean audioPermission = (grantResults[0] == PackageManager.PERMISSION_GRANTED);
                    boolean cameraPermission = (grantResults[1] == PackageManager.PERMISSION_GRANTED);

                    if (audioPermission && cameraPermission) {
                        loadConsults(true);
                    } else {
                        // The explanation appears only on Android 6.0 or later, and only when the
                        // system says a rationale should be shown. When the user has chosen not to
                        // be asked again, neither check passes and nothing happens here.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (shouldShowRequestPermissionRationale(Manifest.permission.RECORD_AUDIO)
                                    || shouldShowRequestPermissionRationale(Manifest.permission.CAMERA)) {

                                // Pressing OK requests both permissions again, which brings the
                                // result back to this method.
                                showMessageDialog(DashboardActivity.this,
                                        getString(R.string.msg_permission_camera_mic),
                                        new DialogInterface.OnClickListener() {

                                            @Override
                                            public void onClick(DialogInterface dialog, int which) {
                                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                    requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO,
                                                            Manifest.permission.CAMERA}, 200);
                                                }
                                            }
                                        }
                                );
                            }
                        }
                    }
                }
                break;

            default:
                break;
        }
    }

    /**
     * The dialog cannot be cancelled, so it only closes through its OK button and the given
     * listener.
     */
    private void showMessageDialog(Activity activity, String message, DialogInterface.OnClickListener onPositiveButtonClickListener) {
        new AlertDialog.Builder(activity)
                .setMessage(message)
                .setCancelable(false)
                .setPositiveButton(getString(R.string.ok), onPositiveButtonClickListener)
                .create()
                .show();
    }

    /**
     * Shows the home views, then pops the top entry through the superclass Back handler, which
     * bypasses this class's override and its dialogs. Any exception is logged and the remaining
     * steps are skipped.
     */
    private void returnToDashboard() {
        try {
            createAppointmentButton.setVisibility(View.VISIBLE);
            dashboardContainer.setVisibility(View.VISIBLE);
            setActionBarTitle(getString(R.string.dashboard));
            setBackNavigationEnabled(false);

            // Before the pop the count is normally 1, so this load fires only when nothing was
            // stacked. After a pop, the back stack listener does the reload.
            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                loadRatings();
            }

            super.onBackPressed();
            AppUtils.setMenuIcon(getBaseContext(), optionsMenu, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Wraps the title in a font tag so it draws white. Android 7.0 and later need the flags
     * overload of Html.fromHtml, while earlier versions use the single-argument form.
     */
    public void setActionBarTitle(String title) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            getSupportActionBar().setTitle(
                    Html.fromHtml("<font color='#ffffff'>" + title + "</font>", Html.FROM_HTML_MODE_LEGACY));
        } else {
            getSupportActionBar().setTitle(
                    Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));
        }
    }

    /**
     * Each home button ignores taps while the tour is showing. Otherwise it shows the Up arrow and
     * opens its screen. The appointment button and the floating button both open booking.
     */
    private void bindViews() {
        dashboardContainer = (LinearLayout) findViewById(R.id.dashboard_container);
        bottomSheetView = findViewById(R.id.bottom_sheet);
        bottomSheetCard = (CardView) findViewById(R.id.cardViewBottomSheet);

        consultsRecyclerView = (RecyclerView) findViewById(R.id.consults_list_recycler_view);
        Button patientChartButton = (Button) findViewById(R.id.patient_chart_btn);
        appointmentButton = (Button) findViewById(R.id.appointment_btn);
        calendarButton = (Button) findViewById(R.id.calender_btn);
        findDoctorButton = (Button) findViewById(R.id.find_doctor_btn);
        createAppointmentButton = (FloatingActionButton) findViewById(R.id.create_appointment_btn);
        notificationLayout = (CoordinatorLayout) findViewById(R.id.notification);
        consultantNameText = (TextView) findViewById(R.id.txtConsultantName);
        consultTimeText = (TextView) findViewById(R.id.txtConsultTime);

        appointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isTourShowing()) {
                    setBackNavigationEnabled(true);
                    openBookAppointment();
                }
            }
        });

        calendarButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isTourShowing()) {
                    setBackNavigationEnabled(true);
                    openCalendar();
                }
            }
        });

        findDoctorButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isTourShowing()) {
                    setBackNavigationEnabled(true);
                    openFindDoctor();
                }
            }
        });

        createAppointmentButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isTourShowing()) {
                    setBackNavigationEnabled(true);
                    openBookAppointment();
                }
            }
        });

        patientChartButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                if (!isTourShowing()) {
                    setBackNavigationEnabled(true);
                    openPatientChart();
                }
            }
        });

        // The sheet and the card inside it both open the ratings screen.
        bottomSheetView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRatings();
            }
        });

        bottomSheetCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openRatings();
            }
        });

        // The sheet starts hidden. loadRatings expands it when ratings exist and no screen is
        // stacked.
        bottomSheetBehavior = BottomSheetBehavior.from(bottomSheetView);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        loadRatings();
    }

    /**
     * Clears the whole stack (a null name with POP_BACK_STACK_INCLUSIVE pops every entry), then
     * replaces the container on one new entry, so depth is 1 once both operations run.
     */
    private void openFindDoctor() {
        dashboardContainer.setVisibility(View.GONE);
        createAppointmentButton.setVisibility(View.GONE);
        // The pop is queued like the commit below, and queued operations run in order, so the
        // clear happens before the new screen is added.
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        FindDoctorFragment findDoctorFragment = new FindDoctorFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, findDoctorFragment);
        setActionBarTitle(getResources().getString(R.string.find_doctor, "find_doctor_fragment"));
        transaction.commit();
    }

    /**
     * Returns true only when both audio and camera are granted. Any exception during the check
     * yields false.
     */
    public boolean hasMediaPermissions() {
        boolean hasMediaPermission = false;
        try {
            int recordAudioPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.RECORD_AUDIO);
            int cameraPermission = ContextCompat.checkSelfPermission(getApplicationContext(), Manifest.permission.CAMERA);

            hasMediaPermission = recordAudioPermission == PackageManager.PERMISSION_GRANTED
                    && cameraPermission == PackageManager.PERMISSION_GRANTED;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return hasMediaPermission;
    }

    /**
     * Copies the stored access token into AppConstants on each call. With a token and a network
     * connection, it requests the dashboard and passes startedConsults to updateConsultsList. With
     * no token, it shows a dialog that leads to login. With a token but no network, it does
     * nothing.
     */
    private void loadConsults(boolean showProgress) {
        try {
            PreferenceStore store = new PreferenceStore(this);
            AppConstants.accessToken = store.getString("accessToken");

            if (AppConstants.accessToken != null && !TextUtils.isEmpty(AppConstants.accessToken)) {
                // The dashboard request is sent with no parameters.
                HashMap<String, String> params = new HashMap<>();

                if (ApiClient.isNetworkAvailable(this)) {
                    new ApiClient(new ApiClient.ResponseCallback() {
                        @Override
                        public void onResponse(String response) {
                            try {
                                JSONObject responseObject = new JSONObject(response);
                                // May be null. updateConsultsList treats null as an empty list.
                                startedConsults = responseObject.optJSONArray("startedConsults");
                                updateConsultsList(startedConsults);

                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                        }
                    }, this).requestString("restPatient/patientDashboard", params, showProgress, getResources().getString(R.string.request_to_server_to_get_consults));
                }
            } else {
                // The callback ignores isOk, so closing the dialog always cancels pending
                // requests, opens login and finishes this activity.
                AppUtils.showConfirmDialog(DashboardActivity.this, DashboardActivity.this.getString(R.string.txt_permission), DashboardActivity.this.getString(R.string.msg_permission), getResources().getString(R.string.ok),
                        "", false, new DialogCallback() {

                            @Override
                            public void onResult(boolean isOk) {
                                App.getInstance().cancelPendingRequests();
                                AppUtils.startLoginActivity(DashboardActivity.this);
                                finish();
                            }
                        });
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Uses request code 200, which is matched in onRequestPermissionsResult.
     */
    public void requestMediaPermissions() {
        ActivityCompat.requestPermissions(DashboardActivity.this, new String[]{
                Manifest.permission.RECORD_AUDIO,
                Manifest.permission.CAMERA }, 200);
    }

    /**
     * A missing action bar throws NullPointerException here. The exception is caught and logged,
     * so callers are not affected.
     */
    public void setBackNavigationEnabled(boolean backNavigationEnabled) {

        try {
            getSupportActionBar().setDisplayHomeAsUpEnabled(backNavigationEnabled);
            getSupportActionBar().setDisplayShowHomeEnabled(backNavigationEnabled);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The tour starts on the patient chart button. This activity's onClick advances it step by
     * step. singleShot keeps the tour from appearing again once it has been seen, keyed by the
     * given shot id.
     */
    private void setupTour() {

        ViewTarget target = new ViewTarget(R.id.patient_chart_btn, this);
        tourView = new ShowcaseView.Builder(this, true)
                .withMaterialShowcase()
                .setStyle(R.style.AppTourShowCaseThere)
                .setTarget(target)
                .setContentTitle(getResources().getString(R.string.medical_chart))
                .setOnClickListener(this)
                .setContentText(getResources().getString(R.string.app_tour_medicalchart_content))
                .singleShot(11L)
                .build();
        // Pins the tour button to the bottom right, with a 30-pixel margin on its left and bottom.
        RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        lps.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int margin = 30;
        lps.setMargins(margin, 0, 0, margin);
        tourView.setButtonPosition(lps);
        tourView.setButtonText(getResources().getString(R.string.next_btn));
    }

    /**
     * Unlike the other screens, this one leaves the floating create button and the ratings sheet
     * untouched.
     */
    private void openSettings() {

        dashboardContainer.setVisibility(View.GONE);
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);

        SettingsFragment settingsFragment = new SettingsFragment();

        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();

        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, settingsFragment);
        setActionBarTitle(getResources().getString(R.string.title_settings));
        transaction.commit();
    }

    /**
     * Anchored to the notification CoordinatorLayout. The action button only dismisses the
     * snackbar, and the text may wrap to five lines before being cut.
     */
    public void showSnackbar(String message) {

        final Snackbar snackbar = Snackbar.make(notificationLayout, message, Snackbar.LENGTH_LONG);

        snackbar.setAction(getResources().getString(R.string.dismiss_snackbar), new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                snackbar.dismiss();
            }
        });

        snackbar.setActionTextColor(Color.RED);
        View snackbarView = snackbar.getView();
        TextView textView = (TextView) snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(Color.WHITE);
        textView.setMaxLines(5);
        snackbar.show();
    }

    /**
     * A null tour, or any exception while querying it, counts as not showing, so the home buttons
     * stay usable.
     */
    private boolean isTourShowing() {
        boolean showing = false;
        try {
            showing = tourView != null && tourView.isShowing();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return showing;
    }

    /**
     * The tag "book_appointment_fragment" is what onBackPressed checks to ask before leaving the
     * booking screen. The dashboard container is left visible here.
     */
    private void openBookAppointment() {
        appointmentDetails = new BookAppointmentDetails();
        createAppointmentButton.setVisibility(View.GONE);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        SelectDateFragment selectDateFragment = new SelectDateFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, selectDateFragment, "book_appointment_fragment");
        setActionBarTitle(getResources().getString(R.string.pick_a_time));
        transaction.commit();
    }

    /**
     * The Up arrow is enabled inside this method because onResume can open the calendar from a
     * push without any button tap.
     */
    private void openCalendar() {
        setBackNavigationEnabled(true);
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        if (createAppointmentButton != null) {
            createAppointmentButton.setVisibility(View.GONE);
        }
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        AppointmentCalendarFragment appointmentCalendarFragment = new AppointmentCalendarFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, appointmentCalendarFragment);
        setActionBarTitle(getResources().getString(R.string.calendar));
        transaction.commit();
    }

    /**
     * Reached by tapping the ratings sheet or its card. The sheet is hidden while the ratings
     * screen is open.
     */
    private void openRatings() {

        dashboardContainer.setVisibility(View.GONE);
        createAppointmentButton.setVisibility(View.GONE);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);

        setBackNavigationEnabled(true);
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        RatingsFragment ratingsFragment = new RatingsFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, ratingsFragment);
        setActionBarTitle(getResources().getString(R.string.ratings));
        transaction.commit();
    }

    /**
     * Tagged "dashboard_list_fragment", the same tag as the slide-up menu, so onBackPressed and
     * toggleDashboardList treat the chart screen like that menu.
     */
    private void openPatientChart() {
        createAppointmentButton.setVisibility(View.GONE);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        MedicalChartFragment medicalChartFragment = new MedicalChartFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, medicalChartFragment,
                "dashboard_list_fragment");
        setActionBarTitle(getResources().getString(R.string.medical_chart));
        transaction.commit();
    }

    /**
     * Sends a GET with a progress message. Only a response whose status is true is used: its data
     * array is parsed by Gson into the ratings list.
     */
    public void loadRatings() {
        JSONObject requestObject = new JSONObject();

        new ApiClient(new ApiClient.ResponseCallback() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject responseObject = new JSONObject(response);

                    if (responseObject.optBoolean("status", false)) {
                        JSONArray jsonArray = responseObject.getJSONArray("data");
                        Gson gson = new Gson();
                        ratings = gson.fromJson(jsonArray.toString(), new TypeToken<List<Ratings>>() {
                        }.getType());

                        // Sorts in descending order of schedule time. For times 1000 and 2000,
                        // compare returns Long.compare(2000, 1000), which is positive, so 2000
                        // sorts first and element 0 is the most recent.
                        Collections.sort(ratings, new Comparator<Ratings>() {
                            @Override
                            public int compare(Ratings o1, Ratings o2) {
                                return compareByScheduleTime(o1, o2);
                            }

                            public int compareByScheduleTime(Ratings o1, Ratings o2) {
                                return Long.compare(o2.getScheduleTimeMillis(), o1.getScheduleTimeMillis());
                            }
                        });

                        // An empty list leaves the sheet as it was. The sheet is shown only on
                        // the bare dashboard, as toggleDashboardList does: a screen opened while
                        // the answer was on its way, its transaction queued or done, keeps it hidden.
                        if (ratings.size() > 0) {
                            getSupportFragmentManager().executePendingTransactions();
                            if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
                                // The sheet is expanded and then made non-hideable, so it cannot
                                // be swiped away on the dashboard.
                                bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
                                bottomSheetBehavior.setHideable(false);
                            }
                            hasRatings = true;

                            // Trims the name and upper-cases the first letter of each
                            // whitespace-separated word, adding a space after every word. For
                            // example "ab cd" becomes "Ab Cd ", so the label ends in "Ab Cd ?". A
                            // blank name yields an empty string.
                            String name = ratings.get(0).getConsultantName().trim();
                            String capitalizedName = "";

                            Scanner scanner = new Scanner(name);
                            while (scanner.hasNext()) {
                                String word = scanner.next();
                                capitalizedName = capitalizedName + Character.toUpperCase(word.charAt(0)) + word.substring(1) + " ";
                            }

                            consultantNameText.setText(getString(R.string.rating_questions_label) + capitalizedName + "?");
                            consultTimeText.setText(AppUtils.formatDateTimeMillis(ratings.get(0).getScheduleTimeMillis()));
                        }
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
        }, this).requestJson(Request.Method.GET, "restEntityProvisioning/getConsultRatingInformation", requestObject, true, getResources().getString(R.string.txt_please_wait));
    }

    /**
     * Creates the adapter on the first non-empty list. Later calls hand the new array to that
     * adapter and refresh it.
     */
    private void updateConsultsList(JSONArray consults) {
        ConstraintLayout noConsultLayout = (ConstraintLayout) findViewById(R.id.no_consult_layout);
        consultsRecyclerView.setHasFixedSize(true);

        // A missing or empty array shows the placeholder and hides the list.
        if (consults == null || consults.length() == 0) {
            noConsultLayout.setVisibility(View.VISIBLE);
            consultsRecyclerView.setVisibility(View.GONE);
        } else {
            noConsultLayout.setVisibility(View.GONE);
            consultsRecyclerView.setVisibility(View.VISIBLE);
            // The layout manager is also attached only here, together with the first adapter.
            if (consultsAdapter == null) {
                consultsAdapter = new ConsultListAdapter(this, consults);
                LinearLayoutManager layoutManager = new LinearLayoutManager(this);

                consultsRecyclerView.setLayoutManager(layoutManager);
                consultsRecyclerView.setAdapter(consultsAdapter);
            } else {
                consultsAdapter.setConsults(consults);
                consultsAdapter.notifyDataSetChanged();
                consultsRecyclerView.invalidate();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_dashboard, menu);
        optionsMenu = menu;

        // The toolbar view for a menu item exists only after the menu is laid out, so the lookup
        // is posted to the main thread's queue.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                dashboardMenuItem = findViewById(R.id.action_list_dashboard);
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Only the list action is handled here. Every item still goes on to the superclass
        // handler.
        switch (item.getItemId()) {
            case R.id.action_list_dashboard:
                if (!isTourShowing()) {
                    toggleDashboardList();
                }
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the slide-up menu when the stack is empty or the menu is not marked open. Otherwise it
     * pops the menu by name, or reopens it if the tagged fragment is gone. For example, on the
     * bare dashboard the count is 0: the menu opens, the count becomes 1 after the pending
     * transactions run, the sheet hides and the icon switches.
     */
    private void toggleDashboardList() {
        boolean showMenuIcon = false;
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("dashboard_list_fragment");

        if (getSupportFragmentManager().getBackStackEntryCount() < 1 || !dashboardListOpen) {
            showDashboardList();
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
            showMenuIcon = true;
        } else {
            if (fragment == null) {
                showDashboardList();
                showMenuIcon = true;
            } else {
                showMenuIcon = false;
                getSupportFragmentManager().popBackStack("dashboard_list_fragment",
                        FragmentManager.POP_BACK_STACK_INCLUSIVE);
                dashboardListOpen = false;
            }
            // The pop is still pending at this point, so the count includes the menu entry. Over
            // the bare dashboard it is 1 and the floating button shows. Over another screen it is
            // 2 and the button stays hidden.
            if (getSupportFragmentManager().getBackStackEntryCount() == 1) {
                createAppointmentButton.setVisibility(View.VISIBLE);
            } else {
                createAppointmentButton.setVisibility(View.GONE);
            }
        }
        // Runs queued pushes and pops now, so the count below reflects the state after the toggle.
        getSupportFragmentManager().executePendingTransactions();
        if (hasRatings && getSupportFragmentManager().getBackStackEntryCount() == 0) {
            bottomSheetBehavior.setHideable(false);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        } else {
            bottomSheetBehavior.setHideable(true);
            bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        }
        AppUtils.setMenuIcon(getBaseContext(), optionsMenu, showMenuIcon);
    }

    /**
     * Adds rather than replaces, so the screen underneath stays in place. It uses a named back
     * stack entry so toggleDashboardList can pop it by name. The slide animations apply to enter,
     * exit and both pop directions.
     */
    private void showDashboardList() {
        try {
            createAppointmentButton.setVisibility(View.GONE);
            Fragment fragment;
            FragmentTransaction transaction;
            Bundle args = new Bundle();
            args.putString("option_menu_name", "dashboard");
            // Passes option_menu_name set to "dashboard" in the fragment's arguments.
            fragment = OptionMenuFragment.instantiate(DashboardActivity.this,
                    OptionMenuFragment.class.getName(), args);
            transaction = getSupportFragmentManager().beginTransaction();

            transaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
            transaction.add(R.id.fragment_container, fragment, "dashboard_list_fragment");
            transaction.addToBackStack("dashboard_list_fragment");
            transaction.commit();
            dashboardListOpen = true;
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Looks up the tapped item through the list's adapter and routes on its fragment tag id. The
     * open methods clear the stack, which removes the menu along with any screen. An id with no
     * case leaves everything as it is.
     */
    @Override
    public void onOptionSelected(ListView view, View v, int position, long id) {
        setBackNavigationEnabled(true);

        OptionMenuListModel optionMenuListModel = (OptionMenuListModel) view.getAdapter().getItem(
                position);

        dashboardListOpen = false;
        AppUtils.setMenuIcon(getBaseContext(), optionsMenu, false);

        switch (optionMenuListModel.getFragmentTagId()) {
            case "PatientChartFragment":
                openPatientChart();
                break;
            case "AppointmentFragment":
                openBookAppointment();
                break;
            case "HistoryFragment":
                openHistory();
                break;
            case "CalenderFragment":
                openCalendar();
                break;
            case "FindDoctorFragment":
                openFindDoctor();
                break;
            case "InviteFragment":
                break;
            case "SettingsFragment":
                openSettings();
                break;
            case "logout":

                // Logout is not popped from the stack. Yes logs out, while No marks the
                // still-stacked menu as open again.
                AlertDialog alertDialog = new AlertDialog.Builder(this)
                        .setTitle(getResources().getString(R.string.logout_from_application_alert_title))
                        .setMessage(getResources().getString(R.string.logout_from_application_alert_message))
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                logout();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                dashboardListOpen = true;
                            }
                        }).create();
                AppUtils.styleDialogButtons(alertDialog, this);
                alertDialog.show();
                break;
        }
    }

    /**
     * Hides the dashboard container, the floating button and the sheet, then shows history on a
     * single fresh stack entry.
     */
    private void openHistory() {
        dashboardContainer.setVisibility(View.GONE);
        createAppointmentButton.setVisibility(View.GONE);
        getSupportFragmentManager().popBackStack(null,
                FragmentManager.POP_BACK_STACK_INCLUSIVE);
        bottomSheetBehavior.setHideable(true);
        bottomSheetBehavior.setState(BottomSheetBehavior.STATE_HIDDEN);
        ConsultHistoryFragment consultHistoryFragment = new ConsultHistoryFragment();
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.addToBackStack(null);
        transaction.replace(R.id.fragment_container, consultHistoryFragment);
        setActionBarTitle(getResources().getString(R.string.history));
        transaction.commit();
    }

    /**
     * Runs only with a network connection; without one the call does nothing. Local sign-out
     * happens only in the response callback of the POST to api/logout.
     */
    public void logout() {
        if (ApiClient.isNetworkAvailable(this)) {
            try {
                FirebaseInstanceId.getInstance().getToken();
                JSONObject requestObject = new JSONObject();
                new ApiClient(new ApiClient.ResponseCallback() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            // Clears the in-memory token and the stored token, device token and
                            // full name.
                            AppConstants.accessToken = null;
                            PreferenceStore store = new PreferenceStore(DashboardActivity.this);
                            store.remove("accessToken");
                            store.remove("deviceToken");
                            store.remove("userFullName");

                            cancelTimer();
                            Intent intent = new Intent(DashboardActivity.this, LoginActivity.class);
                            // NEW_TASK together with CLEAR_TASK starts login in a cleared task, so
                            // Back from login cannot return to this screen.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                            startActivity(intent);
                            finish();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }, this).requestJson(Request.Method.POST, "api/logout", requestObject, true, getResources().getString(R.string.request_to_server_to_authenticate_user));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Does nothing when the timer was never created.
     */
    public void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
    }

    /**
     * Retargets in steps 1 to 5 are posted 100 ms later on the main thread instead of running
     * inside the click. Step 4 targets dashboardMenuItem, which is still null if the posted menu
     * lookup has not run yet.
     */
    @Override
    public void onClick(View v) {
        // Every click advances tourStep by one. Steps 1 to 5 retarget the tour, step 6 calls
        // tourView.hide(), and later clicks only count up.
        switch (tourStep) {
            case 1:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tourView.setTarget(new ViewTarget(appointmentButton));
                        tourView.setContentTitle(getResources().getString(R.string.book_appointment));
                        tourView.setContentText(getResources().getString(R.string.app_tour_book_an_appointment_text));
                        tourView.setButtonText(getResources().getString(R.string.next_btn));
                    }
                }, 100);
                break;
            case 2:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tourView.setTarget(new ViewTarget(calendarButton));
                        tourView.setContentTitle(getResources().getString(R.string.calendar));
                        tourView.setContentText(getResources().getString(R.string.app_tour_calendar_text));
                        tourView.setButtonText(getResources().getString(R.string.next_btn));
                    }
                }, 100);
                break;
            case 3:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tourView.setTarget(new ViewTarget(findDoctorButton));
                        tourView.setContentTitle(getResources().getString(R.string.find_doctor));
                        tourView.setContentText(getResources().getString(R.string.app_tour_find_doctor_text));
                        tourView.setButtonText(getResources().getString(R.string.next_btn));
                    }
                }, 100);
                break;
            case 4:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        tourView.setTarget(new ViewTarget(dashboardMenuItem));
                        tourView.setContentTitle(getResources().getString(R.string.app_tour_dashboard_menu_title));
                        tourView.setContentText(getResources().getString(R.string.app_tour_dashboard_menu_content_text));
                        tourView.setButtonText(getResources().getString(R.string.next_btn));
                    }
                }, 100);
                break;
            case 5:
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                        // The last target is the floating button at the bottom right, so the tour
                        // button moves to the bottom-left start side with the same 30-pixel
                        // margins.
                        layoutParams.addRule(RelativeLayout.BELOW);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_START);
                        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

                        int margin = 30;
                        layoutParams.setMargins(margin, 0, 0, margin);
                        tourView.setButtonPosition(layoutParams);
                        tourView.setTarget(new ViewTarget(createAppointmentButton));
                        tourView.setContentTitle(getResources().getString(R.string.book_appointment));
                        tourView.setContentText(getResources().getString(R.string.app_tour_book_an_appointment_text));
                        // The final step swaps the button text to the end label. The next click
                        // reaches step 6 and hides the tour.
                        tourView.setButtonText(getResources().getString(R.string.app_tour_end_btn_title));
                    }
                }, 100);
                break;
            case 6:
                tourView.hide();
                break;
        }
        // Incremented after the switch, so step 6 and every later click also count up.
        tourStep++;
    }
}
