package com.zalvaza.niva.callback;

/**
 * Answer of a confirm dialog: true for the positive button, false for the negative one or a
 * cancel.
 */
public interface DialogCallback {

    void onResult(boolean result);
}
