/*
 * Drives PlaylistManager with intents built from its action prefix and a shared extra prefix, then
 * checks the broadcasts it sends back through AppHost. The tests cover expanding resource arrays
 * into tracks and saving them, and loading a saved file back. They also cover the NOT_FOUND, STALE
 * and per-action error statuses, and a cancel that stops the following load and expand. The
 * current playlist is static on PlaylistManager, so each test sets it first.
 */
package com.lanvodex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    /**
     * Every extra key is this prefix plus a name such as FILENAME or STATUS.
     */
    private static final String EXTRA = "com.lanvodex.PlaylistManager.extra.";
    private final AppHost host = new AppHost();

    @After
    public void stop() {
        host.stop();
    }

    private Intent intent(String action) {
        return new Intent(PlaylistManager.getActionPrefix() + "action." + action,
                null, host.app, PlaylistManager.class);
    }

    private Intent expand() {
        // Supplies the four string-array resources that an expansion reads files, titles,
        // descriptions and track types from.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /** Runs until the manager broadcasts this action with this status. */
    private void await(String broadcast, String status) throws InterruptedException {
        host.run(() -> host.received.stream().anyMatch(i -> (AppHost.MANAGER + broadcast).equals(i.getAction())
                && status.equals(i.getStringExtra(EXTRA + "STATUS"))));
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "http://stream/" + id);
        builder.label = "Label";
        builder.bitrate = 128;
        return builder.build();
    }

    @Test
    public void expandedPlaylistIsSavedAndLoadsBack() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("evening"));
        host.start(expand().putExtra(EXTRA + "FILENAME", "evening").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.await(AppHost.MANAGER + "PLAYLIST_SAVED");
        assertEquals("evening", host.last(AppHost.MANAGER + "PLAYLIST_EXPANDED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        // After expanding, AudioService.playlist holds the three tracks built from the resource
        // arrays.
        assertEquals(3, AudioService.playlist.tracks.size());

        // The current playlist is cleared first, so the label, the 128 bitrate and the tracks
        // checked below can only come from the saved file.
        PlaylistManager.setCurrentPlaylist(null);
        host.start(PlaylistManager.createLoadIntent(host.app, "evening"));
        assertEquals("evening", host.await(AppHost.MANAGER + "PLAYLIST_LOADED").getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Label", loaded.playlistLabel);
        assertEquals(128, loaded.streamBitRate);
        assertEquals(3, loaded.tracks.size());
        Playlist.Track night = loaded.tracks.get(2);
        assertEquals("night.mp3 Night Before sleep speech", night.file + " " + night.title + " " + night.description + " " + night.trackType);
    }

    @Test
    public void failuresBroadcastTheirStatus() throws Exception {
        host.start(PlaylistManager.createLoadIntent(host.app, "never-saved"));
        await("PLAYLIST_NOT_LOADED", "NOT_FOUND");

        PlaylistManager.setCurrentPlaylist(playlist("old"));
        host.start(intent("SAVE").putExtra(EXTRA + "FILENAME", "old"));
        host.await(AppHost.MANAGER + "PLAYLIST_SAVED");
        // Backdating the saved file by two days (2 × 86400000 ms) makes it older than the one-day
        // MAX_AGE_MILLISECS of the next load, so it is reported as STALE.
        assertTrue(host.app.getFileStreamPath("old").setLastModified(System.currentTimeMillis() - 2 * 86400000L));
        host.start(intent("LOAD").putExtra(EXTRA + "FILENAME", "old").putExtra(EXTRA + "MAX_AGE_MILLISECS", 86400000L));
        await("PLAYLIST_NOT_LOADED", "STALE");

        // With no current playlist, LOAD gets an empty filename and SAVE and EXPAND get no
        // playlist, with EXPAND also lacking resource arrays; each must broadcast ERROR with its
        // own status.
        String[][] errors = {{"LOAD", "ERROR_LOADING"}, {"SAVE", "ERROR_SAVING"}, {"EXPAND", "ERROR_EXPANDING"}};
        PlaylistManager.setCurrentPlaylist(null);
        for (String[] error : errors) {
            host.start(intent(error[0]).putExtra(EXTRA + "FILENAME", error[0].equals("LOAD") ? "" : "name"));
            await("ERROR", error[1]);
        }
        // readStatus reports the status of the last request, here the failed EXPAND.
        assertEquals(PlaylistStatus.ERROR_EXPANDING, PlaylistManager.readStatus(host.app));
    }

    @Test
    public void cancelStopsLoadingAndExpanding() throws Exception {
        PlaylistManager.setCurrentPlaylist(playlist("cancelled"));
        // The cancel is sent before any work starts, yet it still stops both the load and the
        // expand that follow.
        host.start(intent("CANCEL"));
        host.start(PlaylistManager.createLoadIntent(host.app, "cancelled"));
        await("ERROR", "CANCELLED_LOADING");
        host.start(expand());
        await("ERROR", "CANCELLED_EXPANDING");
        assertNull(host.last(AppHost.MANAGER + "PLAYLIST_EXPANDED"));
        // Neither cancelled request broadcast PLAYLIST_EXPANDED or cleared the current playlist
        // set at the start.
        assertNotNull(PlaylistManager.getCurrentPlaylist());
    }
}
