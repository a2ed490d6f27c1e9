/*
 * Shows an animated logo, then routes the user by stored preferences once the animation ends. With
 * no stored language it opens language choice. With a language but no stored token it opens
 * log-in. With both it copies the stored user details into AppConstants and opens the dashboard.
 * It also posts a request for fresh details, whose answer updates the time zone and state in
 * memory and in preferences.
 */
package com.zalvaza.niva.activity;

import android.content.Intent;
import android.text.TextUtils;

import com.android.volley.Request;
import com.daimajia.androidanimations.library.Techniques;
import com.zalvaza.niva.R;
import com.zalvaza.niva.util.AppConstants;
import com.zalvaza.niva.util.PreferenceStore;
import com.zalvaza.niva.util.AppUtils;
import com.zalvaza.niva.service.ApiClient;
import com.viksaa.sssplash.lib.activity.AwesomeSplash;
import com.viksaa.sssplash.lib.model.ConfigSplash;

import java.util.HashMap;

import org.json.JSONObject;

public class SplashActivity extends AwesomeSplash {
    @Override
    public void initSplash(ConfigSplash configSplash) {
        configSplash.setBackgroundColor(R.color.white);
        configSplash.setAnimCircularRevealDuration(2000);
        configSplash.setRevealFlagX(3);
        configSplash.setRevealFlagY(1);
        configSplash.setLogoSplash(R.drawable.app_logo);
        configSplash.setAnimLogoSplashDuration(2000);
        configSplash.setAnimLogoSplashTechnique(Techniques.Landing);
        configSplash.setTitleSplash("");
        configSplash.setAnimTitleDuration(1);

    }

    @Override
    public void animationsFinished() {
        Intent intent = null;
        PreferenceStore prefs = new PreferenceStore(getBaseContext());
        String languageShortForm = prefs.getString("languageSetup");
        // An empty stored language counts as unset and leads to language choice.
        if (languageShortForm != null && !languageShortForm.equals("")) {
            // The locale is set before the next activity starts, so that activity loads its text
            // in the chosen language.
            AppUtils.setAppLocale(getBaseContext(), languageShortForm);
            AppConstants.languageCode = languageShortForm;
            String accessToken = prefs.getString("accessToken");
            if (accessToken != null && !TextUtils.isEmpty(accessToken)) {
                AppConstants.accessToken = prefs.getString("accessToken");
                AppConstants.userFullName = prefs.getString("userFullName");
                AppConstants.userID = prefs.getString("userID");
                AppConstants.timeZone = prefs.getString(getString(R.string.time_zone_key));
                // The request is not awaited; the dashboard starts at once, and the response
                // handler may run after this activity has finished.
                fetchUserDetails();
                intent = new Intent(SplashActivity.this, DashboardActivity.class);
            } else {
                intent = new Intent(SplashActivity.this, LoginActivity.class);
            }
        } else {
            intent = new Intent(SplashActivity.this, ChooseLanguageActivity.class);
        }
        startActivity(intent);
        finish();
    }

    public void fetchUserDetails() {
        // The empty map gives an empty JSON body.
        HashMap<String, String> map = new HashMap<>();
        if (ApiClient.isNetworkAvailable(SplashActivity.this)) {
            new ApiClient(new ApiClient.ResponseCallback() {
                @Override
                public void onResponse(String response) {
                    try {
                        JSONObject jsonObject = new JSONObject(response);
                        // optString gives an empty string when timeZone is absent, and that value
                        // is still stored.
                        AppConstants.timeZone = jsonObject.optString("timeZone");
                        PreferenceStore prefs = new PreferenceStore(SplashActivity.this);
                        prefs.putString(getString(R.string.time_zone_key), AppConstants.timeZone);
                        // getString throws when state is absent; by then the time zone is already
                        // saved, and the catch below only logs.
                        prefs.putString("state", jsonObject.getString("state"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

            }, SplashActivity.this).requestJson(Request.Method.POST, "restEntityProvisioning/fetchLoggedInUserDetails", new JSONObject(map), false, SplashActivity.this.getResources().getString(R.string.txt_please_wait));
        }
    }
}
