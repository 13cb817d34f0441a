/*
 * Supplies the three pages and their titles to the pager that RadioPagerFragment builds. Titles
 * are read through the stored context each time they are asked for.
 */
package it.welrodex.hiwifi.activities;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.welrodex.hiwifi.R;

/**
 * Three tabs: stations, FavoritesFragment2 and FavoritesFragment. Each adapter instance has its
 * own fragments. Positions outside 0 to 2 return null, so getCount must match the switch cases.
 */
public class RadioPagerAdapter extends FragmentPagerAdapter {
	/**
	 * These three fragments are made together with the adapter, so each new adapter brings a new
	 * set of pages.
	 */
	private final StationListFragment radioFragment = new StationListFragment();
	private final FavoritesFragment2 topChartsFragment = new FavoritesFragment2();
	private final FavoritesFragment ondemandFragment = new FavoritesFragment();

	/**
	 * Used only to read the tab title strings.
	 */
	Context context;

	public RadioPagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		return 3;
	}

	/**
	 * FragmentPagerAdapter asks for an item only when its fragment manager holds none for that
	 * position.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = radioFragment;
			break;
		case 1:
			fragment = topChartsFragment;
			break;
		case 2:
			fragment = ondemandFragment;
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// When the locale changes, a later call returns the title in the new language, because the
		// string is read again on each call.
		String title = null;
		switch (position) {
		case 0:
			title = context.getResources().getString(R.string.radio);
			break;
		case 1:
			title = context.getResources().getString(R.string.top_ascolti);
			break;
		case 2:
			title = context.getResources().getString(R.string.ondemand);
			break;
		}
		return title;
	}
}
