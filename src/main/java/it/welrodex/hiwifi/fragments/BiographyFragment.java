/*
 * Shows the artist biography screen from values already held in NavigationDrawer's static fields
 * artistImageUrl and channelBio. Like the albums screen, it locks orientation by the isTablet
 * resource, keeps its views in static fields and disables pull-to-refresh.
 */
package it.welrodex.hiwifi.fragments;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.activities.NavigationDrawer;

public class BiographyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {

    public static LinearLayout progressHeader;
    public static ImageView bioImage;
    public static TextView bioText;
    public static SwipeRefreshLayout refreshLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View playVideoLayout = inflater.inflate(R.layout.activity_biography, container, false);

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
        refreshLayout.setEnabled(false);

        refreshLayout.post(new Runnable() {
            @Override public void run() {
            }
        } );

        bioImage = (ImageView) playVideoLayout.findViewById(R.id.biography_image);
        bioText = (TextView) playVideoLayout.findViewById(R.id.biography_txt);

        // artistImageUrl and channelBio must not be null, because equals is called on them. A
        // non-empty URL is loaded into the image by Picasso, and an empty one clears the image.
        if ( !NavigationDrawer.artistImageUrl.equals("") ) {
            Picasso.with( getActivity()).load( NavigationDrawer.artistImageUrl).into( bioImage);
        } else {
            bioImage.setImageDrawable( null );
        }

        // There are three cases. No image and no bio leaves the text blank, and any non-empty bio
        // is shown as is. An image URL with an empty bio shows the no_bio string: for example, URL
        // "x" and bio "" gives no_bio.
        if ( NavigationDrawer.artistImageUrl.equals("") && NavigationDrawer.channelBio.equals( "" ) ) {
            bioText.setText("");
        } else if ( ! NavigationDrawer.channelBio.equals("") ) {
            bioText.setText( NavigationDrawer.channelBio );
        } else {
            bioText.setText( getText(R.string.no_bio) );
        }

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
