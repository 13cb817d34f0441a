/*
 * Shows a tabbed search-results screen. A ViewPager is backed by TabsPagerAdapter over the child
 * fragment manager, and a TabLayout takes its tabs from the pager. onResume switches the app into
 * search mode and shows the shared search view; onPause leaves search mode and hides the view
 * again.
 */
package it.welrodex.hiwifi.fragments;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.activities.NavigationDrawer;

public class ResultSearchFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View rootView = null;

        rootView = inflater.inflate(R.layout.activity_result_search, container, false);

        // The isTablet resource picks landscape for "yes" and portrait for any other value.
        if (getResources().getString(R.string.isTablet).equals("yes")) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Tab Manager
        ViewPager viewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // Uses the child fragment manager, so the tab pages belong to this fragment rather than to
        // the activity.
        TabsPagerAdapter adapter = new TabsPagerAdapter(getChildFragmentManager(), getActivity());
        viewPager.setAdapter(adapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });

        TabLayout tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        // setupWithViewPager takes the tab count and titles from the pager's adapter.
        tabLayout.setupWithViewPager(viewPager);

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();

        // Search mode is cleared and the view hidden only when the search view exists.
        if (NavigationDrawer.searchView != null) {
            NavigationDrawer.searchMode = false;
            NavigationDrawer.searchView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Each time the screen returns, it sets the result-search and search-mode flags and turns
        // filter mode off.
        NavigationDrawer.inResultSearch = true;

        NavigationDrawer.searchMode = true;

        NavigationDrawer.inFilterMode = false;

        if (NavigationDrawer.searchView != null) {
            NavigationDrawer.searchView.setQueryHint(getResources().getString(R.string.trova_artista));
            NavigationDrawer.searchView.setVisibility(View.VISIBLE);
            // The search view is expanded and focused, but the keyboard is then hidden, so it does
            // not open on its own.
            NavigationDrawer.searchView.setIconifiedByDefault(false);
            NavigationDrawer.searchView.requestFocus();
            NavigationDrawer.searchMenuItem.setVisible(true);

            InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(NavigationDrawer.searchView.getWindowToken(), 0);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }
}
