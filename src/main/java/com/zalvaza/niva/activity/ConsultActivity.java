/*
 * Runs one consult screen: it signs the patient into the video SDK, polls the server for consult
 * milestones, and shows them as a history list, snackbars and rebuilt form summaries. onCreate
 * stores the consult id from the launch extras in AppConstants.currentConsultEID before
 * connectToCall and every later request read it. onStart loads the consult; its answer starts a
 * chain of fetchMilestones, parseMilestones, classifyMilestone and formatMilestoneMessage, with
 * loadSubmittedForm and buildFormContent for submitted forms. The static milestones list,
 * Milestone.formDetails and the AppConstants counters are shared with other screens until
 * resetConsultState replaces them. Video SDK events arrive on the two @Event methods, which drive
 * the call buttons, the call dialog and the video views.
 */
package com.zalvaza.niva.activity;

import android.arch.lifecycle.Lifecycle;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.text.TextUtils;
import android.view.InflateException;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.ViewTarget;
import com.zalvaza.niva.App;
import com.zalvaza.niva.R;
import com.zalvaza.niva.callback.DialogCallback;
import com.zalvaza.niva.fragment.ConsultProgressFragment;
import com.zalvaza.niva.fragment.MedicalFormFragment;
import com.zalvaza.niva.fragment.OptionMenuFragment;
import com.zalvaza.niva.fragment.SettingsFragment;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.DraggableTouchListener;
import com.zalvaza.niva.util.PreferenceStore;
import com.zalvaza.niva.model.Form;
import com.zalvaza.niva.model.Milestone;
import com.zalvaza.niva.model.OptionMenuListModel;
import com.zalvaza.niva.model.SingleMilestone;
import com.zalvaza.niva.service.ApiClient;
import com.android.volley.Request;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;

import net.midanex.sdk.Call;
import net.midanex.sdk.Event;
import net.midanex.sdk.Participant;
import net.midanex.sdk.Rtcc;
import net.midanex.sdk.User;
import net.midanex.sdk.VideoModule;
import net.midanex.sdk.event.global.StatusEvent;
import net.midanex.sdk.internal.view.VideoConsumerView;
import net.midanex.sdk.internal.view.VideoProducerCameraView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that shows an ongoing consult: the video call, the consult milestones and the consult forms.
 */
public class ConsultActivity extends AppCompatActivity implements
        View.OnClickListener, OptionMenuFragment.OptionClickListener {

	/**
	 * Newest entries sit first because every insert goes to index 0. The list is public and
	 * static, so it outlives this activity until resetConsultState swaps in a new list.
	 */
	public static ArrayList<SingleMilestone> milestones = new ArrayList<SingleMilestone>();
	/**
	 * Placeholder value: onCreate overwrites it from a string resource before any fragment is
	 * added or looked up.
	 */
	private static String consultListTag = "consult_list_fragment";
	private static String consultTitle = "Consult";
    /**
     * Delay of the one-shot refresh timer. Each milestone answer reschedules it, so polling runs
     * about every 15 s plus the request time.
     */
    private static long refreshDelayMillis = 15000; //15s
	private Menu optionsMenu;
	
	private VideoConsumerView doctorVideo; 
	private VideoProducerCameraView patientVideo;
	private Call activeCall;
    private Button callButton;
	private Button hangupButton;
	private Button switchCamButton;
	private AlertDialog callDialog;
	private TextView callStatusText;
	private Typeface robotoFont;
	private CoordinatorLayout notificationLayout;
	/**
	 * FIFO queue of milestone messages waiting for a snackbar; showNextSnackbar always takes and
	 * removes index 0.
	 */
	private final ArrayList<String> pendingMessages = new ArrayList<String>();
	private JSONObject currentConsultJson = new JSONObject();
	/**
	 * Stays null until the first scheduleRefresh. A cancelled Timer cannot be scheduled again, so
	 * scheduleRefresh always creates a new one.
	 */
	private Timer refreshTimer = null;
    private String patientName = "";
	/**
	 * Tracks which camera switchCamera last chose; onCallStatusEvent resets it to true whenever it
	 * forces the front camera.
	 */
	private boolean frontCamera = true;

	private String sightcallUserId;
	private String userToken;
	private User.Internal.Builder userBuilder;
	/**
	 * Guards against stacking a second call dialog: a ringing call only opens one while this is
	 * false, and each path that dismisses the dialog clears it.
	 */
	private boolean callDialogShown = false;
	
	private BroadcastReceiver milestoneReceiver;
	private ShowcaseView tourShowcase;
	private ViewTarget navButton;
	/**
	 * One-based step of the app tour; onClick acts on steps 1 to 3 and then increments it.
	 */
	private int tourStep = 1;
	private View consultMenuView;

	/**
	 * True between the ACTIVE and ENDED call events; onStatusEvent uses it to bring back the
	 * hang-up button that updateConnectionStatus hides.
	 */
	private boolean callActive = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // Becomes the display name of the video user that connectToCall builds.
        patientName = getString (R.string.txt_patient);

        try {
			// Registers this object with the SDK bus so onStatusEvent and onCallStatusEvent
			// receive events; onDestroy unregisters it.
			Rtcc.instance().bus().register(this);
		    setContentView(R.layout.activity_consult);
        }
        catch (InflateException e){ 
        	e.printStackTrace();
		    // Layout inflation failed. The dialog's only button cancels polling and pending
		    // requests and sends the user to login, and the return below skips all view setup.
		    AppUtils.showConfirmDialog (this, getResources().getString(R.string.permission_required), 
			getResources().getString(R.string.permission_required_message), 
			getResources().getString(R.string.ok), "", false, new DialogCallback(){

			@Override
			public void onResult(boolean confirm) {
				cancelTimer ();
				App.getInstance().cancelPendingRequests ();
				AppUtils.startLoginActivity (ConsultActivity.this);
				finish ();
			}
		});
			
			return;
        }
        
        // The static tag and title are reset from resources on every create, so showConsultList
        // and the back handling use localized values.
        consultListTag = getString(R.string.txt_consult_list_fragment);
        consultTitle = getString(R.string.txt_consult);
		Toolbar toolBar = (Toolbar) findViewById(R.id.toolbar);
		notificationLayout = (CoordinatorLayout) findViewById(R.id.notification);
		setSupportActionBar(toolBar);
		setActionBarTitle(consultTitle);
		
		if (getSupportActionBar() != null) {
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			getSupportActionBar().setDisplayShowHomeEnabled(true);
		}
		
		// Loaded once here and applied to every snackbar text in showNextSnackbar.
		robotoFont = Typeface.createFromAsset(getAssets(), "fonts/Roboto-Regular.ttf");
		setActionBarTitle(consultTitle);
		// initViews must run before setupAppTour, because it looks up navButton, the tour's first
		// target.
		initViews();
		setupAppTour();

		final Bundle extras = getIntent().getExtras();
		if (extras != null) {
			// A Settings extra opens the settings fragment on the back stack. Because of the
			// else-if, the current consult id then keeps whatever value it already had.
			if (extras.containsKey("Settings")) {
				try {
					SettingsFragment settingsFragment = new SettingsFragment ();
					FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
					transaction.replace(R.id.consult_list_fragment_container, settingsFragment);
					transaction.addToBackStack(null);
					transaction.commit(); 
				}catch (Exception e){
					e.printStackTrace();
				}
			}else if (extras.containsKey("consultID")) {
				try {
					// Every consult request in this class posts this id, so it must be set before
					// connectToCall and before onStart calls loadCurrentConsult.
					AppConstants.currentConsultEID = extras.getString("consultID");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		// After the extras, so the call login is for the consult this launch names.
		connectToCall();
		
		/** Listens to push notification broadcasts; on a milestone update for the current consult
		  * it fetches the milestones and shows the next snackbar.
		  */
		milestoneReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String page = intent.getStringExtra("page");
				intent.getStringExtra("message");
                String action = intent.getStringExtra("action");
				String consultEID = intent.getStringExtra("consultEID");
				// Only push broadcasts for the consult on screen are handled; pushes for other
				// consults are ignored.
				if (intent.getAction().equals("pushNotification") && AppConstants.currentConsultEID.equals(consultEID)) {
					switch (page){
						case "consult":
							// The fetch is asynchronous. The snackbar shown here comes from an
							// already queued message, and messages from this fetch are shown when
							// its answer arrives.
							if(action.equals("restConsultation/getCurrentConsultRecentMilestones")){
								fetchMilestones();
								showNextSnackbar();
							}
							break;
						default:
							break;
					}
				}
			}
		};
	}
	

	@Override
	protected void onStart() {
		super.onStart ();
		// Cancels any timer left over from an earlier start before the load below schedules a new
		// one.
		cancelTimer ();
		loadCurrentConsult ();
	}

	@Override
	protected void onStop() {		
		super.onStop ();
		// Stops polling while the activity is not visible; onStart resumes it.
		cancelTimer ();
	}
	
	private void cancelTimer (){
		// cancel leaves the field non-null; scheduleRefresh replaces it with a new Timer on the
		// next run.
		if(refreshTimer != null){
			refreshTimer.purge();
			refreshTimer.cancel();
        }
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		Rtcc.instance().bus().unregister(this);
	}
	
	@Override
	public boolean onSupportNavigateUp() {
	    // The toolbar up arrow behaves exactly like the back key, including the end-consult
	    // prompt.
	    onBackPressed();
	    return true;
	}
	
	@Override
	public void onBackPressed() {
		// Back is ignored while the tour overlay is up. With an empty back stack it asks whether
		// to end the consult; otherwise it pops one fragment and restores the title and menu icon.
		if (!isTourShowing()) {
			if (getSupportFragmentManager().getBackStackEntryCount() == 0) {
				final AlertDialog alertDialog = new AlertDialog.Builder(
						ConsultActivity.this)
						.setTitle(getResources().getString(R.string.end_consult_alert_title))
						.setMessage(getResources().getString(R.string.consult_activity_back_pressed_dialog_msg))
						.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								endConsult ();
							}
						}).setNegativeButton(R.string.no, null).create();

				AppUtils.styleDialogButtons(alertDialog, this);
				alertDialog.show();
			} else if (getSupportFragmentManager().getBackStackEntryCount() == 3) {
				super.onBackPressed();
				setActionBarTitle(getString(R.string.title_settings));
			} else {
				super.onBackPressed();
				setActionBarTitle(consultTitle);
				AppUtils.setMenuIcon(getBaseContext(), optionsMenu, false);
			}
		}
	}
	
	/**
	 * Hangs up any call, disconnects the SDK, clears the shared consult state, and starts the
	 * dashboard in a cleared task. Any exception is only printed, so a failure can leave the
	 * screen open.
	 */
	private void endConsult (){
		try {
			final Call call = Rtcc.instance().call().get();
			if (call != null) {
				call.hangup();
			}

			Rtcc.instance().disconnect();
			resetConsultState ();

			Intent intent = new Intent(ConsultActivity.this, DashboardActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();

			if(refreshTimer != null){
				refreshTimer.purge();
				refreshTimer.cancel();
			}
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the shared statics to their first-launch values: milestone ids from 0, first-fetch
	 * mode on, and no consult id. New list and map objects are assigned, so any code still holding
	 * the old ones keeps the old contents.
	 */
	public void resetConsultState () {
		AppConstants.lastProcessedMilestoneId = 0;
		AppConstants.currentConsultEID = "";
		AppConstants.isFirstMilestoneFetch = true;
		AppConstants.lastProcessedMilestoneId = 0;
		AppConstants.serverTimestampMillis = 0;
		milestones = new ArrayList<SingleMilestone> ();
		Milestone.formDetails = new HashMap<String, Form> ();
	}
	
	public void setActionBarTitle(String title) {
		try {
			if (getSupportActionBar() != null) {
				// The title is wrapped in a font tag and parsed with Html.fromHtml so it renders
				// white.
				getSupportActionBar().setTitle(Html.fromHtml("<font color='#ffffff'>" + title + "</font>"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// The receiver is live only while the screen is resumed. Pushes that arrive in the
		// background are missed, but onStart reloads from lastProcessedMilestoneId and catches up.
		LocalBroadcastManager.getInstance(this).unregisterReceiver(milestoneReceiver);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(this).registerReceiver(milestoneReceiver, new IntentFilter("pushNotification"));
	}

	public void initViews (){
		callStatusText = (TextView)findViewById(R.id.call_status);
		callButton = (Button) findViewById(R.id.btn_call);
		hangupButton = (Button)findViewById(R.id.btn_hangup);
		switchCamButton = (Button)findViewById(R.id.buttonSwitchCam);
		doctorVideo = (VideoConsumerView) findViewById(R.id.doctor_video);
		patientVideo = (VideoProducerCameraView) findViewById(R.id.patient_video);
		
		FrameLayout container = (FrameLayout) findViewById(R.id.main_view_container);

		callButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Taps on the call button are ignored while the tour overlay is showing.
				if(!isTourShowing()){
					startCall();
				}
			}
		});
		
		hangupButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				hangUpCall();
			}
		});
		
		switchCamButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The camera can only be switched once an SDK call event has set activeCall.
				if(activeCall != null){
					activeCall.parameters().cameraSource(switchCamera());
				}
			}
		});
		
		// The doctor's video view can be dragged within the main container.
		doctorVideo.setOnTouchListener(new DraggableTouchListener(doctorVideo, container));
		
    	  try {
			// If reflection fails, navButton stays null and the tour is built without that target.
			navButton = findNavButton((Toolbar) findViewById(R.id.toolbar));
		} catch (ConsultException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Needs a non-empty access token; without one it shows the dialog that leads to login. With a
	 * token it posts the consult id to authenticateUser and builds the video user from the answer.
	 * Offline, nothing is sent and the status text keeps its layout value.
	 */
	public void connectToCall() {
		if(AppConstants.accessToken != null && !TextUtils.isEmpty(AppConstants.accessToken)){
			try {
				JSONObject params = new JSONObject();
				params.put("consultEID", AppConstants.currentConsultEID);
				if (ApiClient.isNetworkAvailable(this)) {
					new ApiClient(new ApiClient.ResponseCallback() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject jsonObj = new JSONObject(response);
								sightcallUserId = jsonObj.getString("sightcallUserId");
								userToken = jsonObj.getString("userToken");
								
								// The SDK user is the app id from resources plus the server's user
								// token, shown under the patient name, with the server's user id
								// in the "uid" extra.
								userBuilder = User.internal(getString(R.string.rtcc_app_id), userToken).
									displayName(patientName);
								userBuilder.extras().putString("uid", sightcallUserId);

								// The first test adds nothing: it connects at once only when the
								// SDK is IDLE.
								if (Rtcc.instance().status() != Rtcc.Status.CONNECTED
										&& Rtcc.instance().status() == Rtcc.Status.IDLE) {
									Rtcc.instance().connect(userBuilder);
								} else {
									if (Rtcc.instance().status() == Rtcc.Status.CONNECTED) {
										// Already connected, possibly as another user, so it
										// disconnects and retries after 100 ms. The retry connects
										// only if the status is IDLE by then; otherwise no
										// connection is made.
										Rtcc.instance().disconnect();

										new Handler().postDelayed(new Runnable() {
											public void run() {
												if (Rtcc.instance().status() == Rtcc.Status.IDLE) {
													Rtcc.instance().connect(userBuilder);
												}
											}

										}, 100);
									}

									// Covers every status other than IDLE, so the buttons and
									// status text match the state before any connect event
									// arrives.
									updateConnectionStatus();
								}
							} catch (JSONException e1) {
								e1.printStackTrace();
							}
						}
					}, this).requestJson(Request.Method.POST, "restCallmanager/authenticateUser", params,
							true, getResources().getString(R.string.authenticating_for_audio_video));
				}
			} catch (JSONException e1) {	
				e1.printStackTrace();
			}
		}else{
		    AppUtils.showConfirmDialog (this, getResources().getString(R.string.permission_required), 
				getResources().getString(R.string.permission_required_message), 
				getResources().getString(R.string.ok), "", false, new DialogCallback(){

				@Override
				public void onResult(boolean confirm) {
					cancelTimer ();
					App.getInstance().cancelPendingRequests ();
					AppUtils.startLoginActivity (ConsultActivity.this);
					finish ();
				}
			});
		}
	}
	
	/**
	 * Swaps in the hang-up button and shows a non-cancelable dialog whose only button hangs up. It
	 * then asks the server for the callee id and creates the call to it.
	 */
	private void startCall() {
		hangupButton.setVisibility(View.VISIBLE);
		callButton.setVisibility(View.GONE);
		try {
			JSONObject params = new JSONObject();
			params.put("consultEID", AppConstants.currentConsultEID);

			callDialog = new AlertDialog.Builder(this).setTitle(getResources().getString(R.string.call_title))
				.setCancelable(false)
				.setMessage(getResources().getString(R.string.call_message))
				.setPositiveButton(R.string.hangup, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						hangUpCall();
					}}).create();

			AppUtils.styleDialogButtons(callDialog, this);
			callDialog.show();
			// Set so updateConnectionStatus and the call events dismiss this dialog, and so a
			// ringing event does not open a second one over it.
			callDialogShown = true;

			if (ApiClient.isNetworkAvailable(this)) {
				new ApiClient(new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObj = new JSONObject(response);
							String calleeID = jsonObj.getString("calleeId");
							Rtcc.instance().call().create(calleeID);
						} catch (JSONException e) {
							e.printStackTrace();
						} 
					}
				}, this).requestJson(Request.Method.POST, "restCallmanager/getCalleeForAV", params,
						false, null);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Resets the buttons at once instead of waiting for the ENDED event, which resets them again.
	 */
	private void hangUpCall() {
		final Call call = Rtcc.instance().call().get();
		if (call != null) {
			call.hangup();
		}
		
		hangupButton.setVisibility(View.GONE);
		callButton.setVisibility(View.VISIBLE);
		switchCamButton.setEnabled(false);
	}
	
	
	/**
	 * Returns the other camera than the one in use and flips the flag, so taps give BACK, then
	 * FRONT, then BACK. onCallStatusEvent sets FRONT on every call event and the flag with it.
	 */
	public VideoModule.CameraSource switchCamera() {
		VideoModule.CameraSource cameraSource = VideoModule.CameraSource.FRONT;
		if (frontCamera) {
			cameraSource = VideoModule.CameraSource.BACK;
			frontCamera = false;
		} else {
			cameraSource = VideoModule.CameraSource.FRONT;
			frontCamera = true;
		}
		return cameraSource;
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_consult, menu);
		optionsMenu = menu;
		// Posted so the lookup runs after the menu has been laid out in the toolbar; the view
		// found here is the tour's second target.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				consultMenuView = findViewById(R.id.action_list_consult);
			}
		});
		
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
	    if (menuItem.getItemId() == R.id.action_list_consult) {
	    	// The keyboard is hidden even when the tour blocks the menu.
	    	AppUtils.hideKeyboardSafely(this);
			if(!isTourShowing()){
				showConsultList();
			}
	        return true;
	    }

	    return super.onOptionsItemSelected(menuItem);
	}
	
	/**
	 * Toggles the consult menu. With no fragment under consultListTag it adds the option menu with
	 * slide animations on the back stack. Otherwise, popBackStack with a null name and INCLUSIVE
	 * clears the whole back stack, which closes the menu and any page opened from it.
	 */
	private void showConsultList() {

		boolean open = true;

		if (getSupportFragmentManager().findFragmentByTag(consultListTag) == null) {

			final Bundle arguments = new Bundle();
			arguments.putString("option_menu_name", "consult");

			FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
			fragmentTransaction.setCustomAnimations(R.anim.slide_up, R.anim.slide_down, R.anim.slide_up, R.anim.slide_down);
			fragmentTransaction.add(R.id.consult_list_fragment_container, 
				OptionMenuFragment.instantiate (this, OptionMenuFragment.class.getName(), arguments), consultListTag);

			fragmentTransaction.addToBackStack(null);
			fragmentTransaction.commit();
		} else {
			getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			setActionBarTitle(consultTitle);
			open = false;
		}

		// The toolbar icon follows the toggle: true after opening, false after closing.
		AppUtils.setMenuIcon(getBaseContext(), optionsMenu, open);
	}

	@Override
	public void onOptionSelected(ListView listView, View view, int position,
			long id) {
		Fragment fragment = null;
		// Picks the action from the tag id of the tapped list item. The three form entries load
		// fixed form names into a MedicalFormFragment.
		OptionMenuListModel optionMenuItem = (OptionMenuListModel) listView.getAdapter().getItem(position);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Bundle extras = new Bundle();

		String title = consultTitle;
		
		switch (optionMenuItem.getFragmentTagId()) {
		case "ConsultProgressFragment":
			fragment = new ConsultProgressFragment();
			title = getString(R.string.title_consult_progress);
			break;
		case "SubjectiveFragment":
			extras.putString("formName", "Patient_ConsultInformation");
			fragment = new MedicalFormFragment();
			fragment.setArguments(extras);
			title = getString(R.string.title_subjective);
			break;
		case "ObjectiveFragment":
			extras.putString("formName", "Objective_General");
			fragment = new MedicalFormFragment();
			fragment.setArguments(extras);
			title = getString(R.string.title_objective);
			break;
		case "SettingsFragment":
			fragment = new SettingsFragment();
			title = getString(R.string.title_settings);
			break;
		// The end-consult and logout entries only open a dialog and build no fragment, so the
		// title below falls back to consultTitle and no transaction is committed.
		case "endConsult":
			final AlertDialog alertDialog = new AlertDialog.Builder(
					ConsultActivity.this)
					.setTitle(getResources().getString(R.string.end_consult_alert_title))
					.setMessage(getResources().getString(R.string.consult_activity_back_pressed_dialog_msg))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Ends the consult in the same steps as endConsult, but cancels the
							// timer before the state reset instead of after finish.
							final Call call = Rtcc.instance().call().get();
							if (call != null) {
								call.hangup();
							}
							
							Rtcc.instance().disconnect();

							if(refreshTimer != null){
								refreshTimer.purge();
								refreshTimer.cancel();
							}
							
							resetConsultState ();

							Intent intent = new Intent(ConsultActivity.this, DashboardActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							startActivity(intent);

							ConsultActivity.this.finish();
						}
					}).setNegativeButton(R.string.no, null).create();

			AppUtils.styleDialogButtons(alertDialog, this);
			alertDialog.show();
			break;
		case "logout" :
		    final AlertDialog logOutDialog = new AlertDialog.Builder(
					ConsultActivity.this)
					.setTitle(getResources().getString(R.string.logout_from_application_alert_title))
					.setMessage(getResources().getString(R.string.logout_from_application_alert_message))
					.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The in-memory token is cleared at once. Pending requests are
							// cancelled before the logout request is created, so that request is
							// not among them.
							AppConstants.accessToken = null;
							final Call call = Rtcc.instance().call().get();
							if (call != null) {
								call.hangup();
							}

							if(refreshTimer != null){
								refreshTimer.purge();
								refreshTimer.cancel();
							}
							
							Rtcc.instance().disconnect();
							App.getInstance().cancelPendingRequests ();
							// As the dashboard's logout: the server ends the session, then the stored
							// token goes, so the next launch starts at login.
							new ApiClient(new ApiClient.ResponseCallback() {
								@Override
								public void onResponse(String response) {
									// The stored token is removed only once the server answers the
									// logout request.
									new PreferenceStore(ConsultActivity.this).remove("accessToken");
								}
							}, ConsultActivity.this).requestJson(Request.Method.POST, "api/logout", new JSONObject(), false, null);
							AppUtils.startLoginActivity (ConsultActivity.this);
						}
					}).setNegativeButton(R.string.no, null).create();

			AppUtils.styleDialogButtons(logOutDialog, this);
		    logOutDialog.show();
		    break;
		default:
			break;
		}


		// Runs for every entry, including those that open no fragment.
		setActionBarTitle(title);
		
		if (fragment != null) {
			// Replacing in the menu's container swaps the option menu for the chosen page; the tag
			// is the item's tag id.
			fragmentTransaction.replace(R.id.consult_list_fragment_container, fragment, optionMenuItem.getFragmentTagId());
			fragmentTransaction.addToBackStack(getString(R.string.backstack_consult_drawer));
			fragmentTransaction.commit();
		}
	}

	/**
	 * Offline, no request is sent, so no polling starts until the next onStart or a push for this
	 * consult.
	 */
	private void loadCurrentConsult () {
		try {
			JSONObject params = new JSONObject();
			params.put("consultEID", AppConstants.currentConsultEID);
			
			if (ApiClient.isNetworkAvailable(this)) {
				new ApiClient(new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(String response) {
						handleCurrentConsult (response);
					}
				}, this).requestJson(Request.Method.POST, "restConsultation/currentConsultJSON", params, true, 
					getResources().getString(R.string.wait_setting_consult));
			}
		} catch (JSONException e) {	
			e.printStackTrace();
		}
	}
	
	/**
	 * A "status" of 400 shows an error whose OK ends the consult. Any other status, or no status
	 * field, starts polling and fetches milestones. Example: {"status":400} opens the dialog;
	 * {"status":200} polls. optInt gives 0 when status is not a number, which also leads to
	 * polling.
	 */
	private void handleCurrentConsult (String jsonResponse) {
		try {
			currentConsultJson = new JSONObject(jsonResponse);

			if (currentConsultJson.has("status")) {
				final int status = currentConsultJson.optInt("status");

				if (status == 400) {
					DialogCallback dialogCallback = new DialogCallback() {

						@Override
						public void onResult(boolean confirm) {
							if (confirm) {
								endConsult ();
							}
						}
					};

					AppUtils.showConfirmDialog(this, getString(R.string.error), getString(R.string.error_current_consult_api),
							getString(R.string.ok), null, false, dialogCallback);
				} else {
					currentConsultJson = new JSONObject(jsonResponse);
					scheduleRefresh();
					fetchMilestones();
					showNextSnackbar();
				}
			} else {
				currentConsultJson = new JSONObject(jsonResponse);
                scheduleRefresh();
				fetchMilestones();
				showNextSnackbar();
			}
		} catch (JSONException e){
			e.printStackTrace();
		}
	}

    private void scheduleRefresh() {
        // Polling runs only while the activity is started: an answer that arrives after onStop
        // starts no timer, and onStart loads the consult and starts polling again.
        if (!getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.STARTED)) {
            return;
        }
        // One-shot timer, not a repeating one: the next round starts only when fetchMilestones
        // gets its answer and calls back here.
        refreshTimer = new Timer();
        refreshTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // The timer runs on its own thread; the fetch and the snackbar belong on the main one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fetchMilestones();
                        showNextSnackbar();
                    }
                });
            }
        }, refreshDelayMillis);
    }

	/**
	 * Sends the highest id seen so far, as a string, so the server can return newer milestones.
	 * Offline, nothing is sent and the polling chain stops until the next onStart or push.
	 */
	private void fetchMilestones (){
		try {
			JSONObject params = new JSONObject();
			params.put("consultEID", AppConstants.currentConsultEID);
			params.put("lastProcessedMilestoneID", String.valueOf (AppConstants.lastProcessedMilestoneId));

			if (ApiClient.isNetworkAvailable(this)) {
				new ApiClient(new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(String response) {
						// The flag is read before it is cleared. Only the first answer after a
						// reset is parsed as the first poll, whose messages are stored but not
						// queued.
						parseMilestones (response, AppConstants.isFirstMilestoneFetch);
						AppConstants.isFirstMilestoneFetch = false; 

						// Cancels the pending timer before scheduling, so a push-triggered fetch
						// and a timer fetch leave only one timer running.
						if (refreshTimer != null) {
							refreshTimer.purge();
							refreshTimer.cancel();
						}

                        scheduleRefresh();
					}
				}, this).requestJson(Request.Method.POST, "restConsultation/getCurrentConsultRecentMilestones", params, false, null);
			}
		}
		catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the server time (0 when missing) and adds each milestone whose id is above
	 * lastProcessedMilestoneId. Example: last id 5 and ids [4, 6, 7]: 4 is skipped, 6 and then 7
	 * go to the front, the list starts [7, 6, ...], and the last id becomes 7.
	 */
	private void parseMilestones (String jsonString, boolean isFirstPoll){
		try {
			JSONObject jObj = new JSONObject(jsonString);
			AppConstants.serverTimestampMillis = jObj.optLong("serverTimestampInMillis");
			JSONArray receivedMilestones = jObj.getJSONArray("milestones");

			if (receivedMilestones != null) {
				if (isFirstPoll){
					// On the first poll, a delimiter entry goes to the front before the loop, so
					// the loaded milestones end up above it and any older entries below it.
					SingleMilestone milestone = new SingleMilestone();
					milestone.setHeader (getString(R.string.delimiter));
					milestone.setMessage(getString(R.string.msg_milestones_loaded));
					milestones.add(0, milestone);
				}
				
				for (int i = 0; i < receivedMilestones.length(); i++) {
					JSONObject json = receivedMilestones.getJSONObject(i);
					
					if (json.getInt("id") > AppConstants.lastProcessedMilestoneId) {
						JSONObject detailInfo = null;
						String jsonTxt = json.optString("detailInfo");
						
						// optString gives "" when the milestone has no detailInfo.
						if (!TextUtils.isEmpty(jsonTxt)) {
							// The detailInfo text passes through AppUtils.quoteDateLiterals before
							// it is parsed.
							jsonTxt = AppUtils.quoteDateLiterals(jsonTxt);
							detailInfo = new JSONObject(jsonTxt);
						}
						
						SingleMilestone milestone = new SingleMilestone ();
						milestone.setHeader (getResources().getString(R.string.milestone_reached));
						milestone.setComponentType(json.optString("componentType"));
						milestone.setComponentName(json.optString("componentName"));
						milestone.setActionCode(json.optString("actionCode"));
						milestone.setCode(json.optString("code"));
						milestone.setAdditionalDesc(json.optString("additionalDesc"));
						milestone.setDetailInfo(json.optString("detailInfo"));
						milestone.setDateCreated(json.optString("dateCreated"));
						milestone.setDateCreatedInMilliseconds(json.optLong("dateCreatedInMilliseconds"));
						milestone.setId(json.optInt("id"));
						milestone.setI18nMessageCode(json.optString("i18nMessageCode"));
						milestone.setI18nMessageParameters(json.optString("i18nMessageParameters"));
						
						// Keeps the maximum id even when the array is not sorted, so later polls
						// never ask for an id already seen.
						if (AppConstants.lastProcessedMilestoneId < milestone.getId()) {
							AppConstants.lastProcessedMilestoneId = milestone.getId();
						}

						// Milestones with no detailInfo, or with excludeFromConsultProgress set to
						// true, are left out of the list. They are still classified below and
						// still advance the last id.
						if (detailInfo != null) {
							if (!detailInfo.has("excludeFromConsultProgress") || 
								(detailInfo.has("excludeFromConsultProgress") && detailInfo.getBoolean("excludeFromConsultProgress") == false)) {
								milestones.add(0, milestone);
							}
						}

						classifyMilestone (milestone, isFirstPoll);
					}
				}	
			}
	    } catch (JSONException e1) {
		    e1.printStackTrace();
		}
	}

	/**
	 * The order of the tests matters: the code checks come first, so a CONSULTATIONENDED milestone
	 * always takes the first ended branch. PATIENTREGISTERED and CONSULTATIONSTARTED keep the
	 * "milestone reached" header set in parseMilestones.
	 */
	private void classifyMilestone (SingleMilestone milestone, boolean isFirstPoll) {
		if (milestone.getCode().equals("PATIENTREGISTERED")) {
			formatMilestoneMessage (milestone, isFirstPoll);
		} else if (milestone.getCode().equals("CONSULTATIONSTARTED")) {
			formatMilestoneMessage (milestone, isFirstPoll);
		} else if (milestone.getCode().equals("CONSULTATIONENDED")) {
			milestone.setHeader (getResources().getString(R.string.consult_ended));
			formatMilestoneMessage (milestone, isFirstPoll);
		}  else if (milestone.getCode().equals("CONSULTATIONSIGNED")) {
			milestone.setHeader (getResources().getString(R.string.consult_signed));
			formatMilestoneMessage (milestone, isFirstPoll);
		}
		
		else if (milestone.getComponentType().equals("PATIENTREGISTRATIONINFO") && (milestone.getActionCode().equals("SIMPLEFIELDMODIFIED")
				|| milestone.getActionCode().equals("COMPOSITEFIELDMODIFIED"))) {

			milestone.setHeader (getResources().getString(R.string.header_milestone_chart_updated));
			formatMilestoneMessage (milestone, isFirstPoll);
		}
		
		else if (milestone.getComponentType().equals("MEDICALFORM") && milestone.getActionCode().equals("SUBMITTED")) {
			formatMilestoneMessage (milestone, isFirstPoll);
			// Only submitted medical forms also load the form contents, and loadSubmittedForm
			// replaces the header with the form-updated one.
			loadSubmittedForm (milestone, isFirstPoll);
		}

		else if (milestone.getActionCode().equals("SUBMITTED") && milestone.getCode().equals("CONSULTATIONENDED")) {
			milestone.setHeader (getResources().getString(R.string.consult_ended));
			formatMilestoneMessage (milestone, isFirstPoll);
		}
		
		else if (milestone.getComponentName().equals("CONSULTATION") &&  milestone.getCode().equals("FILEUPLOADED")) {
			milestone.setHeader (getResources().getString(R.string.patient_files));
			formatMilestoneMessage (milestone, isFirstPoll);
		}
		
		else {
			milestone.setHeader (getResources().getString(R.string.milestone_reached));
			formatMilestoneMessage (milestone, isFirstPoll);
		}
	}
	
	private void formatMilestoneMessage (SingleMilestone milestone, boolean isFirstPoll) {
	    // The i18n code is used as a string resource name in the app package. If there is no such
	    // resource, the raw code becomes the message text.
	    int resId = getResources().getIdentifier(milestone.getI18nMessageCode(), "string", "com.zalvaza.niva");
	    String message = null;
	    
	    if (resId > 0) {
			message = getResources().getString(resId);
	    } else {
	    	message = milestone.getI18nMessageCode();
		}

	    String [] params = milestone.getI18nMessageParameters();
		
	    try {
			String jsonTxt = milestone.getDetailInfo();
		    jsonTxt = AppUtils.blankDateLiterals(jsonTxt);
		    JSONObject jsonParams = new JSONObject (jsonTxt);
			
		    // Date placeholders: each key of placeHolderMap other than "type" holds epoch millis.
		    // They are formatted in the app language and time zone, yyyy-MM-dd for "Date" and with
		    // HH:mm:ss for "DateTime", and written into params slot 1 or 2.
		    if (jsonParams.has("placeHolderMap")){
		    	jsonParams  = jsonParams.getJSONObject("placeHolderMap");
			 
			 	for(Iterator iterator = jsonParams.keys(); iterator.hasNext();) {
			 		String key = (String) iterator.next();
			 		
			 		if (jsonParams.getString("type").equals("Date") && !key.equals("type")) {
			 		    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd", new Locale (AppConstants.languageCode));
					    dateFormat.setTimeZone(TimeZone.getTimeZone (AppUtils.getTimeZoneId(this)));
					    long timestampMillis = jsonParams.getLong(key);
					    String formattedDate = dateFormat.format (new Date(timestampMillis));
					    
					    if (key.equalsIgnoreCase("__FIRST_PLACEHOLDER__")) {
					    	params [1] = formattedDate;
					    } else if (key.equalsIgnoreCase("__SECOND_PLACEHOLDER__")) {
					    	params [2] = formattedDate;
					    }
					    
				 	} else if (jsonParams.getString("type").equals("DateTime") && !key.equals("type")) {

				 	    SimpleDateFormat dateFormat = new SimpleDateFormat ("yyyy-MM-dd HH:mm:ss", 
							new Locale (AppConstants.languageCode));
					    dateFormat.setTimeZone(TimeZone.getTimeZone (AppUtils.getTimeZoneId(this)));
					    long timestampMillis = jsonParams.getLong(key);
					    String formattedDate = dateFormat.format (new Date(timestampMillis));
					    
					    if (key.equalsIgnoreCase("__FIRST_PLACEHOLDER__")) {
						    params [1] = formattedDate;
						} else if (key.equalsIgnoreCase("__SECOND_PLACEHOLDER__")) {
							params [2] = formattedDate;
						}
				    } 
        	    }
		    }
		} catch (JSONException e) {	
            e.printStackTrace();
		}
		
		if (params != null){
			// Replaces each {i} with params[i]. Example: "Form {0} by {1}" with params ["Vitals",
			// "Ann"] becomes "Form Vitals by Ann".
			for (int i = 0; i < params.length; i++) {
			    message = message.replace("{"+i+"}", params[i]);
			}
		}
	    
		milestone.setMessage(message);
		
		// Messages from the first poll are only stored on the milestone, so loading the history
		// does not flood the screen with snackbars.
		if (!isFirstPoll) {
			pendingMessages.add(message);
			showNextSnackbar();
		}
	}

	/**
	 * Reads the submitted version from detailInfo and requests that version of the form in
	 * read-only view mode. An exception, including a missing version, only prints, so the
	 * milestone keeps no content.
	 */
	private void loadSubmittedForm (final SingleMilestone milestone, final boolean isFirstPoll) {
		milestone.setHeader (getString(R.string.header_milestone_soap_note_updated));
		
		try {
			final String formName = milestone.getComponentName();
			final JSONObject detailInfo = new JSONObject(milestone.getDetailInfo());
			final long version = detailInfo.getLong("version");
			final JSONObject params = new JSONObject ();
			params.put("consultEID", AppConstants.currentConsultEID);
			params.put("editable", "false");
			params.put("mode", "View");
			params.put("version", String.valueOf(version));
			params.put("medicalFormName", formName);
			params.put("consultProgressMode", "true");

			if (ApiClient.isNetworkAvailable(this)) {
				new ApiClient(new ApiClient.ResponseCallback() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject jsonObject = new JSONObject (response);
							JSONObject data = new JSONObject (response);
							// Keys are read from a separate copy so that the puts into data never
							// change the object being iterated. Each key ending in _MILLIS also
							// gets a formatted copy under the key without the suffix, for example
							// "X_MILLIS" adds "X".
							Iterator iterator = jsonObject.keys();

							while (iterator.hasNext()) {
								String key = (String) iterator.next();

								if (key.contains("_MILLIS")){
									String time = AppUtils.formatDateMillis(data.optLong(key));
									data.put(key.replace("_MILLIS",""), time);
								}
							}

							// Cached forms are only replaced by a strictly newer version; an equal
							// or older version leaves the cache as it is.
							if (Milestone.formDetails.containsKey(formName)) {
								Form form = Milestone.formDetails.get(formName);
								
								if (form.getVersion() < version) {
									form.setVersion(version);
									form.setContents(data);
								}
							} else {
								// A form first seen here is cached as submitted and read-only,
								// labelled with its name, with type 0.
								Form form = new Form ();
								form.setVersion(version);
								form.setContents(data);
								form.setType(0);
								form.setSubmitted(true);
								form.setEditMode(false);
								form.setLabel(formName);
								Milestone.formDetails.put(formName, form);
							}
							
							// The form-submitted broadcast goes out even when the cache was not
							// changed, and before the summary below is built.
							broadcastFormSubmitted ();
							buildFormContent (formName, "medicalForms", data, milestone, detailInfo.getString("submittedBy_UserName"), isFirstPoll);
						} catch (JSONException e) {	
							e.printStackTrace();
						}
					}
				}, this).requestJson(Request.Method.POST, "restConsultation/getMedicalFormForVersion", params, false, null);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private void buildFormContent (String formName, String formType, JSONObject data, SingleMilestone milestone, String user, boolean isFirstPoll) {
		// Builds a display summary from the PrimaryCareNew.json asset. It finds the form with this
		// name under formType and walks fieldGroups, sections and fields, keeping only fields
		// present in data. Sections with no kept fields are dropped.
		final String jsonTxt = AppUtils.readAssetText("PrimaryCareNew.json", this);
		JSONObject content = new JSONObject ();
		
		try {
		    JSONObject jObj = new JSONObject (jsonTxt);
		    JSONArray sections = new JSONArray ();
		    JSONArray forms = jObj.getJSONArray(formType);
		    JSONObject form;
		    
			for (int i = 0; i < forms.length(); i ++) {
				form = forms.getJSONObject(i);
				
				if (form.get("name").equals(formName)) {
					JSONArray fieldGroups = form.getJSONArray("fieldGroups");
					JSONObject fieldGroup;
					
					for (int j = 0; j < fieldGroups.length(); j ++) {
						fieldGroup = (JSONObject) fieldGroups.get(j);
						JSONArray secs = fieldGroup.getJSONArray("sections");
						JSONObject section;
						
						for (int k = 0; k < secs.length(); k++) {
							section = secs.getJSONObject(k);
							JSONObject sec = new JSONObject ();
							int resId = getResources().getIdentifier(section.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
							// Labels use the string resource named by the i18n code when it
							// exists, otherwise the raw code.
							sec.put("label", resId > 0 ? getResources().getString(resId) : section.getString("i18nMessageCode")) ;
							
							JSONArray rows = new JSONArray ();
							JSONArray fields = section.getJSONArray("fields");
							JSONObject field;
							
							for (int l = 0; l < fields.length(); l++) {
								field = (JSONObject) fields.get(l);
								
								if (data.has(field.getString("name"))) {
									JSONObject row = new JSONObject ();
									resId = getResources().getIdentifier(field.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
									row.put("label", resId > 0 ? getResources().getString(resId) : field.getString("i18nMessageCode")) ;
									row.put("type", field.get("inputType"));
									
									if (field.get("inputType").equals("TEXTAREA")) {
										row.put("value", data.getString(field.getString("name")));
									} else if (field.get("inputType").equals("DATEFIELD")) {
										row.put("value", data.getString(field.getString("name")));
									} else if (field.get("inputType").equals("RADIOBUTTON")) {
										// A radio value is lowercased and looked up as a string
										// resource name; without a match the raw value is shown.
										String resName = data.getString(field.getString("name"));
										resId = getResources().getIdentifier(resName.toLowerCase(), "string", "com.zalvaza.niva");
										
										if (resId > 0) {
											row.put("value", getResources().getString(resId));
										} else {
										    row.put("value", resName);
										}
									} else if (field.get("inputType").equals("COMBOBOX")) {
										JSONArray choices = field.getJSONArray("options");
										JSONObject choice;
										String choiceValue;
										
										for (int n = 0; n < choices.length(); n++) {
										    choice = choices.getJSONObject(n);
										    // An option without a name compares as "", so it
										    // matches an empty stored value.
										    choiceValue = choice.has("name") ? choice.getString("name") : "";

											if (data.getString(field.getString("name")).equals(choiceValue)) {
												resId = getResources().getIdentifier(choice.getString("i18nMessageCode"), "string", "com.zalvaza.niva");
												row.put("value", resId > 0 ? getResources().getString(resId) : choice.getString("i18nMessageCode"));
												break;
											}
										}
									}
									
									rows.put(row);
								}
								
							}
							
							if (rows.length() > 0) {
								sec.put("fields", rows);
								sections.put(sec);
							}
						}
					}
					
					// The milestone gets its content and the broadcast goes out only when the form
					// is found; otherwise nothing is set or sent.
					content.put("sections", sections);
					milestone.setContent(content);
					broadcastMilestoneReached ();
					return;
			   	}   
			}
		} catch (JSONException e1) {	
            e1.printStackTrace();
		}
	}

	/**
	 * Shows only the head of the queue. The next message appears when the user taps the dismiss
	 * action or on the next call here, not when the snackbar times out.
	 */
	public void showNextSnackbar() {
		if (!pendingMessages.isEmpty()) {
			final Snackbar snackbar = Snackbar.make(notificationLayout, pendingMessages.get(0), Snackbar.LENGTH_LONG);

			snackbar.setAction(getResources().getString(R.string.dismiss_snackbar),new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						snackbar.dismiss();
						showNextSnackbar();
					}
				});

			snackbar.setActionTextColor(Color.RED);
			final TextView tv = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
			tv.setTextColor(Color.WHITE);
			tv.setMaxLines(5);
			tv.setTypeface(robotoFont);
			
			// While the first fetch is pending the snackbar is built but not shown, and the
			// message is still removed below, so it is not shown later.
			if (!AppConstants.isFirstMilestoneFetch) {
				snackbar.show();
			}

			pendingMessages.remove(0);
		}
	}
	
	/**
	 * Sent with sendBroadcast, not the local manager, and with no extras; receivers only learn
	 * that something changed.
	 */
	private void broadcastMilestoneReached (){
		final Intent intent = new Intent();
		intent.setAction("com.zalvaza.milestoneReached");
		sendBroadcast(intent);
	}
	
	private void broadcastFormSubmitted (){
		final Intent intent = new Intent();
		intent.setAction("com.zalvaza.formSubmitted");
		sendBroadcast(intent);
	}
	
	/**
	 * Called by the SDK bus for connection status changes. updateConnectionStatus hides the
	 * hang-up button, so an active call brings it back.
	 */
	@Event
	public void onStatusEvent(final StatusEvent event) {
		updateConnectionStatus ();
		if(callActive){
			updateCallButtons(true);
		}
	}

	/**
	 * Connected: the text reads ready and only the call button shows, and any open call dialog is
	 * closed. Any other status hides both buttons.
	 */
	private void updateConnectionStatus (){
		if(Rtcc.instance().status() == Rtcc.Status.CONNECTED){

			callStatusText.setText(getResources().getString(R.string.ready_for_call));
			hangupButton.setVisibility(View.GONE);
			callButton.setVisibility(View.VISIBLE);
			// The dialog is dismissed, and the flag is cleared so a later ringing call can show a
			// new one.
			if (callDialogShown && callDialog != null){
				callDialog.dismiss ();
				callDialogShown = false;
			}
		}
		else{
			hangupButton.setVisibility(View.GONE);
			callButton.setVisibility(View.GONE);
			callStatusText.setText(getResources().getString(R.string.not_connected_for_call));
		}
	}
	
	private void updateCallButtons(boolean status){
		if(status){
			hangupButton.setVisibility(View.VISIBLE);
			callButton.setVisibility(View.GONE);
		}else{
			hangupButton.setVisibility(View.GONE);
			callButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Called for every call status change. Each event sets the current call back to the front
	 * camera. A ringing call opens one accept or reject dialog, ACTIVE attaches the videos, and
	 * ENDED or no call resets the screen. RINGING is read from the call, the other two from the
	 * event.
	 */
	@Event
	public void onCallStatusEvent(final net.midanex.sdk.event.call.StatusEvent event) {
		activeCall = Rtcc.instance().call().get();
		
		if(activeCall != null){
			activeCall.parameters().cameraSource(VideoModule.CameraSource.FRONT);
			frontCamera = true;

			if (activeCall.status() == Call.Status.RINGING) {

				final Participant participant = (activeCall != null) ? activeCall.participant() : null;
				final String name = (participant != null) ? participant.displayName() : null;
				
				if (!callDialogShown) {
					callDialogShown = true;
					callDialog = new AlertDialog.Builder(this)
					.setTitle(getString(R.string.title_call_from))
					.setMessage(getString(R.string.title_new_call_from) + " " + name )
					.setPositiveButton(R.string.accept_call, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							acceptCall ();
							callDialogShown = false;
						}})
						.setNegativeButton(R.string.reject_call, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								rejectCall ();
								callDialogShown = false;
							}})
							.create();
					AppUtils.styleDialogButtons(callDialog, this);
					callDialog.show();
				}
			} else if (event.status() == Call.Status.ACTIVE) {
				final Participant participant = (activeCall != null) ? activeCall.participant() : null;
				patientVideo.setVisibility(View.VISIBLE);
				doctorVideo.setVisibility(View.VISIBLE);
				callActive = true;
				
				if (participant != null) {
					// The remote participant's stream renders in doctorVideo.
					participant.videoConsumer(doctorVideo);

				}
				
				// The local camera feeds patientVideo.
				activeCall.video().producer(patientVideo);
				
				hangupButton.setEnabled(true);
				switchCamButton.setEnabled(true);
				
				if(callDialogShown && callDialog != null){
					callDialog.dismiss();
					callDialogShown = false;
				}

				updateCallButtons(true);
		
			} else if (event.status() == Call.Status.ENDED) {
				hangupButton.setVisibility(View.GONE);
				callButton.setVisibility(View.VISIBLE);
				switchCamButton.setEnabled(false);
				patientVideo.setVisibility(View.GONE);
				doctorVideo.setVisibility(View.GONE);
				callActive = false;
				updateCallButtons(false);

				if(callDialogShown && callDialog != null){
					callDialog.dismiss();
					callDialogShown = false;
				}
			}
		} else {
			// No current call: the screen returns to the ready state and any call dialog is
			// closed.
			hangupButton.setVisibility(View.GONE);
			callButton.setVisibility(View.VISIBLE);
			switchCamButton.setEnabled(false);
			patientVideo.setVisibility(View.GONE);
			doctorVideo.setVisibility(View.GONE);
			updateCallButtons(false);

			if (callDialogShown && callDialog != null) {
				callDialog.dismiss();
				callDialogShown = false;
			}
		}
	}
	
	/**
	 * Shows the video views at once, but accepts only if the call is still ringing; the ACTIVE
	 * event then attaches the streams.
	 */
	private void acceptCall() {
		patientVideo.setVisibility(View.VISIBLE);
		doctorVideo.setVisibility(View.VISIBLE);
		
		if (activeCall != null && activeCall.status() == Call.Status.RINGING) {
			activeCall.accept();
			
			hangupButton.setVisibility(View.VISIBLE);
			callButton.setVisibility(View.GONE);
			switchCamButton.setEnabled(true);
		}
	}
	
	private void rejectCall () {
		// Reads the call again in case it changed since the last event.
		activeCall = Rtcc.instance().call().get();
		if ((activeCall != null) && (activeCall.status() == Call.Status.RINGING)) {
			activeCall.deny();
			patientVideo.setVisibility(View.GONE);
			doctorVideo.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Wraps a missing field or denied access in ConsultException.
	 */
	public ViewTarget findNavButton (final Toolbar toolbar) throws ConsultException {
		try {
			// Reads the toolbar's private navigation button view through reflection.
			final Field navButtonViewField = Toolbar.class.getDeclaredField("mNavButtonView");
			navButtonViewField.setAccessible(true);
			
			View navButtonView = (navButtonViewField != null) ? ((View)navButtonViewField.get(toolbar)) : null; 
			return new ViewTarget(navButtonView);
			
		} catch (NoSuchFieldException e) {
			throw new ConsultException(e);
		} catch (IllegalAccessException e) {
			throw new ConsultException(e);
		}
	}
	
	public static class ConsultException extends Exception {
		public ConsultException(final Throwable throwable) {
			super(throwable);
		}
	}
	
	/**
	 * The tour starts at the toolbar navigation button. singleShot with id 10 has the library show
	 * it only once, and the next button is placed at the bottom right with 30 px margins.
	 */
	private void setupAppTour() {
		tourShowcase = new ShowcaseView.Builder(this)
			.withMaterialShowcase()
			.setStyle(R.style.AppTourShowCaseThere)
			.setTarget(navButton)
			.setContentTitle(getResources().getString(R.string.app_tour_back_nav_title))
			.setOnClickListener(this)
			.setContentText(getResources().getString(R.string.app_tour_back_nav_content))
			.singleShot(10L)
			.build();

		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,
				RelativeLayout.LayoutParams.WRAP_CONTENT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.setMargins(30, 0, 0, 30);
		tourShowcase.setButtonPosition(layoutParams);
		tourShowcase.setButtonText(getResources().getString(R.string.next_btn));

	}
	
	// Advances the app tour by one step on each click of the tour button.
	@Override
	public void onClick(View v) {
		// Step 1 moves to the consult menu icon and step 2 to the call button, each after 100 ms.
		// Step 2 keeps the old target when the call button is hidden. Step 3 hides the tour, and
		// later clicks only raise the counter.
		final Handler handler = new Handler();
		switch (tourStep){
			case 1:
				handler.postDelayed(new Runnable() {
					public void run() {
						tourShowcase.setTarget(new ViewTarget(consultMenuView));
						tourShowcase.setContentTitle(getResources().getString(R.string.app_tour_consult_menu_title));
						tourShowcase.setContentText(getResources().getString(R.string.app_tour_consult_menu_content_text));
						tourShowcase.setButtonText(getResources().getString(R.string.next_btn));
					}
				}, 100);
				break;

			case 2:
				handler.postDelayed(new Runnable() {
					public void run() {
						if (callButton.isShown()) {
							tourShowcase.setTarget(new ViewTarget(callButton));
							tourShowcase.setContentTitle(getResources().getString(R.string.app_tour_call_title));
							tourShowcase.setContentText(getResources().getString(R.string.app_tour_video_call_content));
							tourShowcase.setButtonText(getResources().getString(R.string.app_tour_end_btn_title));
						}
					}
				}, 100);
				break;

		    case 3:
			    tourShowcase.hide();
			    break;
		}
		tourStep ++;
	}
	
	/**
	 * An exception from the showcase is printed and treated as not showing, so input is not
	 * blocked.
	 */
	private boolean isTourShowing(){
		boolean isShowing = false;
		try {
			if (tourShowcase != null && tourShowcase.isShowing()) {
				isShowing = true;	
			} 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return isShowing;
	}
}
