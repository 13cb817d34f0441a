/*
 * Shows the album list and opens an album on tap. On creation it fixes the screen orientation from
 * the isTablet resource, stores its views in static fields, disables pull-to-refresh, and binds a
 * VideoListAdapter to NavigationDrawer.playlistItems. A tap copies the chosen entry's name, art
 * URI and creator into NavigationDrawer's static fields and then replaces the content frame with
 * an AlbumFragment.
 */
package it.welrodex.hiwifi.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.activities.NavigationDrawer;
import it.welrodex.hiwifi.adapters.VideoListAdapter;

public class AlbumsFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    /**
     * These fields are static, so they point at the views of the most recently created instance
     * and are shared by all callers.
     */
    public static LinearLayout progressHeader;
    public static SwipeRefreshLayout refreshLayout;
    public static ListView albumList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View playVideoLayout = inflater.inflate(R.layout.activity_albums, container, false);

        // The orientation follows the resource string: "yes" locks landscape and any other value
        // locks portrait.
        if ( getResources().getString(R.string.isTablet).equals("yes") ) {
            getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE );
        } else {
            getActivity().setRequestedOrientation( ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }

        progressHeader = (LinearLayout) playVideoLayout.findViewById(R.id.linlaHeaderProgress);

        refreshLayout = (SwipeRefreshLayout) playVideoLayout.findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(
            android.R.color.holo_blue_light,
            android.R.color.holo_blue_dark,
            android.R.color.holo_blue_light,
            android.R.color.transparent
        );
        // The colors are set, but the layout is disabled, so a pull gesture does not start a
        // refresh.
        refreshLayout.setEnabled(false);

        refreshLayout.post(new Runnable() {
            @Override public void run() {
            }
        } );

        albumList = (ListView) playVideoLayout.findViewById(R.id.albumsListView);
        final VideoListAdapter mediaListAdapter = new VideoListAdapter(getActivity(), NavigationDrawer.playlistItems);
        albumList.setAdapter(mediaListAdapter);
        albumList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // position indexes playlistItems directly because the adapter was built on the
                // same list. The list must not change between display and tap, or a different
                // entry is read.
                NavigationDrawer.lastError = NavigationDrawer.playlistItems.get( position ).getName();
                NavigationDrawer.albumUri = NavigationDrawer.playlistItems.get( position ).getArtUri();
                NavigationDrawer.lastRequest = NavigationDrawer.playlistItems.get( position ).getCreator();

                // An AlbumFragment already registered under the show_album tag is reused rather
                // than recreated. Either way it replaces content_frame and is pushed on the back
                // stack under that tag, so Back returns to this list.
                AlbumFragment prevFragment = (AlbumFragment) NavigationDrawer.fragmentManager.findFragmentByTag( getResources().getString(R.string.show_album));
                if ( prevFragment == null ) {
                    Fragment newFragment = new AlbumFragment();
                    NavigationDrawer.fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, newFragment, getResources().getString( R.string.show_album))
                            .addToBackStack( getResources().getString( R.string.show_album)).commit();
                } else {
                    NavigationDrawer.fragmentManager.beginTransaction()
                            .replace(R.id.content_frame, prevFragment, getResources().getString( R.string.show_album ))
                            .addToBackStack( getResources().getString( R.string.show_album )).commit();
                }
            }
        } );

        return playVideoLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    @Override
    public void onRefresh() {

    }
}
