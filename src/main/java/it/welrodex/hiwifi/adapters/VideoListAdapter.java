/*
 * Shows a list of AlbumInfo items as rows, each with a title taken from the creator field and a
 * thumbnail loaded by Picasso. The caller's list is kept as is and read by position, and each bind
 * rewrites both views of the row.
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
import it.welrodex.hiwifi.fragments.AlbumInfo;

import java.util.ArrayList;

public class VideoListAdapter extends BaseAdapter {
    Context context;
    private ArrayList<AlbumInfo> items;
    private LayoutInflater inflater = null;

    /**
     * Caches a row's two views in its tag, so a recycled row skips findViewById.
     */
    static class VideoViewHolder {
        TextView title;
        ImageView thumbnail;
    }

    public VideoListAdapter(Context context, ArrayList<AlbumInfo> arrayList) {
        this.context = context;
        this.items = arrayList;
        this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public AlbumInfo itemAt(int i) {
        return this.items.get(i);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return itemAt(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        VideoViewHolder holder;
        // A recycled row reuses the holder stored by the inflate branch.
        if (view != null || i > this.items.size() || this.items.size() <= 0) {
            holder = (VideoViewHolder) view.getTag();
        } else {
            view = this.inflater.inflate(R.layout.list_video_row, null);
            holder = new VideoViewHolder();
            holder.title = (TextView) view.findViewById(R.id.trackBoth);
            holder.thumbnail = (ImageView) view.findViewById(R.id.listImage);
            view.setTag(holder);
        }
        // A recycled row shows no earlier item's title or picture.
        if (this.items.get(i).getCreator() != null) {
            holder.title.setText(this.items.get(i).getCreator());
        } else {
            holder.title.setText("");
        }
        // The text is set to black on every bind.
        holder.title.setTextColor(Color.BLACK);
        AlbumInfo albumInfo = itemAt(i);
        // With an art URI, Picasso shows the loading placeholder until the image arrives. Without
        // one, any pending load for this recycled view is cancelled before it is cleared, so a
        // late image cannot land on the wrong row.
        if (albumInfo.getArtUri() != null) {
            Picasso.with(this.context).load(albumInfo.artUri.toString()).placeholder(R.drawable.imgloading).into(holder.thumbnail);
        } else {
            Picasso.with(this.context).cancelRequest(holder.thumbnail);
            holder.thumbnail.setImageDrawable(null);
        }
        return view;
    }
}
