/*
 * Adapts a list of TrackItem entries for a ListView. Each row shows the title in black and, when
 * the entry has a non-empty URI, an image loaded by Picasso behind a loading placeholder. Rows are
 * built afresh on every getView call.
 */
package it.welrodex.hiwifi.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.fragments.TrackItem;

import java.util.ArrayList;

public class FavoritesAdapter extends BaseAdapter {

	/**
	 * Static, so one inflater serves all instances; each constructor replaces it.
	 */
	private static LayoutInflater inflater = null;
	private ArrayList<TrackItem> items;

	Context context;

	public FavoritesAdapter(Context context, ArrayList<TrackItem> items) {
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public TrackItem getVideoAt(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getVideoAt(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// convertView is ignored, so each call inflates a new row and the holder is never stored
		// for reuse.
		View vi = inflater.inflate(R.layout.list_video_row, null);

		if (position <= items.size()) {
			if (items.size() > 0) {
				VideoRowHolder holder = new VideoRowHolder();
				holder.iconView = (ImageView) vi.findViewById(R.id.listImage);
				holder.nameView = (TextView) vi.findViewById(R.id.trackBoth);

				// A null title leaves the layout's own text.
				if (items.get(position).getTitle() != null)
					holder.nameView.setText(items.get(position).getTitle());
				holder.nameView.setTextColor(Color.BLACK);

				TrackItem e = getVideoAt(position);

				// Rows without a URI, or whose URI string is empty, keep the layout's image.
				if (e.getUri() != null && !e.uri.toString().equals("")) {
					Picasso.with(context).load(e.uri.toString())
							.placeholder(R.drawable.imgloading)
							.into(holder.iconView);
				}
			}
		}

		return vi;
	}

	static class VideoRowHolder {
		TextView nameView;
		ImageView iconView;
	}

}
