/*
 * Holds the most recent playlist that PlaylistManager reports; a later load or expand replaces the
 * earlier one.
 */
package com.lanvodex;

/**
 * Stand-in for the app's player service, which is not part of this project: it only keeps the
 * playlist that the playlist manager hands it. It plays nothing.
 */
public class AudioService {

    /**
     * Volatile, so a playlist set on PlaylistManager's worker thread is visible to other threads.
     */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded){
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded){
        playlist = expanded;
    }
}
