package com.ralvevia.gearpack;

import android.app.Fragment;
import android.view.View;

/**
 * Base of the page fragments; each one tells which view is its root.
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Each page fragment returns the top view of its own view tree.
     */
    public abstract View getRootView();
}
