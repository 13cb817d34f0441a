/*
 * Shows media items in a list that a text filter can narrow, and lets each file row add itself to,
 * or remove itself from, a play queue. The constructor keeps the caller's list twice: items is
 * what rows are drawn from, while filteredItems stays the source that every filter pass searches,
 * so clearing the query brings the full list back. getView checks whether the item's url is "File"
 * to pick a two-line or one-line layout, a cover picture and a button. The button is wired to a
 * queue chosen by connection state, and queues live in the shared partyGroups map of
 * DeviceListenerService.
 */
package it.welrodex.hiwifi.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import it.welrodex.hiwifi.R;
import it.welrodex.hiwifi.activities.FileBrowserFragment;
import it.welrodex.hiwifi.activities.PlayerFragment;
import it.welrodex.hiwifi.listeners.MediaItemInfo;
import it.welrodex.hiwifi.other.GlobalState;
import it.welrodex.hiwifi.browse.FileEntry;
import it.welrodex.hiwifi.browse.PlayQueue;
import it.welrodex.hiwifi.media.MediaServerDevice;
import it.welrodex.hiwifi.services.DeviceListenerService;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.jupnp.model.meta.Device;
import org.jupnp.support.model.DIDLObject;

public class MusicListAdapter extends BaseAdapter implements Filterable {
    /**
     * Static, so one value is shared by every instance; each constructor call overwrites it.
     */
    public static boolean inPlaylistMode = false;
    private Context context;
    private List<MediaItemInfo> items;
    private List<MediaItemInfo> filteredItems;
    private LayoutInflater inflater = null;
    /**
     * Picks the row button for file rows: true shows delete, false shows add.
     */
    boolean removable = false;

    static class MusicViewHolder {
        TextView title;
        TextView author;
        ImageView actionButton;
        ImageView image;
        TextView combinedView;
    }

    public MusicListAdapter(Activity activity, List<MediaItemInfo> list, boolean removable, boolean playlistMode) {
        this.context = activity;
        this.items = list;
        this.filteredItems = list;
        this.removable = removable;
        inPlaylistMode = playlistMode;
        this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Indexes the shown list, which after filtering may be shorter than the one passed in.
     */
    public MediaItemInfo itemAt(int i) {
        return (MediaItemInfo) this.items.get(i);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Filter getFilter() {
        // Each call returns a new Filter; its filtering step reads filteredItems, and its publish
        // step swaps what items refers to.
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence charSequence) {
                FilterResults filterResults = new FilterResults();
                ArrayList arrayList = new ArrayList();
                // An empty or null query hands back filteredItems itself, so publishing it
                // restores the full list.
                if (charSequence == null || charSequence.length() == 0) {
                    filterResults.values = MusicListAdapter.this.filteredItems;
                    filterResults.count = MusicListAdapter.this.filteredItems.size();
                } else {
                    // Example: query "Ab" is lowered to "ab" and matches an item named "Abba",
                    // because "abba" contains it.
                    for (int i = 0; i < MusicListAdapter.this.filteredItems.size(); i++) {
                        MediaItemInfo mediaItemInfo = (MediaItemInfo) MusicListAdapter.this.filteredItems.get(i);
                        // An item matches when its id or its name contains the query, all three
                        // lowercased.
                        if ((mediaItemInfo.getId() != null && mediaItemInfo.getId().toLowerCase(Locale.getDefault()).contains(charSequence.toString().toLowerCase(Locale.getDefault()))) || (mediaItemInfo.getName() != null && mediaItemInfo.getName().toLowerCase().contains(charSequence.toString().toLowerCase()))) {
                            arrayList.add(mediaItemInfo);
                        }
                    }
                    filterResults.values = arrayList;
                    filterResults.count = arrayList.size();
                }
                return filterResults;
            }

            @Override
            protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
                if (filterResults.count == 0) {
                    // No rows are shown; the caller's list and filteredItems keep their entries.
                    MusicListAdapter.this.items = (ArrayList) filterResults.values;
                    MusicListAdapter.this.notifyDataSetChanged();
                    return;
                }
                // With at least one match, the same list also becomes FileBrowserFragment.items,
                // so that static sees the filtered rows too; with zero matches it keeps its
                // previous value.
                FileBrowserFragment.items = (ArrayList) filterResults.values;
                MusicListAdapter.this.items = (ArrayList) filterResults.values;
                MusicListAdapter.this.notifyDataSetChanged();
            }
        };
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
    public View getView(final int i, View view, ViewGroup viewGroup) {
        MusicViewHolder holder;
        // A recycled row brings its holder in its tag; a new row is inflated once and its five
        // views are cached.
        if (view == null) {
            view = this.inflater.inflate(R.layout.list_music_row, null);
            holder = new MusicViewHolder();
            holder.actionButton = (ImageView) view.findViewById(R.id.arrow);
            holder.title = (TextView) view.findViewById(R.id.trackTitle);
            holder.author = (TextView) view.findViewById(R.id.trackAuthor);
            holder.combinedView = (TextView) view.findViewById(R.id.trackBoth);
            holder.image = (ImageView) view.findViewById(R.id.listImage);
            view.setTag(holder);
        } else {
            holder = (MusicViewHolder) view.getTag();
        }
        final MediaItemInfo item = itemAt(i);
        // A url of "File" marks a playable file, whose name and id go on two lines; any other item
        // shows its toString on one line.
        if (item.getUrl().equals("File")) {
            holder.combinedView.setVisibility(View.GONE);
            holder.title.setVisibility(View.VISIBLE);
            holder.author.setVisibility(View.VISIBLE);
            holder.title.setText(item.getName());
            holder.author.setText(item.getId());
        } else {
            holder.title.setVisibility(View.GONE);
            holder.author.setVisibility(View.GONE);
            holder.combinedView.setVisibility(View.VISIBLE);
            holder.combinedView.setText(item.toString());
        }
        // Resetting to the default icon first keeps a recycled row from showing the previous
        // item's cover while a load is pending or when none is found.
        holder.image.setImageResource(R.drawable.icon_music);
        if (item.getUrl().equals("File")) {
            URI coverUri = item.getCoverUri();
            if (coverUri != null) {
                Picasso.with(this.context).load(coverUri.toString()).fit().centerCrop().into(holder.image);
            } else if (GlobalState.getRemoteDevice().getDetails().getFriendlyName().equals(MediaServerDevice.deviceName)) {
                try {
                    URI albumUri = new URI(item.getDidlObject().getFirstPropertyValue(DIDLObject.Property.UPNP.ALBUM.class));
                    if (albumUri != null) {
                        Picasso.with(this.context).load(albumUri.toString()).fit().centerCrop().into(holder.image);
                    }
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // For any other server the row keeps the default icon, and the player's shared
                    // artUri is set from the "--" string, or to null if that fails to parse.
                    coverUri = new URI("--");
                } catch (URISyntaxException e) {
                    e.printStackTrace();
                    coverUri = null;
                }
                PlayerFragment.artUri = coverUri;
            }
        } else {
            // Non-file rows load a cover only if they have one.
            URI coverUri = item.getCoverUri();
            if (coverUri != null) {
                Picasso.with(this.context).load(coverUri.toString()).fit().centerCrop().into(holder.image);
            }
        }
        if (item.getUrl().equals("File")) {
            if (this.removable) {
                holder.actionButton.setImageResource(R.drawable.delete);
                holder.actionButton.setVisibility(View.VISIBLE);
                // The listener captures this row's item, so it acts on the item bound at this
                // getView call.
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Device selectedDevice = GlobalState.getSelectedDevice();
                        // The cast relies on every "File" row being a FileEntry; the queue is
                        // given the item it wraps.
                        FileEntry fileEntry = new FileEntry(((FileEntry) item).getItem());
                        // The queue key is "AllParty" when connected, otherwise the selected
                        // device's UDN identifier. The row's own item leaves items.
                        (GlobalState.connected ? DeviceListenerService.partyGroups.get("AllParty") : DeviceListenerService.partyGroups.get(selectedDevice.getIdentity().getUdn().getIdentifierString())).removeItem(fileEntry.getItem());
                        if (MusicListAdapter.this.items.size() > 0) {
                            MusicListAdapter.this.items.remove(item);
                        }
                        // Redrawing is needed because the shown list changed outside any filter
                        // pass.
                        MusicListAdapter.this.notifyDataSetChanged();
                    }
                });
            } else {
                holder.actionButton.setImageResource(R.drawable.add);
                holder.actionButton.setVisibility(View.VISIBLE);
                holder.actionButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Device selectedDevice = GlobalState.getSelectedDevice();
                        FileEntry fileEntry = new FileEntry(((FileEntry) item).getItem());
                        if (item.getUrl().equals("File")) {
                            String identifierString;
                            if (GlobalState.getConnected()) {
                                identifierString = "AllParty";
                            } else {
                                identifierString = selectedDevice.getIdentity().getUdn().getIdentifierString();
                            }
                            // The first add for a key creates its PlayQueue; later adds append to
                            // that same queue.
                            if (!DeviceListenerService.partyGroups.containsKey(identifierString)) {
                                DeviceListenerService.partyGroups.put(identifierString, new PlayQueue());
                            }
                            // A fresh FileEntry wrapping the row's item is queued, so the queue
                            // holds its own wrapper rather than the row object.
                            fileEntry = new FileEntry(((FileEntry) item).getItem());
                            DeviceListenerService.partyGroups.get(identifierString).addEntry(fileEntry);
                            Toast.makeText(view.getContext(), view.getContext().getResources().getString(R.string.aggiunto_a_playlist), Toast.LENGTH_SHORT).show();
                        }
                    }
                });
            }
        } else {
            // Non-file rows get no button, so a recycled file row's button does not stay visible.
            holder.actionButton.setVisibility(View.GONE);
        }
        return view;
    }
}
