package it.welrodex.hiwifi.browse;

import java.util.ArrayList;
import java.util.List;

import org.jupnp.support.model.item.Item;

/**
 * Ordered list of entries with a cursor that wraps in both directions.
 */
public class PlayQueue {

    protected List<FileEntry> entries = null;
    protected FileEntry current = null;
    /**
     * Removals do not adjust the cursor, so getCurrent checks its range.
     */
    protected int index = 0;


    /**
     * Create an empty queue.
     */
    public PlayQueue() {
        entries = new ArrayList<FileEntry>();
    }

    /**
     * When the item appears more than once, the last match is removed and its index returned. A
     * queue without the item removes nothing and returns -1.
     */
    public int removeItem(Item item) {
        int foundItem = -1;
        for (FileEntry fE : entries) {
            if (fE.getItem().equals( item ) ) {
                foundItem =  entries.indexOf( fE );
            }
        }

        if ( foundItem >= 0 ) {
            entries.remove( foundItem );
        }

        return foundItem;
    }


    public List<FileEntry> getEntries() {
        return entries;
    }

    public void addEntry( FileEntry entry) {
        entries.add(entry);
    }


    /**
     * Move to the previous track, wrapping to the last one.
     */
    public void previous() {
        if (index > 0) {
            index--;
        } else {
            // On an empty queue this sets -1, which getCurrent turns into null.
            index = entries.size() - 1;
        }
    }

    /**
     * Move to the next track, wrapping to the first one.
     */
    public void next() {
        if (index < entries.size() - 1) {
            index++;
        } else {
            index = 0;
        }
    }

    /**
     * Get the current track.
     */
    public FileEntry getCurrent() {
        // Null when the queue is empty or the cursor is out of range.
        return (entries.size() >= 1 && index < entries.size()) ? entries.get(index) : null;
    }

}
