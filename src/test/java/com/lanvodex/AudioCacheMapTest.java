/*
 * Tests AudioCacheMap directly: eviction once entries exceed the capacity given to the
 * constructor, merging one map into another, and what counts as stored. The second constructor
 * argument receives each evicted key with a path and a deleted flag, and null is passed where no
 * report is checked.
 */
package com.lanvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {

    @Test
    public void evictionDropsTheLowestPriorityEntryThatIsNotKept() throws Exception {
        List<String> reported = new ArrayList<>();
        // Capacity 3, so a fourth distinct key forces one eviction.
        AudioCacheMap map = new AudioCacheMap(3, (key, path, deleted) -> reported.add(key + " " + deleted));
        File low = File.createTempFile("low", ".mp3");
        // Priority 0 is the lowest here, but the keep flag protects the entry, so eviction has to
        // pass over it.
        map.setStateAndPriority("kept", 0, CacheItem.State.DOWNLOADED);
        map.setKeep("kept", true);
        map.setPriority("high", 5);
        map.setPriority("low", 1);
        map.setPath("low", low.getPath());

        // With kept, high, low and new the map holds four entries, and low, at priority 1, is the
        // lowest that is not kept, so it goes and its file is removed.
        map.setState("new", CacheItem.State.QUEUED);
        assertEquals(List.of("low true"), reported);
        assertFalse(low.exists());
        assertFalse(map.hasEntry("low"));

        // The second overflow drops new, which had no file, and the listener reports nothing more.
        map.setState("newer", CacheItem.State.QUEUED);
        assertTrue(map.hasEntry("kept"));
        assertTrue(map.hasEntry("high"));
        assertFalse(map.hasEntry("new"));
        assertEquals(1, reported.size());
    }

    @Test
    public void mergeAddsTheOtherMapsEntriesAndTheyWin() {
        AudioCacheMap loaded = new AudioCacheMap(10, null);
        loaded.setState("both", CacheItem.State.READY);
        loaded.setState("loaded", CacheItem.State.READY);
        AudioCacheMap current = new AudioCacheMap(10, null);
        current.setState("both", CacheItem.State.DOWNLOADING);
        current.setState("current", CacheItem.State.QUEUED);

        // Entries from current overwrite matching keys in loaded, so both ends up DOWNLOADING
        // rather than READY.
        loaded.mergeFrom(current);
        assertEquals(CacheItem.State.DOWNLOADING, loaded.getItem("both").state);
        assertTrue(loaded.hasEntry("loaded"));
        assertEquals(CacheItem.State.QUEUED, loaded.getItem("current").state);
    }

    @Test
    public void storedMeansKeptWithItsFileOnDisk() throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        String path = map.createPath("http://host/a/song.mp3");
        assertTrue(path.startsWith(map.getDirectory()));
        // The same file name under different URL paths gives different cache paths.
        assertNotEquals(path, map.createPath("http://host/b/song.mp3"));
        // Removes any file at the path so the first isStored check sees none.
        new File(path).delete();
        map.setPath("http://host/a/song.mp3", path);
        map.setKeep("http://host/a/song.mp3", true);
        assertTrue(map.hasEntry("http://host/a/song.mp3"));
        assertFalse(map.isStored("http://host/a/song.mp3"));

        new File(path).getParentFile().mkdirs();
        assertTrue(new File(path).createNewFile());
        assertTrue(map.isStored("http://host/a/song.mp3"));
        // Clearing the keep flag makes the entry unstored even though the file remains.
        map.setKeep("http://host/a/song.mp3", false);
        assertFalse(map.isStored("http://host/a/song.mp3"));
    }
}
