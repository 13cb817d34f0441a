/*
 * Supplies the two pages and their tab titles to the pager that GenrePagerFragment builds.
 */
package it.welrodex.hiwifi.activities;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.welrodex.hiwifi.R;

/**
 * Two tabs: genres and nations. Each adapter instance has its own fragments. Positions other than
 * 0 and 1 return null.
 */
public class GenrePagerAdapter extends FragmentPagerAdapter {
	private final RadioGenreFragment genreFragment = new RadioGenreFragment();
	private final LocationFragment nationsFragment = new LocationFragment();

	/**
	 * Used only to read the tab title strings.
	 */
	Context context;

	public GenrePagerAdapter(FragmentManager fm, Context context) {
		super(fm);
		this.context = context;
	}

	@Override
	public int getCount() {
		return 2;
	}

	/**
	 * FragmentPagerAdapter calls this only when the fragment manager has no fragment for the
	 * position. It returns fields made with the adapter, so a new adapter brings new fragments.
	 */
	@Override
	public Fragment getItem(int position) {
		Fragment fragment = null;
		switch (position) {
		case 0:
			fragment = genreFragment;
			break;
		case 1:
			fragment = nationsFragment;
			break;
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		// The title strings are read from resources on every call.
		String title = null;
		switch (position) {
		case 0:
			title = context.getResources().getString(R.string.genre);
			break;
		case 1:
			title = context.getResources().getString(R.string.nations);
			break;
		}
		return title;
	}
}
