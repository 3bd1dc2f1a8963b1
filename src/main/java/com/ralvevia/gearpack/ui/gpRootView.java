/*
 * Serves as a root container whose native view is itself. The constructor runs the base prepare
 * step, registers this view as the native view and then runs the base setupView, creating no child
 * view.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.view.ViewGroup;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;

public class gpRootView extends gpView {
    public static final String TAG = "gpRootView";

    public static gpRootView create(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        return new gpRootView(context, prop, parentView, controller, dscontext);
    }

    public gpRootView(Context context) {
        super(context);

    }

    public gpRootView(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        super(context, prop, parentView, controller, dscontext);

        super.setupViewPrepare();

        setNativeView(this);
        setupView();
    }

}
