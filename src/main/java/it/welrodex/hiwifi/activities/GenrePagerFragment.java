/*
 * Hosts a two-tab pager of genres and nations. It uses the child fragment manager, so the page
 * fragments belong to this fragment. While a page scrolls, NavigationDrawer.subTabIndex takes the
 * index of the page at the left edge, and onStop sets it back to -1.
 */
package it.welrodex.hiwifi.activities;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.welrodex.hiwifi.R;

public class GenrePagerFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View vi = inflater.inflate(R.layout.swipe_radio, container, false);

		if (getResources().getString(R.string.isTablet).equals("yes"))
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		final ViewPager vp = (ViewPager) vi.findViewById(R.id.pager);
		// getChildFragmentManager ties the page fragments to this fragment's lifecycle instead of
		// the activity's.
		GenrePagerAdapter pa = new GenrePagerAdapter(getChildFragmentManager(), getActivity());
		vp.setAdapter(pa);
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
				// The first argument is the leftmost visible page. During a swipe from page 0 to
				// page 1 it stays 0 until page 1 fills the screen.
				NavigationDrawer.subTabIndex = arg0;
			}

			public void onPageSelected(int i) {
			}

			public void onPageScrollStateChanged(int index) {
			}
		});

		TabLayout tabLayout = (TabLayout) vi.findViewById(R.id.tabs);
		// The tabs read their labels from the adapter's getPageTitle and follow the pager's
		// current page.
		tabLayout.setupWithViewPager(vp);

		return vi;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		// -1 marks that no page of this pager is on screen.
		NavigationDrawer.subTabIndex = -1;
	}
}
