/*
 * Shows a spinner of supported languages and relabels the screen from a bundled localization JSON
 * as the choice changes. When the user taps next, the chosen code is applied as the app locale and
 * kept in AppConstants.languageCode and in preferences under "languageSetup". A launch without
 * intent extras then opens login. A launch with extras posts the choice to the server and, on
 * success, moves to the dashboard or consult screen. onCreate loads languageCodes before
 * setupViews, because setupViews filters that array in step with the spinner's names. The extra
 * URL buttons each show and store the current AppConstants.baseUrl.
 */
package com.zalvaza.niva.activity;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.google.firebase.iid.FirebaseInstanceId;
import com.zalvaza.niva.R;
import com.zalvaza.niva.service.ApiClient;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.util.InputValidator;
import com.zalvaza.niva.util.PreferenceStore;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChooseLanguageActivity extends AppCompatActivity implements View.OnClickListener
{
    /**
     * Runs parallel to the spinner entries, so spinner position i selects languageCodes[i]; that
     * is why setupViews removes from both lists at the same index.
     */
    private String[]                     languageCodes;
    /**
     * Starts as the first resource code and is overwritten by the spinner listener; the next
     * button applies and stores whatever value it holds then.
     */
    private String                       selectedLanguage;
    private Button                       nextButton;
    private Button                       demoUrlButton, sysTestUrlButton, devUrlButton,
                                         customUrlButton;
    private MaterialSpinner              languageSpinner;
    private ArrayAdapter<String>         languageAdapter;
    /**
     * A non-null value marks a launch that came with extras; it decides whether next submits to
     * the server or opens login.
     */
    Bundle                               extras;
    /**
     * Value of the "Settings" extra, compared with "Dashboard" after a successful server update to
     * pick the next screen.
     */
    String                               previousScreen;
    private ArrayList<String>            languageNames;
    private JSONObject                   localizationJson;
    /**
     * The "next_btn" array of the localization asset; each entry carries language_code,
     * button_text, title_text and language_text.
     */
    private JSONArray                    nextButtonTexts;
    private TextView                     descriptionText;
    private ImageView                    iconImage;

    @Override
    protected void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_language);
        languageCodes = getResources().getStringArray(R.array.language_country_code);
        // Default used until the spinner reports a selection.
        selectedLanguage = languageCodes[0];
        setupViews();
        extras = getIntent().getExtras();
        if (extras != null)
        {
            previousScreen = getIntent().getStringExtra("Settings");
            // A launch with extras hides the icon; previousScreen stays null when no "Settings"
            // string was passed.
            iconImage.setVisibility(View.GONE);
        }
    }

    private void setupViews()
    {
        languageSpinner = findViewById(R.id.spinnerLanguageSelection);
        descriptionText = findViewById(R.id.language_text_desc);
        iconImage = findViewById(R.id.imageIcon);
        languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.language_support));
        // A stored code is the language already in use, so it is removed from the choices and only
        // other languages are offered.
        final String storedLanguage = new PreferenceStore(getBaseContext()).getString("languageSetup");
        languageNames = new ArrayList<>(Arrays.asList(getResources().getStringArray(R.array.language_support)));
        if (storedLanguage != null && !storedLanguage.equals(""))
        {

            // A copy is made because the list from Arrays.asList is fixed-size and throws on
            // remove.
            final List<String> remainingCodes = new ArrayList<>(Arrays.asList(languageCodes));
            for (int index = 0; index < remainingCodes.size(); index++)
            {
                // Name and code are removed at the same index so the two lists stay aligned; with
                // three codes and the stored one at index 1, both shrink to two entries and
                // spinner position 1 then maps to the code that was at index 2.
                if (storedLanguage.equalsIgnoreCase(remainingCodes.get(index)))
                {
                    languageNames.remove(index);
                    remainingCodes.remove(index);
                }
            }

            // Replaces the field so that spinner positions look up codes in the filtered array.
            languageCodes = remainingCodes.toArray(new String[remainingCodes.size()]);
            languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageNames);
        }
        else
        {
            languageAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, languageNames);
        }
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);
        languageSpinner.setSelection(0);
        nextButton = findViewById(R.id.btn_next_to_login);
        demoUrlButton = findViewById(R.id.btnDemoUrl);
        sysTestUrlButton = findViewById(R.id.btnSysTestUrl);
        devUrlButton = findViewById(R.id.btnDevUrl);
        customUrlButton = findViewById(R.id.btnNitinUrl);
        demoUrlButton.setOnClickListener(this);
        sysTestUrlButton.setOnClickListener(this);
        devUrlButton.setOnClickListener(this);
        customUrlButton.setOnClickListener(this);
        // A JSONException here is only logged, which leaves localizationJson or nextButtonTexts
        // unset.
        try
        {
            final String languageSelectScreenJsonString = AppUtils.readAssetText("LocalizationLanguageSelectScreen.json", this);
            localizationJson = new JSONObject(languageSelectScreenJsonString);
            nextButtonTexts = localizationJson.getJSONArray("next_btn");
        }
        catch (final JSONException e1)
        {
            e1.printStackTrace();
        }
        // Sets the initial texts from the current app language before the user picks anything in
        // the spinner.
        applyLanguageTexts();
        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id)
            {
                // Only non-negative positions are mapped to a code.
                if (position >= 0)
                {
                    selectedLanguage = languageCodes[position];
                    try
                    {
                        // Scans every entry without stopping, so a later entry with the same code
                        // overwrites the texts; unlike applyLanguageTexts, it also sets the
                        // spinner's floating label.
                        for (int i = 0; i < nextButtonTexts.length(); i++)
                        {
                            final String jsonLanguageCode = nextButtonTexts.getJSONObject(i).optString("language_code");
                            if (selectedLanguage.equalsIgnoreCase(jsonLanguageCode))
                            {
                                final String buttonText = nextButtonTexts.getJSONObject(i).optString("button_text");
                                nextButton.setText(buttonText);
                                final String descriptionTextData = nextButtonTexts.getJSONObject(i).optString("title_text");
                                descriptionText.setText(descriptionTextData);
                                final String languageText = nextButtonTexts.getJSONObject(i).optString("language_text");
                                languageSpinner.setFloatingLabelText(languageText);
                            }
                        }
                    }
                    catch (final JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onNothingSelected(final AdapterView<?> parent)
            {

            }
        });
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View view)
            {
                // The code goes on only when isPlaceholderSelected returns false.
                if (!new InputValidator().isPlaceholderSelected(languageSpinner, getResources()
                        .getString(R.string.choose_language_spinner), getResources().getString(R.string.error_language_not_selected)))
                {
                    if (TextUtils.isEmpty(AppConstants.baseUrl))
                    {

                    }
                    // The locale must be applied and stored in AppConstants before
                    // submitLanguagePreference, which sends AppConstants.languageCode.
                    AppUtils.setAppLocale(getBaseContext(), selectedLanguage);
                    AppConstants.languageCode = selectedLanguage;
                    // Persisted so that the next visit to this screen leaves this language out of
                    // the spinner.
                    new PreferenceStore(getBaseContext()).putString("languageSetup", selectedLanguage);
                    // With extras, the server is told about the change and navigation waits for
                    // its reply; otherwise the user goes straight to login and this screen closes.
                    if (extras != null)
                    {
                        submitLanguagePreference();
                    }
                    else
                    {
                        startActivity(new Intent(ChooseLanguageActivity.this, LoginActivity.class));
                        finish();
                    }
                }
            }
        });
    }

    /**
     * Matches AppConstants.languageCode against the localization entries and sets the next button
     * and description texts from the first match. The return value is always an empty string.
     */
    private String applyLanguageTexts()
    {
        // Falls back to "en" when no app language code is set yet.
        String selectedLanguage = "en";
        if (AppConstants.languageCode != null && !AppConstants.languageCode.isEmpty())
        {
            selectedLanguage = AppConstants.languageCode;
        }
        try
        {
            for (int i = 0; i < nextButtonTexts.length(); i++)
            {
                final String jsonLanguageCode = nextButtonTexts.getJSONObject(i).optString("language_code");
                if (jsonLanguageCode.equalsIgnoreCase(selectedLanguage))
                {
                    final String buttonText = nextButtonTexts.getJSONObject(i).optString("button_text");
                    nextButton.setText(buttonText);
                    final String descriptionTextData = nextButtonTexts.getJSONObject(i).optString("title_text");
                    descriptionText.setText(descriptionTextData);
                    break;
                }
            }
        }
        catch (final Exception e)
        {
            // Catches any exception, including a failure while reading nextButtonTexts, and only
            // logs it.
            e.printStackTrace();
        }
        return "";
    }

    private void submitLanguagePreference()
    {
        // With no network, nothing is sent and the screen stays as it is.
        if (ApiClient.isNetworkAvailable(this))
        {
            final String regId = FirebaseInstanceId.getInstance().getToken();
            final Map<String, String> params = new HashMap<>();
            params.put("locale", AppConstants.languageCode);
            params.put("deviceToken", regId);
            // JSONObject(Map) builds a body of the form {"locale": ..., "deviceToken": ...} from
            // the two parameters.
            final JSONObject requestObject = new JSONObject(params);
            // Sends a POST to the language-preference endpoint with a progress message; the reply
            // comes back through this callback.
            new ApiClient(new ApiClient.ResponseCallback()
            {
                @Override
                public void onResponse(final String response)
                {
                    try
                    {
                        final JSONObject responseObject = new JSONObject(response);
                        // Only a JSON body whose "status" is 200 counts as success; a missing or
                        // different status shows the failure dialog and keeps the user here.
                        if (responseObject.has("status") && responseObject.getInt("status") == 200)
                        {
                            if (previousScreen.equalsIgnoreCase("Dashboard"))
                            {
                                final Intent intent = new Intent(ChooseLanguageActivity.this, DashboardActivity.class);
                                // Clearing the task makes the dashboard the only activity left, so
                                // back does not return to settings.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                intent.putExtra("Settings", "true");
                                startActivity(intent);
                                finish();
                            }
                            else
                            {
                                // Any previous screen other than "Dashboard" leads to consult, and
                                // the back stack is kept.
                                final Intent intent = new Intent(ChooseLanguageActivity.this, ConsultActivity.class);
                                intent.putExtra("Settings", "true");
                                startActivity(intent);
                                finish();
                            }
                        }
                        else
                        {
                            final AlertDialog alertDialog = new AlertDialog.Builder(ChooseLanguageActivity.this).setTitle(getResources().getString(R.string
                                    .language_select_alert_dialog_title)).setMessage(getResources()
                                    .getString(R.string.language_selection_failed)).setPositiveButton(R.string.ok, null).create();
                            AppUtils.styleDialogButtons(alertDialog, ChooseLanguageActivity.this);
                            alertDialog.show();
                        }
                    }
                    catch (final JSONException e)
                    {
                        e.printStackTrace();
                    }
                }
            }, this).requestJson(Request.Method.POST, "restEntityProvisioning/updateUserLanguagePreference", requestObject, true, getResources().getString(R.string.updatig_language));
        }
    }

    @Override
    public void onClick(final View view)
    {
        // Shared by all four URL buttons; it does not branch on the view, but reports and persists
        // AppConstants.baseUrl as it currently stands.
        view.getId();
        Toast.makeText(this, "Selected URL: " + AppConstants.baseUrl, Toast.LENGTH_SHORT).show();
        new PreferenceStore(this).putString("base_url", AppConstants.baseUrl);
    }

}
