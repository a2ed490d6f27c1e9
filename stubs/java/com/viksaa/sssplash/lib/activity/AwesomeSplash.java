// Stand-in for the AwesomeSplash library's splash activity (not served by any registry here): it
// shows the configured logo (and title, if any) on the configured background and calls
// animationsFinished() once the configured reveal, logo and title times have passed.
package com.viksaa.sssplash.lib.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.viksaa.sssplash.lib.model.ConfigSplash;

public abstract class AwesomeSplash extends AppCompatActivity {

    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable finished = new Runnable() {
        @Override
        public void run() {
            animationsFinished();
        }
    };

    /** Fills in the splash settings; called from onCreate before anything is shown. */
    public abstract void initSplash(ConfigSplash configSplash);

    /** Called once the reveal, logo and title times have passed. */
    public abstract void animationsFinished();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ConfigSplash config = new ConfigSplash();
        initSplash(config);

        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(ContextCompat.getColor(this, config.getBackgroundColor()));
        LinearLayout column = new LinearLayout(this);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setGravity(Gravity.CENTER_HORIZONTAL);
        ImageView logo = new ImageView(this);
        logo.setImageResource(config.getLogoSplash());
        column.addView(logo);
        if (!TextUtils.isEmpty(config.getTitleSplash())) {
            TextView title = new TextView(this);
            title.setText(config.getTitleSplash());
            column.addView(title);
        }
        root.addView(column, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        setContentView(root);

        handler.postDelayed(finished, config.getAnimCircularRevealDuration()
                + config.getAnimLogoSplashDuration() + config.getAnimTitleDuration());
    }

    @Override
    protected void onDestroy() {
        // A splash left before its time does not route on.
        handler.removeCallbacks(finished);
        super.onDestroy();
    }
}
