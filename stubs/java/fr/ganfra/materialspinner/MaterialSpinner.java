// Stand-in for the MaterialSpinner library's spinner (not served by any registry here): a spinner
// whose first row is the hint, with a floating label over the row and an error text under it.
// Positions are as the callers use them: the listener hears position - 1 (the hint row is -1),
// setSelection(i + 1) picks item i, getCount() is items + 1, getItemAtPosition(i) is item i,
// getSelectedItemPosition() is the raw row (0 = hint) and getSelectedItem() is item row - 1.
package fr.ganfra.materialspinner;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.AppCompatSpinner;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

public class MaterialSpinner extends AppCompatSpinner {

    private static final String ANDROID_NS = "http://schemas.android.com/apk/res/android";

    private CharSequence hint;
    private CharSequence error;
    private CharSequence floatingLabelText;
    private HintAdapter hintAdapter;
    private Paint labelPaint;
    private Paint errorPaint;

    public MaterialSpinner(Context context) {
        super(context);
        init(null);
    }

    public MaterialSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // android:hint is given either as a string resource or as plain text.
        if (attrs != null) {
            int hintRes = attrs.getAttributeResourceValue(ANDROID_NS, "hint", 0);
            hint = hintRes != 0 ? getResources().getString(hintRes) : attrs.getAttributeValue(ANDROID_NS, "hint");
        }
        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12,
                getResources().getDisplayMetrics()));
        labelPaint.setColor(0xFF757575);
        errorPaint = new Paint(labelPaint);
        errorPaint.setColor(0xFFD32F2F);
        // Room over the row for the floating label and under it for the error.
        int textSpace = (int) Math.ceil(labelPaint.getFontSpacing());
        setPadding(getPaddingLeft(), getPaddingTop() + textSpace, getPaddingRight(), getPaddingBottom() + textSpace);
    }

    public void setHint(CharSequence hint) {
        this.hint = hint;
        if (hintAdapter != null) {
            hintAdapter.notifyDataSetChanged();
        }
        invalidate();
    }

    /** Shows the error under the row; null clears it. */
    public void setError(CharSequence error) {
        this.error = error;
        invalidate();
    }

    /** Text of the label shown over the row once an item is picked; the hint when not set. */
    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    @Override
    public void setAdapter(SpinnerAdapter adapter) {
        hintAdapter = adapter == null ? null : new HintAdapter(adapter);
        super.setAdapter(hintAdapter);
    }

    @Override
    public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
        super.setOnItemSelectedListener(listener == null ? null : new OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                listener.onItemSelected(parent, view, position - 1, id);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                listener.onNothingSelected(parent);
            }
        });
    }

    // A negative position clears the choice: the hint row is selected.
    @Override
    public void setSelection(int position) {
        super.setSelection(Math.max(position, 0));
    }

    @Override
    public void setSelection(int position, boolean animate) {
        super.setSelection(Math.max(position, 0), animate);
    }

    @Override
    public Object getItemAtPosition(int position) {
        return hintAdapter != null ? hintAdapter.adapter.getItem(position) : super.getItemAtPosition(position);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        CharSequence label = floatingLabelText != null ? floatingLabelText : hint;
        if (label != null && getSelectedItemPosition() > 0) {
            canvas.drawText(label.toString(), getPaddingLeft(), -labelPaint.ascent(), labelPaint);
        }
        if (error != null) {
            canvas.drawText(error.toString(), getPaddingLeft(), getHeight() - errorPaint.descent(), errorPaint);
        }
    }

    /** The row that shows the hint; told apart so it is never handed to the caller's adapter. */
    private static class HintView extends TextView {
        HintView(Context context, int styleAttr) {
            super(context, null, styleAttr);
        }
    }

    /** The caller's adapter with the hint as an extra first row. */
    private class HintAdapter extends BaseAdapter {

        private final SpinnerAdapter adapter;

        HintAdapter(SpinnerAdapter adapter) {
            this.adapter = adapter;
        }

        @Override
        public int getCount() {
            return adapter.getCount() + 1;
        }

        @Override
        public Object getItem(int position) {
            return position == 0 ? null : adapter.getItem(position - 1);
        }

        @Override
        public long getItemId(int position) {
            return position == 0 ? -1 : adapter.getItemId(position - 1);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                return hintView(convertView, android.R.attr.spinnerItemStyle);
            }
            return adapter.getView(position - 1, convertView instanceof HintView ? null : convertView, parent);
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            if (position == 0) {
                View view = hintView(convertView, android.R.attr.spinnerDropDownItemStyle);
                view.setMinimumHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 48,
                        getResources().getDisplayMetrics()));
                return view;
            }
            return adapter.getDropDownView(position - 1, convertView instanceof HintView ? null : convertView, parent);
        }

        private View hintView(View convertView, int styleAttr) {
            TextView view = convertView instanceof HintView ? (TextView) convertView : new HintView(getContext(), styleAttr);
            view.setText(hint == null ? "" : hint);
            if (view.getHintTextColors() != null) {
                view.setTextColor(view.getHintTextColors());
            }
            return view;
        }

        // Changes in the caller's adapter reach the spinner too.
        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
            adapter.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
            super.unregisterDataSetObserver(observer);
            adapter.unregisterDataSetObserver(observer);
        }
    }
}
