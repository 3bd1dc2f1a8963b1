/*
 * Wraps a scroll view, vertical or horizontal, chosen once from the "scroll" property in the
 * constructor. updateContent evaluates the list's data source expression, sets the first
 * comma-separated name as the data source through gpJNIInterface and passes it on to the child
 * views. It then refreshes visibility, disabled state and the base content before redrawing.
 * getLayout returns the layout field of whichever scroll view was created.
 */
package com.ralvevia.gearpack.ui;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.ScrollView;

import com.ralvevia.gearpack.gearDataSourceContext;
import com.ralvevia.gearpack.gearViewController;
import com.ralvevia.gearpack.gpJNIInterface;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scroll container. It is vertical when the "scroll" property is "vertical"; any other value,
 * including an unrecognised or missing one, gives horizontal.
 */
public class gpList extends gpView {
    public static final String TAG = "gpList";

    public static gpList create(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        return new gpList(context, prop, parentView, controller, dscontext);
    }

    public gpList(Context context) {
        super(context);

    }

    public gpList(Context context, String prop, ViewGroup parentView, gearViewController controller, gearDataSourceContext dscontext) {
        super(context, prop, parentView, controller, dscontext);

        // If the properties are not valid JSON, the catch below runs before any scroll view is
        // created or set as the native view.
        try {
            super.setupViewPrepare();

            JSONObject json = new JSONObject(getProperties());

            String scrollStr = json.isNull("scroll") ? "" : json.getString("scroll");

            View scrollView;

            if (TextUtils.equals(scrollStr, "vertical")) {
                scrollView = new gpVerticalScrollView(context);
            }
            else {
                scrollView = new gpHorizontalScrollView(context);
            }
            scrollView.setLayoutParams(gpGetLayoutParams());
            addView(scrollView);
            setNativeView(scrollView);
            setupView();
            invalidate();

        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void invalidate() {
        View view = getNativeView();
        // The view type fixed in the constructor decides which class the call goes to; anything
        // that is not the vertical view is cast as horizontal.
        if (view instanceof gpVerticalScrollView) ((gpVerticalScrollView) view).invalidate();
        else ((gpHorizontalScrollView) view).invalidate();
    }

    public void updateContent() {
        super.updateContentPrepare();

        updateDataSource();
        updateVisible();
        updateDisabled();

        super.updateContent();
        invalidate();
    }

    private void updateDataSource() {
        String datasrc = getDataSource();
        String diclist;

        if (getDataSourceContext() != null) {
            // The expression is evaluated against the context's src, row, page index and page size
            // when a data source context is set, and globally otherwise.
            diclist = gpJNIInterface.ConfigEvalExpression2(datasrc, getDataSourceContext().src, getDataSourceContext().row, getDataSourceContext().pageIndex, getDataSourceContext().pageSize);
        }else {
            diclist = gpJNIInterface.ConfigEvalExpression(datasrc);
        }

        // Only the first comma-separated entry is used, so "items,extra" selects "items". A string
        // without commas is used whole, and an empty one gives a single empty entry.
        String[] diclistArray = diclist.split(",");
        gpJNIInterface.ConfigSetDataSource(diclistArray[0]);

        updateChildDataSource(diclistArray[0]);
    }

    public ScrollViewLayout getLayout() {
        View view = getNativeView();
        // The private _layout fields of the inner classes are readable here because those classes
        // are members of this one.
        return view instanceof gpVerticalScrollView ? ((gpVerticalScrollView) view)._layout : ((gpHorizontalScrollView) view)._layout;
    }

    private class gpHorizontalScrollView extends HorizontalScrollView {
        private ScrollViewLayout _layout;
        public gpHorizontalScrollView(Context context) {
            super(context);
        }
    }

    private class gpVerticalScrollView extends ScrollView {
        private ScrollViewLayout _layout;
        public gpVerticalScrollView(Context context) {
            super(context);
        }
    }

    public class ScrollViewLayout extends ViewGroup {
        public ScrollViewLayout(Context context) {
            super(context);
        }

        /**
         * onLayout does nothing, so this group places none of its children itself.
         */
        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) { }
    }

}
