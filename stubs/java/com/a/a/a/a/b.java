// Stand-in for the obfuscated view target of the ShowcaseView library (not served by any registry
// here): the view a guided-tour step points at, given directly or by id in an activity.
package com.a.a.a.a;

import android.app.Activity;
import android.view.View;

public class b {

    private final View view;
    private final int viewId;
    private final Activity activity;

    public b(View view) {
        this.view = view;
        this.viewId = 0;
        this.activity = null;
    }

    public b(int viewId, Activity activity) {
        this.view = null;
        this.viewId = viewId;
        this.activity = activity;
    }

    /** The target view, looked up when asked for; null when there is none. */
    public View getView() {
        return activity != null ? activity.findViewById(viewId) : view;
    }
}
