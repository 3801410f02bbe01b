/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome as a local broadcast. A load reads a PlaylistFile, rejects it as stale when
 * older than the max age, and makes it currentPlaylist. An expand builds a new playlist from
 * currentPlaylist's identity and labels plus tracks from four string-array resources, then
 * replaces currentPlaylist, and can save the result. A save writes currentPlaylist to a file.
 * Every step stores a PlaylistStatus in a field and in shared preferences, and the static is...
 * helpers read it from there. Cancel is handled on the main thread in onStartCommand.
 */
package com.lanvodex;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlists.
 */

public class PlaylistManager extends IntentService {

    // Actions Processed
    /**
     * Prefix for Actions
     */
    private final static String Action_Prefix = "com.lanvodex.Audioplayer_1598175428_20541eff71.PlaylistManager.";

    /**
     * This exposes the prefix so other components can build or match these action and broadcast
     * names.
     */
    public static String getActionPrefix() {
        return Action_Prefix;
    }

    /**
     * Name of the private shared preferences holding the status.
     */
    private final static String Preferences_Name = "com.lanvodex.Audioplayer_1598175428_20541eff71.PlaylistManager";

    /**
     * Action: load a playlist.
     */
    private final static String ACTION_LOAD = Action_Prefix + "action.LOAD";

    /**
     * Action: expand a playlist. {@link #currentPlaylist} must be set before expanding a playlist.
     */
    private final static String ACTION_EXPAND = Action_Prefix + "action.EXPAND";
    /**
     * Action: save a playlist. {@link #currentPlaylist} must be set before saving a playlist.
     */
    private final static String ACTION_SAVE = Action_Prefix + "action.SAVE";
    /**
     * Action: cancel loading or expanding a playlist.
     */
    public final static String ACTION_CANCEL = Action_Prefix + "action.CANCEL";

    // Broadcasts Produced
    /**
     * Prefix for broadcasts.
     */
    private final static String Broadcast_Prefix = Action_Prefix + "broadcast.";
    /**
     * Broadcast: Playlist was loaded.
     */
    public final static String Broadcast_Action_PlaylistLoaded = Broadcast_Prefix + "PLAYLIST_LOADED";
    /**
     * Broadcast: Playlist was not loaded.
     */
    public final static String Broadcast_Action_PlaylistNotLoaded = Broadcast_Prefix + "PLAYLIST_NOT_LOADED";
    /**
     * Broadcast: Playlist was expanded.
     */
    private final static String Broadcast_Action_PlaylistExpanded = Broadcast_Prefix + "PLAYLIST_EXPANDED";
    /**
     * Broadcast: Playlist was saved.
     */
    private final static String Broadcast_Action_PlaylistSaved = Broadcast_Prefix + "PLAYLIST_SAVED";
    /**
     * Broadcast: Error loading, expanding or saving a playlist.
     */
    public final static String Broadcast_Action_Error = Broadcast_Prefix + "ERROR";

    // Extras
    /**
     * Prefix for extras.
     */
    private final static String Extras_Prefix = "com.lanvodex.PlaylistManager.extra.";
    /**
     * Extra: a file name, for ACTION_LOAD, ACTION_EXPAND, ACTION_SAVE, and broadcasts.
     */
    public final static String Extra_FileName = Extras_Prefix + "FILENAME";
    /**
     * A long in milliseconds. createLoadIntent sets it to 0, and a load request without it uses 24
     * hours.
     */
    private final static String Extra_MaxAgeMilliseconds = Extras_Prefix + "MAX_AGE_MILLISECS";
    public final static String Extra_PlaylistId = Extras_Prefix + "PLAYLIST_ID";
    /**
     * Each *_RES_ID extra is the int id of a string-array resource, and getIntExtra gives 0 when
     * the extra is absent.
     */
    private final static String Extra_FilesResId = Extras_Prefix + "FILES_RES_ID"; // audio files
    private final static String Extra_TitlesResId = Extras_Prefix + "TITLES_RES_ID"; // song titles
    private final static String Extra_DescriptionsResId = Extras_Prefix + "DESCRIPTIONS_RES_ID"; // song descriptions
    private final static String Extra_TrackTypesResId = Extras_Prefix + "TRACK_TYPES_RES_ID"; // track types
    /**
     * A boolean. When it is true, the expanded playlist is also saved under the request's file
     * name.
     */
    private final static String Extra_SaveAfterExpanding = Extras_Prefix + "SAVE_AFTER_EXPANDING";
    /**
     * This extra carries status.name() in ERROR and PLAYLIST_NOT_LOADED broadcasts.
     */
    private final static String Extra_Status = Extras_Prefix + "STATUS"; // the PlaylistManager status

    /**
     * Last loaded or expanded playlist.
     * This variable is static so it can persist when another activity requests the playlist.
     */
    private static Playlist currentPlaylist;

    /**
     * Lets another component supply the playlist used by a later expand or save, without a load.
     */
    static void setCurrentPlaylist(Playlist p) {
        currentPlaylist = p;
    }

    /**
     * Returns the playlist from the latest successful load or expand, or from setCurrentPlaylist,
     * and null before any of them.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    // local broadcaster
    private LocalBroadcastManager broadcaster;

    /**
     * Volatile because onStartCommand runs on the main thread while onHandleIntent runs on the
     * worker thread. onDestroy also reads this value to decide whether a running save must be left
     * alone.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Volatile because ACTION_CANCEL handling on the main thread cancels whichever loader or
     * builder the worker thread is using. The same field holds the reader during a load and the
     * writer during a save.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    /**
     * Set at each expand before tracks are added and not cleared afterwards, so after an expand it
     * still refers to the last builder.
     */
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Set only by ACTION_CANCEL and never cleared here, so it affects every later intent handled
     * by this service instance.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public PlaylistManager() {
        super("PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // All broadcasts go through this LocalBroadcastManager, so they reach only receivers
        // registered in this process.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running save is exempt, so a write in progress is never marked cancelled. Only pending
        // or running work is cancelled.
        if ((status != PlaylistStatus.SAVING) && (fileLoader != null) &&
                ((fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.PENDING) ||
                        (fileLoader.state == Playlist.PlaylistFile.PlaylistFileState.RUNNING)))
            fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        // A builder is cancelled only while PENDING or RUNNING, so a finished builder keeps
        // FINISHED.
        if ((expander != null) &&
                ((expander.state == Playlist.PlaylistBuilder.PlaylistBuilderState.PENDING) ||
                        (expander.state == Playlist.PlaylistBuilder.PlaylistBuilderState.RUNNING)
                )) {
            expander.cancel();
        }
        // The worker may still be inside a read or a write. The CANCELLED marks set above make it
        // stop at its next check.
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent skips the cancel check and is queued, and onHandleIntent ignores it.
        if (intent != null) {
            final String action = intent.getAction();
            // Cancel is handled here, on the main thread, because IntentService runs queued
            // intents one at a time. Waiting in the queue would leave it stuck behind the load or
            // expand it is meant to stop.
            if (ACTION_CANCEL.equals(action)) {
                // loading or expanding (probably)

                // Cancelled is flag to be checked before queuing expanding or saving.
                cancelled = true;

                // fileLoader may hold a writer as well as a reader, so this also stops a save
                // between tracks, and PlaylistFile.write then deletes the partial file.
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                // The builder stops adding tracks at its next check, and build then returns null.
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels any loader or builder
                // that is still pending or running.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued, so it later reaches onHandleIntent,
        // where its branch does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // This runs on the worker thread, one queued intent at a time in arrival order. An unknown
        // or null action matches no branch.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                //
                // Load
                //

                // loading
                setStatus(PlaylistStatus.LOADING);

                // get the filename
                final String filename = intent.getStringExtra(Extra_FileName);
                // The default is 24 hours, 1000 * 60 * 60 * 24 = 86,400,000 ms, which fits in an
                // int. A value of 0 or less disables the stale check in loadPlaylist.
                final long maxAge = intent.getLongExtra(Extra_MaxAgeMilliseconds, 1000 * 60 * 60 * 24);

                // error check
                if (filename == null || "".equals(filename)) {
                    // An absent or empty name fails before any file access. The error broadcast
                    // carries the name only when it is not null, so "" is sent but null is not.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // load the playlist
                Playlist p = loadPlaylist(filename, maxAge);

                // The read blocks, so a cancel may have arrived while it ran. Cancellation takes
                // precedence over any result that was loaded.
                if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {
                    // cancelled loading

                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // A cancelled load is reported through the ERROR broadcast with status
                    // CANCELLED_LOADING, never through PLAYLIST_NOT_LOADED.
                    broadcastError(filename, null);
                    return;
                }

                // error: playlist not loaded
                if (p == null) {
                    // The status extra lets receivers tell NOT_FOUND, STALE and ERROR_LOADING
                    // apart.
                    Intent i = new Intent();
                    // This is reached when the read ended without a playlist and was not
                    // cancelled; loadPlaylist has already set NOT_FOUND, STALE or ERROR_LOADING.
                    i.setAction(Broadcast_Action_PlaylistNotLoaded);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra(Extra_Status, status.name());
                    i.putExtra(Extra_FileName, filename);
                    broadcaster.sendBroadcast(i);
                    return;
                }

                // send broadcast
                if (p != null) {
                    Intent i = new Intent();
                    i.setAction(Broadcast_Action_PlaylistLoaded);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // currentPlaylist changes only on a successful load, so a failed load keeps
                    // the previous playlist. It is set before the broadcast so receivers see it at
                    // once.
                    currentPlaylist = p;
                    i.putExtra(Extra_FileName, filename);
                    // PLAYLIST_LOADED carries the file name and the playlist id. The playlist
                    // itself is read through getCurrentPlaylist, and the status stays FRESH.
                    i.putExtra(Extra_PlaylistId, p.playlistId);
                    broadcaster.sendBroadcast(i);
                }

            } else if (ACTION_EXPAND.equals(action)) {
                //
                // Expand
                //

                // expanding
                setStatus(PlaylistStatus.EXPANDING);

                // remember what to expand
                Playlist playlistToExpand = currentPlaylist;
                // Expanding needs currentPlaylist, set by an earlier load or by
                // setCurrentPlaylist.
                if (playlistToExpand == null) {
                    // nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No file name or playlist id is known at this point, so the error broadcast
                    // carries only the ERROR_EXPANDING status.
                    broadcastError(null, null);
                    return;
                }
                // pid is captured before building, so the cancel and failure broadcasts below can
                // name the playlist even when build returned null.
                String pid = playlistToExpand.playlistId;

                // get the resource ids
                final int filesResId = intent.getIntExtra(Extra_FilesResId, 0);
                // A missing id extra gives 0, and Resources.getStringArray throws
                // Resources.NotFoundException for an id that is not a string-array resource. All
                // four ids must therefore be present in the request.
                final int titlesResId = intent.getIntExtra(Extra_TitlesResId, 0);
                final int descriptionsResId = intent.getIntExtra(Extra_DescriptionsResId, 0);
                final int typesResId = intent.getIntExtra(Extra_TrackTypesResId, 0);

                // get the filename
                final String filename = intent.getStringExtra(Extra_FileName);

                // save after expanding
                final boolean save = (!"".equals(filename))
                        && (intent.getBooleanExtra(Extra_SaveAfterExpanding, false));

                // This stays null unless build runs and returns a playlist; null selects the
                // failure or cancel branches below.
                Playlist expanded = null;

                // Because cancelled is never reset, every expand on this service instance after a
                // cancel ends here, before a builder is made.
                if (cancelled) {
                    // cancelled expanding

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistToExpand.playlistId);
                    return;
                } else if (playlistToExpand != null) {
                    Resources resources;
                    // If getResources returns null, expanded stays null and the expand is reported
                    // as ERROR_EXPANDING.
                    if ((resources = getResources()) != null) {
                        // Stored in the field before building so a cancel on the main thread can
                        // reach it.
                        expander = new Playlist.PlaylistBuilder(playlistToExpand.playlistId,
                                playlistToExpand.streamingUri);
                        if (expander != null) {
                            String[] files = resources.getStringArray(filesResId);
                            String[] titles = resources.getStringArray(titlesResId);
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            String[] trackTypes = resources.getStringArray(typesResId);
                            // Only the identity, labels, bitrate and buffer size carry over. The
                            // old playlist's tracks are not copied, so the result holds just the
                            // resource tracks.
                            expander.label = playlistToExpand.playlistLabel;
                            expander.description = playlistToExpand.playlistDescription;
                            expander.bitrate = playlistToExpand.streamBitRate;
                            expander.bufferSize = playlistToExpand.bufferSizeInBytes;
                            // build returns null if a cancel arrived while addTracks was running.
                            expanded = expander
                                    .addTracks(files, titles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                }
                // Catches a cancel that arrived while the tracks were being added or built.
                if (expander != null && expander.isCancelled()) {
                    // cancelled expanding

                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // This broadcast also sets status CANCELLED_EXPANDING, but it names the
                    // playlist by id, unlike a cancelled load.
                    broadcastError(null, pid);
                    return;
                }

                // expand the playlist
                if (expanded != null) {
                    // expanding the playlist succeeded
                    setStatus(PlaylistStatus.EXPANDED);

                    // update the service with the expanded playlist
                    AudioService.onPlaylistExpanded(expanded);

                    // send broadcast
                    if (expanded != null) {
                        Intent i = new Intent();
                        i.setAction(Broadcast_Action_PlaylistExpanded);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so receivers calling getCurrentPlaylist
                        // get the expanded playlist.
                        currentPlaylist = expanded;
                        // PLAYLIST_EXPANDED carries only the playlist id, not a file name.
                        i.putExtra(Extra_PlaylistId, expanded.playlistId);
                        broadcaster.sendBroadcast(i);
                    }
                    // Saving runs after the expanded broadcast, and its status overwrites
                    // EXPANDED.
                    if (save) {
                        // save the expanded playlist if indicated
                        savePlaylist(expanded, filename);
                    }
                } else {
                    // expanding the playlist failed

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // This is reached when the resources were unavailable or build returned null
                    // without a cancel.
                    broadcastError(null, pid);
                }
            } else if (ACTION_SAVE.equals(action)) {
                //
                // Save
                //

                // saving
                setStatus(PlaylistStatus.SAVING);

                // get the filename
                final String filename = intent.getStringExtra(Extra_FileName);

                // save the playlist
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

                // nothing currently expanding
                //    in blocking mode the action is processed before it is added to the queue
            }
        }
    }


    /**
     * Load a playlist.
     */
    private Playlist loadPlaylist(final String filename, final long maxAge) {
        // Returns null when the read is cancelled, fails, is stale or is not found. The status is
        // set in every case except cancel or FAILED.
        Playlist playlist = null;

        // create a new file loader
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            // now is taken before the blocking read, so the time the read takes doesn't add to the
            // file's age.
            try {
                // now
                final long now = System.currentTimeMillis();

                // read the playlist
                // - blocking mode
                fileLoader.read(this, filename);
                // read returns normally when cancelled, so the state is checked here. In that case
                // playlist stays null and no status is set; onHandleIntent then reports the
                // cancel.
                if (!fileLoader.isCancelled() &&
                        (fileLoader.state != Playlist.PlaylistFile.PlaylistFileState.FAILED)) {

                    // is the playlist stale (unless maxAge is not defined)
                    final long age = now - fileLoader.timestamp;
                    // A negative age means the timestamp is in the future, which is also treated
                    // as stale. For example, with maxAge 86,400,000 and a file written 25 hours
                    // ago, age is 90,000,000, so the status is STALE.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {

                        // stale playlist, don't create playlist object
                        setStatus(PlaylistStatus.STALE);

                    } else {
                        // convert the PlaylistFile to a Playlist
                        playlist = new Playlist(fileLoader, this);
                        // FRESH is stored before AudioService is updated; onHandleIntent sets
                        // currentPlaylist only after this method returns.
                        setStatus(PlaylistStatus.FRESH);

                        // update the service with the new playlist
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }

            } catch (FileNotFoundException e) {
                // This must stay above the IOException handler because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                // This covers EOFException from a truncated file and UTFDataFormatException from
                // malformed text; the trace goes to standard error.
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * This serves both the save action, with currentPlaylist, and a save after expanding, with the
     * expanded playlist. It sets SAVING, writes, and broadcasts SAVED or ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, final String filename) {
        // A null playlist, or a null or empty filename, falls through to the ERROR_SAVING
        // broadcast.
        if (playlist != null && filename != null && !"".equals(filename)) {
            // saving
            setStatus(PlaylistStatus.SAVING);

            // convert the playlist to a saver
            fileLoader = new Playlist.PlaylistFile(playlist);

            // fileLoader now holds the writer, so a cancel on the main thread reaches it, and
            // onDestroy leaves it alone while the status is SAVING.
            if (fileLoader == null) {
                return;
            }
            // save the playlist
            // - blocking mode
            try {
                // write returns only after its stream is closed, so the SAVED broadcast follows
                // the closing of the file.
                fileLoader.write(this, filename);
                // saved
                setStatus(PlaylistStatus.SAVED);
                // Returning here skips the error report below, which is reached only on bad input
                // or an IOException.
                broadcastSaved(filename);
                return;
            } catch (IOException e) {
                // write has already set its state to FAILED, and control falls through to the
                // ERROR_SAVING report.
                e.printStackTrace();
            }
        }
        // error saving
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set the PlaylistManager status to "status" and store the status to Private Shared Storage.
     */
    private void setStatus(final PlaylistStatus status) {
        // The field is set before the preferences, so broadcastError, which reads the field,
        // always sends the status just set.
        this.status = status;
        // Persisted so other components can query the state through readStatus without binding to
        // the service. commit writes synchronously on the calling worker thread.
        storeStatus("STATUS", status);
    }

    /**
     * Store the PlaylistManager status to Private Shared Storage under "key."
     */
    private void storeStatus(final String key, PlaylistStatus status) {
        // The preferences are opened by the same name that readStatus uses, so the two always
        // refer to the same stored status.
        SharedPreferences prefs = getSharedPreferences(Preferences_Name, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // The status is stored by enum name, and readStatus turns it back with valueOf.
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }


    /**
     * Read the status from Private Shared Storage.
     */
    static PlaylistStatus readStatus(ContextWrapper c) {
        // UNKNOWN is returned when no status has been stored yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = c.getSharedPreferences(
                Preferences_Name, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
            // constant. Renaming a constant breaks values already stored.
            result = PlaylistStatus.valueOf(prefs
                    .getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * Is the PlaylistManager expanding a playlist?
     */
    static boolean isExpanding(ContextWrapper c) {
        // Reflects the last stored status, not whether work is actually running. If the process
        // dies mid-expand, EXPANDING stays stored.
        return PlaylistStatus.EXPANDING == readStatus(c);
    }

    /**
     * Is the PlaylistManager loading or expanding a playlist?
     */
    static boolean isLoadingOrExpanding(ContextWrapper c) {
        // The stored status is read once, so both comparisons see the same value.
        PlaylistStatus status = readStatus(c);
        return PlaylistStatus.LOADING == status || PlaylistStatus.EXPANDING == status;
    }

    /**
     * Is the PlaylistManager saving or expanding a playlist?
     */
    static boolean isSavingOrExpanding(ContextWrapper c) {
        // SAVING also covers a save made after an expand, because savePlaylist sets it again.
        PlaylistStatus status = readStatus(c);
        return PlaylistStatus.SAVING == status || PlaylistStatus.EXPANDING == status;
    }


    /**
     * Returns an Intent to load a playlist.
     */
    static Intent createLoadIntent(
            Context c, String filename) {
        // This is an explicit intent naming this class, so only this service receives it.
        Intent intent = new Intent(ACTION_LOAD,
                null, c, PlaylistManager.class);

        // A null or empty name is accepted here, but the load then fails with ERROR_LOADING.
        intent.putExtra(Extra_FileName, filename);
        // A max age of 0 disables the stale check, so any saved playlist loads regardless of age.
        intent.putExtra(Extra_MaxAgeMilliseconds, 0l);

        return intent;
    }

    /**
     * The SAVED broadcast carries only the file name, with no status or playlist id.
     */
    private void broadcastSaved(String filename) {
        Intent i = new Intent();
        i.setAction(Broadcast_Action_PlaylistSaved);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(Extra_FileName, filename);
        broadcaster.sendBroadcast(i);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent i = new Intent();
        i.setAction(Broadcast_Action_Error);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers rely on the status extra to learn which operation failed and why.
        i.putExtra(Extra_Status, status.name());
        // Null values are left out, so a missing extra means no name or id was known for the
        // failed step.
        if (filename != null) {
            i.putExtra(Extra_FileName, filename);
        }
        if (playlistId != null) {
            i.putExtra(Extra_PlaylistId, playlistId);
        }
        broadcaster.sendBroadcast(i);
    }

}
