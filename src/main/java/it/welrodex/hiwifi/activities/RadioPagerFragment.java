/*
 * Hosts the three-tab radio pager and binds a TabLayout to it. The page-change listener it adds
 * does nothing on any event.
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

public class RadioPagerFragment extends Fragment {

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
		RadioPagerAdapter pa = new RadioPagerAdapter(getChildFragmentManager(), getActivity());
		vp.setAdapter(pa);
		vp.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			public void onPageScrolled(int arg0, float arg1, int arg2) {
			}

			public void onPageSelected(int i) {
			}

			public void onPageScrollStateChanged(int index) {
			}
		});

		TabLayout tabLayout = (TabLayout) vi.findViewById(R.id.tabs);
		// The tabs read their labels from getPageTitle and follow the pager's current page.
		tabLayout.setupWithViewPager(vp);

		return vi;
	}

	@Override
	public void onResume() {
		// Nothing is restored here; the pager keeps its own page state.
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
	}
}
