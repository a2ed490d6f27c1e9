// Stand-in for the obfuscated ShowcaseView of the ShowcaseView library (not served by any registry
// here): a guided-tour overlay over the activity that rings the target view and shows a title, a
// text and a button, whose clicks go to the listener the builder was given. A single-shot id is
// shown only once per install (the ids shown are kept in SharedPreferences).
package com.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.a.a.a.a.b;

public class k extends RelativeLayout {

    private static final String PREFS = "showcase_single_shots";

    private final TextView titleView;
    private final TextView textView;
    private final Button button;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int[] overlayLocation = new int[2];
    private final int[] targetLocation = new int[2];
    private b target;

    private k(Context context) {
        super(context);
        setWillNotDraw(false);
        setClickable(true);
        float density = getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(4 * density);
        ringPaint.setColor(Color.WHITE);

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (24 * density);
        texts.setPadding(padding, padding, padding, padding);
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(22);
        textView = new TextView(context);
        textView.setTextColor(Color.WHITE);
        texts.addView(titleView);
        texts.addView(textView);
        LayoutParams textsParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        textsParams.addRule(CENTER_VERTICAL);
        addView(texts, textsParams);

        button = new Button(context);
        LayoutParams buttonParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        buttonParams.addRule(ALIGN_PARENT_RIGHT);
        buttonParams.addRule(ALIGN_PARENT_BOTTOM);
        addView(button, buttonParams);

        // The target may move or be laid out after the overlay is shown.
        getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                invalidate();
            }
        });
    }

    public void setButtonPosition(RelativeLayout.LayoutParams layoutParams) {
        button.setLayoutParams(layoutParams);
    }

    public void setButtonText(CharSequence text) {
        button.setText(text);
    }

    public void setTarget(b target) {
        this.target = target;
        invalidate();
    }

    public void setContentTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setContentText(CharSequence text) {
        textView.setText(text);
    }

    /** Hides the overlay. */
    public void b() {
        if (getParent() != null) {
            ((ViewGroup) getParent()).removeView(this);
        }
    }

    /** Whether the overlay is showing. */
    public boolean d() {
        return getParent() != null && getVisibility() == VISIBLE;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(0xCC000000);
        View view = target == null ? null : target.getView();
        if (view != null && view.isShown()) {
            getLocationInWindow(overlayLocation);
            view.getLocationInWindow(targetLocation);
            float cx = targetLocation[0] - overlayLocation[0] + view.getWidth() / 2f;
            float cy = targetLocation[1] - overlayLocation[1] + view.getHeight() / 2f;
            float radius = Math.max(view.getWidth(), view.getHeight()) / 2f + ringPaint.getStrokeWidth() * 2;
            canvas.drawCircle(cx, cy, radius, ringPaint);
        }
    }

    /** Builder of the overlay; each call returns the builder, except a(), which builds it. */
    public static class a_2 {

        private final Activity activity;
        private final k showcase;
        private long singleShotId;

        public a_2(Activity activity) {
            this.activity = activity;
            this.showcase = new k(activity);
        }

        /** useNewStyle only chose a drawing style of the library; this stand-in has one. */
        public a_2(Activity activity, boolean useNewStyle) {
            this(activity);
        }

        /** Chose the library's material drawing style; this stand-in has one. */
        public a_2 b() {
            return this;
        }

        /** Took a style of the library's own attributes; this stand-in keeps its fixed look. */
        public a_2 a(int styleRes) {
            return this;
        }

        public a_2 a(b target) {
            showcase.setTarget(target);
            return this;
        }

        public a_2 a(CharSequence title) {
            showcase.setContentTitle(title);
            return this;
        }

        /** The button's clicks go to this listener. */
        public a_2 a(View.OnClickListener listener) {
            showcase.button.setOnClickListener(listener);
            return this;
        }

        public a_2 b(CharSequence text) {
            showcase.setContentText(text);
            return this;
        }

        /** Shows this tour only once per install, under the given id. */
        public a_2 a(long singleShotId) {
            this.singleShotId = singleShotId;
            return this;
        }

        /** Builds the overlay and shows it over the activity, unless its single shot was used. */
        public k a() {
            if (singleShotId != 0) {
                SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                String key = String.valueOf(singleShotId);
                if (prefs.getBoolean(key, false)) {
                    return showcase;
                }
                prefs.edit().putBoolean(key, true).apply();
            }
            ((ViewGroup) activity.getWindow().getDecorView()).addView(showcase,
                    new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            return showcase;
        }
    }
}
