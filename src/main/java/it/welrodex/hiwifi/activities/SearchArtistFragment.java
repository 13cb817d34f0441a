/*
 * Shows the artist search screen and opens the soft keyboard when the view is created. While the
 * fragment is resumed it switches on NavigationDrawer's shared search view: onResume sets
 * searchMode, shows the view with the trova_artista hint and focuses it. onPause clears searchMode
 * and hides the view, so the two calls must stay paired or the search bar stays up over other
 * screens.
 */
package it.welrodex.hiwifi.activities;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import it.welrodex.hiwifi.R;

public class SearchArtistFragment extends Fragment {
	
	private View root;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The view is kept in a field, although only this method uses it.
		root = inflater.inflate(R.layout.search_artist, container, false);
		
		if (getResources().getString(R.string.isTablet).equals("yes"))
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		else
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
				// Forces the soft keyboard open every time the view is created; a keyboard already
				// open is left open, as a toggle would close it.
				InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
				          Context.INPUT_METHOD_SERVICE);
				if (!imm.isAcceptingText())
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 
					        InputMethodManager.HIDE_IMPLICIT_ONLY);
		
		return root;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Clearing searchMode tells NavigationDrawer that search input no longer targets this
		// screen.
		NavigationDrawer.searchMode = false;
		NavigationDrawer.searchView.setVisibility(View.GONE);

	}

	@Override
	public void onResume() {
		super.onResume();
		
		NavigationDrawer.searchMode = true;
		NavigationDrawer.searchView.setQueryHint(getResources().getString(R.string.trova_artista));
		NavigationDrawer.searchView.setVisibility(View.VISIBLE);
		// With setIconifiedByDefault(false) the search field is shown fully open, not as an icon
		// the user has to tap first.
		NavigationDrawer.searchView.setIconifiedByDefault(false);
		NavigationDrawer.searchView.requestFocus();
	}
}
