/*
 * Runs AudioCacheService against a local HTTP server and covers downloads, autoplay, repeat
 * requests, deletion, failed fetches, and a download whose cache file stops being current. Each
 * test binds the service to get its CacheManager, sends intents through AppHost and waits on the
 * action broadcasts that AppHost records. The server answers every path with that path's own
 * bytes, so the expected content of each downloaded file follows from its URI.
 */
package com.lanvodex;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    private final AppHost host = new AppHost();
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system pick a free port, which is read back below to build base.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            byte[] body = path.getBytes();
            // A path containing "missing" gets a 404, and a path ending in .html is served as
            // text/html; failedFetchesEndInError uses both cases.
            int code = path.contains("missing") ? 404 : 200;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(code, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        // a new folder each run, so that no file of an earlier run is in the cache already
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime();
    }

    @After
    public void stop() {
        host.stop();
        server.stop(0);
    }

    private Intent intent(String action, String uri) {
        return new Intent(action, null, host.app, AudioCacheService.class).putExtra(AudioCacheService.EXTRA_FROM_URI, uri);
    }

    private long count(String action) {
        return host.received.stream().filter(i -> action.equals(i.getAction())).count();
    }

    @SuppressWarnings("unchecked")
    private CacheManager bind() {
        Intent start = intent(AudioCacheService.ACTION_START, null);
        // ACTION_START creates the service, and its binder is cast to ServiceBinder<CacheManager>.
        // The CacheManager it returns is the service object itself, which the cast to
        // AudioCacheService further down relies on.
        return ((ServiceBinder<CacheManager>) host.<AudioCacheService>start(start).onBind(start)).getService();
    }

    @Test
    public void downloadsKeepTheServedBytesAndDeleteRemovesThem() throws Exception {
        CacheManager manager = bind();
        PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        String one = base + "/one.mp3", two = base + "/two.mp3";
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, one)
                .putExtra(AudioCacheService.EXTRA_AUTOPLAY, true).putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, play));
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, two));
        // Runs until both downloads have broadcast DOWNLOADED, whichever order they finish in.
        host.run(() -> count(AudioCacheService.DOWNLOADED) == 2);

        assertEquals(2, count(AudioCacheService.DOWNLOADING));
        for (String uri : new String[] {one, two}) {
            File file = new File(manager.getCachePath(uri));
            assertTrue(file.getParent().equals(manager.getCacheDirectory()));
            // For one.mp3 the served body is the URL path, base's folder plus "/one.mp3", so the
            // file must hold exactly those bytes.
            assertArrayEquals(new java.net.URL(uri).getPath().getBytes(), Files.readAllBytes(file.toPath()));
            assertEquals(CacheItem.State.DOWNLOADED, manager.getCacheItem(uri).state);
            assertTrue(manager.isStored(uri));
        }
        // Only the first request carried EXTRA_AUTOPLAY with a PendingIntent, so exactly one
        // "play" broadcast is expected.
        assertEquals(1, shadowOf(host.app).getBroadcastIntents().stream().filter(i -> "play".equals(i.getAction())).count());

        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, one));
        assertEquals(one, host.await(AudioCacheService.ALREADY_IN_CACHE).getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        // A URI that is already cached is answered with ALREADY_IN_CACHE, and the service is out
        // of the foreground afterwards.
        assertTrue("no download runs", shadowOf((AudioCacheService) manager).isForegroundStopped());

        String path = manager.getCachePath(one);
        host.start(intent(AudioCacheService.ACTION_DELETE, one));
        assertEquals(path, host.await(AudioCacheService.DELETED).getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        assertFalse(new File(path).exists());
        // Deleting removes the file and clears keep, but the item stays in the map with state
        // READY.
        assertFalse(manager.getCacheItem(one).keep);
        assertEquals(CacheItem.State.READY, manager.getCacheItem(one).state);
    }

    @Test
    public void failedFetchesEndInError() throws Exception {
        CacheManager manager = bind();
        // There are two failure modes: a 404 status, and a 200 whose content type is text/html
        // instead of audio/mpeg.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            // The list is emptied each round so that the previous URI's ERROR broadcast is no
            // longer among the received intents.
            host.received.clear();
            host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri));
            host.await(AudioCacheService.ERROR);
            assertEquals(CacheItem.State.ERROR, manager.getCacheItem(uri).state);
            assertFalse(new File(manager.getCachePath(uri)).exists());
        }
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedInThatFile() throws Exception {
        bind();
        // Saving under "first" and then loading it makes "first" the current cache file before the
        // download is queued.
        host.start(new Intent(AudioCacheService.ACTION_SAVE_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "first"));
        host.await(AudioCacheService.SAVED);
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "first"));
        String uri = base + "/late.mp3";
        host.start(intent(AudioCacheService.ACTION_DOWNLOAD, uri));
        // the current file changes before the download runs
        host.start(new Intent(AudioCacheService.ACTION_LOAD_CACHE, null, host.app, AudioCacheService.class)
                .putExtra(AudioCacheService.EXTRA_FILENAME, "second"));
        host.await(AudioCacheService.DOWNLOADED);

        // Reading "first" back from disk shows the result went to the file that was current when
        // the download was requested, not to "second".
        AudioCacheMap first = AudioCacheLoader.load(host.app, "first");
        assertEquals(CacheItem.State.DOWNLOADED, first.getItem(uri).state);
        assertTrue(first.isStored(uri));
    }
}
