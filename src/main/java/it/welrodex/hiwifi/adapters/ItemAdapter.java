/*
 * Adapts MediaEntry items for a ListView of radio rows, recycling row views through a holder kept
 * in the view tag. Each row shows the entry name in black and an icon picked from built-in
 * drawables by exact name. When the entry has an image URI, Picasso then loads it into the same
 * view, replacing that drawable.
 */
package it.welrodex.hiwifi.adapters;

import android.app.Activity;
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
import it.welrodex.hiwifi.browse.MediaEntry;

import java.net.URI;
import java.util.List;

public class ItemAdapter extends BaseAdapter {

	/**
	 * Held by reference; getCount and getView read it directly.
	 */
	private List<MediaEntry> items;

	private Context context;
	private LayoutInflater inflater;

	/**
	 * The activity supplies both the context for Picasso and the layout inflater.
	 */
	public ItemAdapter(Activity activity, List<MediaEntry> items) {
		this.context = activity;
		this.items = items;
		inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * Throws IndexOutOfBoundsException for a position outside the list.
	 */
	public MediaEntry getEntry(int position) {
		return items.get(position);
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return getEntry(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new row inflates the layout, looks up its views once and stores them in the tag; a
		// recycled row takes them from the tag.
		RadioRowHolder holder = null;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_radio_row, null);

			holder = new RadioRowHolder();
			holder.nameView = (TextView) convertView
					.findViewById(R.id.trackBoth);
			holder.iconView = (ImageView) convertView
					.findViewById(R.id.listImage);
			convertView.setTag(holder);
		} else {
			holder = (RadioRowHolder) convertView.getTag();
		}

		// getItem and getView both read through getEntry, so the position maps straight to the
		// list index.
		MediaEntry entry = getEntry(position);
		// The name is set on every call, so a recycled row shows its new entry.
		holder.nameView.setText(entry.getName());
		holder.nameView.setTextColor(Color.BLACK);

		/**
		 *  Select the image according to genre.
		 */
		switch (entry.getName()) {
			// Names match exactly and case-sensitively, so "rock" or "Rock " falls to the default
			// image. A switch on a String calls hashCode on it, so getName must not return null
			// here.
			case "Abacus":
				holder.iconView.setImageResource(R.drawable.abacus);
				break;
			case "Beats":
				holder.iconView.setImageResource(R.drawable.beats);
				break;
			case "Rock":
				holder.iconView.setImageResource(R.drawable.rock);
				break;
			case "Pop":
				holder.iconView.setImageResource(R.drawable.pop);
				break;
			case "Jazz":
				holder.iconView.setImageResource(R.drawable.jazz);
				break;
			case "Classical":
				holder.iconView.setImageResource(R.drawable.classical);
				break;
			case "Ambient":
				holder.iconView.setImageResource(R.drawable.ambient);
				break;
			case "Blues":
				holder.iconView.setImageResource(R.drawable.blues);
				break;
			case "Dance":
				holder.iconView.setImageResource(R.drawable.dance);
				break;
			case "Hip Pop":
				holder.iconView.setImageResource(R.drawable.hippop);
				break;
			case "Top Hits":
				holder.iconView.setImageResource(R.drawable.tophits);
				break;
			case "Junior":
				holder.iconView.setImageResource(R.drawable.junior);
				break;
			case "MTV":
				holder.iconView.setImageResource(R.drawable.mtv);
				break;
			case "Country":
				holder.iconView.setImageResource(R.drawable.country);
				break;
			case "Folk":
				holder.iconView.setImageResource(R.drawable.folk);
				break;
			case "Indie":
				holder.iconView.setImageResource(R.drawable.indie);
				break;
			case "Christmas":
				holder.iconView.setImageResource(R.drawable.christmas);
				break;
			case "Reggae":
				holder.iconView.setImageResource(R.drawable.reggae);
				break;
			case "Latin":
				holder.iconView.setImageResource(R.drawable.latin);
				break;
			case "Soul":
				holder.iconView.setImageResource(R.drawable.soul);
				break;
			case "Tango":
				holder.iconView.setImageResource(R.drawable.tango);
				break;
			case "Electronica":
				holder.iconView.setImageResource(R.drawable.elettronica);
				break;
			case "Dubstep":
				holder.iconView.setImageResource(R.drawable.dubstep);
				break;
			case "Celtic":
				holder.iconView.setImageResource(R.drawable.celtic);
				break;
			case "Big Band":
				holder.iconView.setImageResource(R.drawable.bigband);
				break;
			case "Metal":
				holder.iconView.setImageResource(R.drawable.metal);
				break;
			case "Funk":
				holder.iconView.setImageResource(R.drawable.funk);
				break;
			case "SKA":
				holder.iconView.setImageResource(R.drawable.ska);
				break;
			case "Grunge":
				holder.iconView.setImageResource(R.drawable.grunge);
				break;
			case "Punk":
				holder.iconView.setImageResource(R.drawable.punk);
				break;
			case "Ballad":
				holder.iconView.setImageResource(R.drawable.ballad);
				break;
			case "Fusion":
				holder.iconView.setImageResource(R.drawable.fusion);
				break;
			case "House":
				holder.iconView.setImageResource(R.drawable.house);
				break;
			case "Opera":
				holder.iconView.setImageResource(R.drawable.opera);
				break;
			case "Acoustic":
				holder.iconView.setImageResource(R.drawable.acoustic);
				break;
			case "Bluegrass":
				holder.iconView.setImageResource(R.drawable.bluegrassmusic);
				break;
			case "Soundtracks":
				holder.iconView.setImageResource(R.drawable.soundtracks);
				break;
			case "Swing":
				holder.iconView.setImageResource(R.drawable.swing);
				break;
			case "Calm Radio":
				holder.iconView.setImageResource(R.drawable.calmradio);
				break;
			case "Digitally Imported":
				holder.iconView.setImageResource(R.drawable.di);
				break;
			case "SKY":
				holder.iconView.setImageResource(R.drawable.sky);
				break;
			case "Artist Radio":
				holder.iconView.setImageResource(R.drawable.artist);
				break;

			/**
			 *  Default image.
			 */
			default:
				// The default also sets an image, so every path replaces the icon a recycled row
				// was showing.
				holder.iconView.setImageResource(R.drawable.locations);
				break;
		}

		// A non-null URI overrides the genre drawable: Picasso shows the placeholder, then the
		// loaded image. With a null URI, the drawable chosen above stays.
		URI uri = entry.getImageUri();

		if (uri != null) {
			// Picasso loads asynchronously; calling into() again on a recycled ImageView cancels
			// the earlier request for that view, so a late image does not land in the wrong row.
			Picasso.with(context).load(uri.toString())
					.placeholder(R.drawable.imgloading)
					.into(holder.iconView);
		}

		return convertView;
	}

	/**
	 * Caches the two child views of a row so recycled rows skip findViewById.
	 */
	static class RadioRowHolder {
		TextView nameView;
		ImageView iconView;
	}
}
