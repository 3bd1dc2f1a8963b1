/*
 * Fragment that hosts a ViewPager of page fragments and keeps a separate ordered list of page view
 * controllers. onViewCreated builds the pager adapter and attaches the debug menu, so
 * addPageFragment only has an effect after the view exists. The pager's selection listener sets
 * the current index used to pick a controller from the list; reset removes the listed controllers
 * from the activity's fragment manager and clears the list, leaving the adapter's pages untouched.
 */
package com.ralvevia.gearpack;

import android.app.Fragment;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ralvevia.gearpack.debug.gpDebugMenu;

import java.util.ArrayList;

public class gearPageController extends BaseFragment {
    public static final String TAG = "gearPageController";

    private gearPageAdapter _pagerAdapter = null;
    private int _currentPageIndex = 0;
    private ArrayList<gearPageViewController> _pageControllers = null;

    private gpDebugMenu _debugMenu = null;

    public gearPageController() {
        super();
        _pageControllers = new ArrayList<gearPageViewController>();
        _currentPageIndex = 0;
    }

    public static gearPageController newInstance() {
        return new gearPageController();
    }

    @Override
    public View getRootView() {
        // Null before onCreateView has returned or after the view is destroyed, as with any
        // Fragment.
        return getView();
    }

    public int getCurrentPageIndex() {
        return _currentPageIndex;
    }

    public void addPageViewController(gearPageViewController pageViewController) {
        // The index is taken before adding, so the first controller gets 0, the second 1, and so
        // on.
        pageViewController.setPageIndex(_pageControllers.size());
        _pageControllers.add(pageViewController);
    }

    public ArrayList<gearPageViewController> getPageControllers() {
        return _pageControllers;
    }

    public gearPageViewController getPageViewController(int pageIndex) {
        return _pageControllers.get(pageIndex);
    }

    public gearPageViewController getCurrentPageViewController() {
        // Null on an empty list; otherwise _currentPageIndex comes from the pager, so it must also
        // be a valid index into this list.
        return (_pageControllers.isEmpty() == true) ? null : _pageControllers.get(_currentPageIndex);
    }

    public gearPageViewController getLastPageViewController() {
        int lastIndex = _pageControllers.size() -1;
        return (lastIndex >= 0) ? _pageControllers.get(lastIndex) : null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the framework adds the returned view to the container
        // itself.
        return inflater.inflate(R.layout.gearpack_page_container, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        createGearPager(view);
        attachDebugMenu(view);
    }

    private void createGearPager(View view) {
        // A new adapter is made each time the view is created, so pages added to an earlier
        // adapter are not carried over.
        _pagerAdapter = new gearPageAdapter(getFragmentManager());

        ViewPager viewPager = (ViewPager)view.findViewById(R.id.view_pager);

        viewPager.setAdapter(_pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // The index follows the selected page, not the leftmost visible one while scrolling.
                _currentPageIndex = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });
    }


    public void addPageFragment(Fragment pageFragment) {
        // Before onViewCreated the adapter is null and the fragment is dropped without notice;
        // notifyDataSetChanged makes the pager show the new page.
        if (_pagerAdapter != null) {
            _pagerAdapter.addPage(pageFragment);
            _pagerAdapter.notifyDataSetChanged();
        }
    }

    public void reset() {

        // Each removal is committed in its own transaction through the activity's fragment
        // manager, so getActivity must be non-null when this runs.
        for (gearPageViewController pageView : _pageControllers) {
            if (pageView != null) {
                getActivity().getFragmentManager().beginTransaction().remove(pageView).commit();
            }
        }

        _pageControllers.clear();
        _currentPageIndex = 0;
    }

    private void attachDebugMenu(View view) {
        _debugMenu = new gpDebugMenu(getActivity());
        _debugMenu.attachView(view);
    }

}
