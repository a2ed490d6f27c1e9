package com.zalvaza.niva.view;

import android.content.Context;
import android.support.design.widget.TextInputEditText;

/**
 * The text box of a form field, placed inside a TextInputLayout.
 */
public class DateField extends TextInputEditText {

    public DateField(Context context) {
        super(context);
    }

    public String getTextWithTrim() {
        return getText().toString().trim();
    }
}
