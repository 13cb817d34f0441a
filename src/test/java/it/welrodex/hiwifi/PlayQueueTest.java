/*
 * Plain unit tests of PlayQueue that need no Android runtime. They cover the cursor wrapping in
 * both directions, an empty queue, and removal by item, which returns the removed index or -1.
 */
package it.welrodex.hiwifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import it.welrodex.hiwifi.browse.FileEntry;
import it.welrodex.hiwifi.browse.PlayQueue;

import java.util.List;

import org.junit.Test;
import org.jupnp.support.model.item.MusicTrack;

public class PlayQueueTest {

    static FileEntry entry(String title, String artist) {
        // The title serves as both the id and the title, the parent id is "1", and the artist is
        // also the creator.
        return new FileEntry(new MusicTrack(title, "1", title, artist, "Album", artist));
    }

    @Test
    public void theCursorWrapsBothWays() {
        PlayQueue queue = new PlayQueue();
        FileEntry first = entry("Uno", "A");
        FileEntry second = entry("Due", "B");
        queue.addEntry(first);
        queue.addEntry(second);
        assertSame(first, queue.getCurrent());
        // With two entries, two steps go 0 → 1 → 0, wrapping to the first entry; one step back
        // from 0 then wraps to the last entry.
        queue.next();
        queue.next();
        assertSame(first, queue.getCurrent());
        queue.previous();
        assertSame(second, queue.getCurrent());
    }

    @Test
    public void anEmptyQueueHasNoCurrentEntryAndAQueueRemovesOnlyWhatItHolds() {
        PlayQueue queue = new PlayQueue();
        queue.previous();
        assertNull(queue.getCurrent());
        assertEquals(-1, queue.removeItem(entry("Uno", "A").getItem()));
        FileEntry other = entry("Due", "B");
        queue.addEntry(other);
        assertEquals(-1, queue.removeItem(entry("Uno", "A").getItem()));
        assertEquals(List.of(other), queue.getEntries());
    }

    @Test
    public void removalTakesTheLastMatchAndReturnsItsIndex() {
        PlayQueue queue = new PlayQueue();
        FileEntry repeated = entry("Uno", "A");
        FileEntry other = entry("Due", "B");
        queue.addEntry(repeated);
        queue.addEntry(other);
        // This is a second entry around the very same item, so two positions match. Removal
        // returns 2, the later position, and leaves the first copy at index 0.
        queue.addEntry(new FileEntry(repeated.getItem()));
        assertEquals(2, queue.removeItem(repeated.getItem()));
        assertEquals(List.of(repeated, other), queue.getEntries());
    }
}
