package com.zalvaza.niva.view;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.ImageView;

import com.zalvaza.niva.R;

/**
 * An untitled dialog that shows only the given drawable while a request runs.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context, int drawableRes) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_loading);
        ((ImageView) findViewById(R.id.loading_image)).setImageResource(drawableRes);
    }
}
