/*
 * Feeds a four-page pager. getItem and getPageTitle switch on the same positions 0 to 3, giving
 * the tracks, albums, concerts and biography pages. The titles are read from string resources
 * through the context passed in at construction. The page fragments are static, so every adapter
 * instance hands out the same four objects.
 */
package it.welrodex.hiwifi.fragments;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import it.welrodex.hiwifi.R;

public class TabsPagerAdapter extends FragmentPagerAdapter {

	/**
	 * Created once when the class loads and reused by every adapter instance and every call to
	 * getItem.
	 */
	private static final TracksFragment2 tracksFragment = new TracksFragment2();
	private static final AlbumsFragment albumsFragment = new AlbumsFragment();
	private static final TracksFragment concertsFragment = new TracksFragment();
	private static final BiographyFragment bioFragment = new BiographyFragment();
    Context context;

	public TabsPagerAdapter(FragmentManager fm, Context ctx){
		super(fm);
		context = ctx;
	}

	@Override
	public int getCount(){
		// Must match the cases handled in getItem and getPageTitle.
		return 4;
	}

	
	@Override
	public Fragment getItem(int index) {
		Fragment fragment = null;

		switch (index) {
			case 0: fragment = tracksFragment; break;
			case 1: fragment = albumsFragment; break;
			case 2: fragment = concertsFragment; break;
			case 3: fragment = bioFragment; break;
			// Any position outside 0 to 3 leaves the fragment null, and getPageTitle likewise
			// returns null.
			default:
		}
		return fragment;
	}

	@Override
	public CharSequence getPageTitle(int position){
	    String t = null;
	    switch(position){
			case 0: t = context.getResources().getString(R.string.tracks); break;
			case 1: t = context.getResources().getString(R.string.albums); break;
			case 2: t = context.getResources().getString(R.string.concerts); break;
			case 3: t = context.getResources().getString(R.string.bio); break;
			default: break;
		}
		return t;
	}
}
