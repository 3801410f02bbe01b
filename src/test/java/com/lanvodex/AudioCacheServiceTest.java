/*
 * Tests AudioCacheService through AppHost: bind starts the service and takes the CacheManager from
 * its ServiceBinder, and other actions go in as start intents whose results come back as local
 * broadcasts. Maps are saved and loaded by file name, and loaded maps sit in a static registry
 * reached through registerMap and findMap, so that state outlives one service instance. Each test
 * must stop its host afterwards.
 */
package com.lanvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Not final, since one test replaces it with a new host.
     */
    private AppHost host = new AppHost();

    @After
    public void stop() {
        // Stops whichever host is current, including a replacement made during the test.
        host.stop();
    }

    private Intent intent(String action) {
        return new Intent(action, null, host.app, AudioCacheService.class);
    }

    @SuppressWarnings("unchecked")
    private CacheManager bind() {
        Intent start = intent(AudioCacheService.ACTION_START);
        AudioCacheService service = host.start(start);
        // onBind is called directly, without a connection, and its binder is cast to the manager
        // type it carries.
        return ((ServiceBinder<CacheManager>) service.onBind(start)).getService();
    }

    private Intent load(String fileName) {
        return intent(AudioCacheService.ACTION_LOAD_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
    }

    @Test
    public void boundManagerKeepsAndBroadcastsItemStates() throws Exception {
        CacheManager manager = bind();
        manager.setStateAndPriority("http://host/one.mp3", 3, CacheItem.State.QUEUED);
        manager.setKeep("http://host/one.mp3", true);
        manager.setState("http://host/two.mp3", CacheItem.State.ERROR);

        CacheItem one = manager.getCacheItem("http://host/one.mp3");
        assertEquals(CacheItem.State.QUEUED, one.state);
        assertEquals(3, one.priority);
        assertTrue(one.keep);
        assertEquals(CacheItem.State.ERROR, manager.getCacheItem("http://host/two.mp3").state);
        assertTrue(manager.hasCacheEntry("http://host/two.mp3"));
        assertFalse(manager.hasCacheEntry("http://host/three.mp3"));
        // isStored needs a file on disk as well as the keep flag, and no download has run.
        assertFalse("no file yet", manager.isStored("http://host/one.mp3"));

        // The three calls above give two broadcasts in all, and the last is the status change for
        // two.mp3 with its state name as the status.
        Intent change = host.await(AudioCacheService.STATUS_CHANGE);
        assertEquals("ERROR", change.getStringExtra(AudioCacheService.EXTRA_STATUS));
        assertEquals("http://host/two.mp3", change.getStringExtra(AudioCacheService.EXTRA_FILE));
        assertEquals(2, host.received.size());
    }

    @Test
    public void savedMapLoadsBackInANewService() throws Exception {
        CacheManager manager = bind();
        manager.setState("http://host/one.mp3", CacheItem.State.READY);
        manager.setKeep("http://host/two.mp3", true);
        manager.setState("http://host/two.mp3", CacheItem.State.DOWNLOADED);
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "a"));
        assertEquals("a", host.await(AudioCacheService.SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));

        // a new process: no map registered, a new service
        host.stop();
        host = new AppHost();
        // Clears the registry entry for the name so the new service has to read the file back
        // rather than find the map in memory.
        AudioCacheService.registerMap("a", null);
        manager = bind();
        host.start(load("a"));
        host.await(AudioCacheService.LOADED);
        // The manager bound before the load sees the loaded entries.
        assertTrue(manager.hasCacheEntry("http://host/one.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, manager.getCacheItem("http://host/two.mp3").state);
        assertTrue(manager.getCacheItem("http://host/two.mp3").keep);

        // a save without a name writes the current file; a load asked meanwhile waits for it
        manager.setState("http://host/three.mp3", CacheItem.State.READY);
        // Without this, await would return the earlier SAVED and LOADED at once.
        host.received.clear();
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE));
        host.start(load("a"));
        host.await(AudioCacheService.LOADED);
        assertEquals("a", host.last(AudioCacheService.SAVED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        // The list keeps arrival order, so SAVED arrived before LOADED.
        assertTrue(host.received.indexOf(host.last(AudioCacheService.SAVED)) < host.received.indexOf(host.last(AudioCacheService.LOADED)));
        // Reads the file directly, showing that the unnamed save wrote the entry added after the
        // first load.
        assertTrue(AudioCacheLoader.load(host.app, "a").hasEntry("http://host/three.mp3"));
    }

    @Test
    public void loadOfAMissingFileRelaysError() throws Exception {
        bind();
        host.start(load("missing"));
        assertNotNull(host.await(AudioCacheService.ERROR));
        assertNull(host.last(AudioCacheService.LOADED));
    }

    @Test
    public void mergeAndDeleteFoldsAnOldFileIntoTheCurrentMap() throws Exception {
        CacheManager manager = bind();
        manager.setState("http://host/current.mp3", CacheItem.State.READY);
        host.start(intent(AudioCacheService.ACTION_SAVE_CACHE).putExtra(AudioCacheService.EXTRA_FILENAME, "current"));
        host.await(AudioCacheService.SAVED);
        host.start(load("current"));
        AudioCacheMap old = new AudioCacheMap(10, null);
        old.setState("http://host/old.mp3", CacheItem.State.DOWNLOADED);
        // The old map is written straight to a file with AudioCacheSaver, outside the service.
        AudioCacheSaver.save(host.app, "old", old);

        // AudioCacheLoader runs as a service of its own, and with the merge-and-delete flag the
        // old entries join the current map without replacing it.
        host.start(new Intent(host.app, AudioCacheLoader.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "old")
                .putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, true));
        assertEquals("old", host.await(AudioCacheService.LOADED).getStringExtra(AudioCacheService.EXTRA_FILENAME));
        assertTrue(manager.hasCacheEntry("http://host/current.mp3"));
        assertEquals(CacheItem.State.DOWNLOADED, manager.getCacheItem("http://host/old.mp3").state);
        assertTrue(AudioCacheService.findMap("current").hasEntry("http://host/old.mp3"));
        // After the merge, no map is registered under the old name.
        assertNull(AudioCacheService.findMap("old"));
        // The file can still exist when LOADED arrives, so the host keeps running until it is
        // gone.
        host.run(() -> !host.app.getFileStreamPath("old").exists());
        // A notfound_ flag for the old name is left set in the service's preferences.
        assertTrue(host.app.getSharedPreferences("AudioCacheService", 0).getBoolean("notfound_old", false));
    }

    @Test
    public void mapPastItsSizeDeletesTheDroppedFile() throws Exception {
        File dropped = File.createTempFile("dropped", ".mp3");
        new FileOutputStream(dropped).close();
        // The capacity of 1 travels with the saved map, so after loading, one more entry evicts
        // the old one and deletes its file.
        AudioCacheMap small = new AudioCacheMap(1, null);
        small.setPath("http://host/old.mp3", dropped.getPath());
        AudioCacheSaver.save(host.app, "small", small);
        CacheManager manager = bind();
        host.start(load("small"));
        host.await(AudioCacheService.LOADED);

        manager.setState("http://host/new.mp3", CacheItem.State.QUEUED);
        // DELETED carries the evicted entry's URL in EXTRA_FROM_URI.
        Intent deleted = host.await(AudioCacheService.DELETED);
        assertEquals("http://host/old.mp3", deleted.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        assertFalse(dropped.exists());
        assertFalse(manager.hasCacheEntry("http://host/old.mp3"));
    }
}
