/*
 * Holds a playlist's identity, display fields and ordered tracks, together with two cancellable
 * workers. PlaylistFile writes a playlist to an app-private file, or reads one back, in a fixed
 * binary field order; the Playlist(PlaylistFile, Context) constructor turns a read result into a
 * playlist. PlaylistBuilder starts an empty playlist for a stream, appends tracks from parallel
 * arrays, and fills in the labels when build is called. Each worker has a volatile state that
 * another thread may set to CANCELLED. Both check it between tracks, so a cancel takes effect at
 * the next track.
 */
package com.lanvodex;

import android.content.Context;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its stream, labels and tracks. PlaylistFile reads and writes it, PlaylistBuilder
 * expands it with tracks.
 */
public class Playlist {

    /**
     * All four fields are final, so a Track can be shared between playlists without copying.
     */
    public static class Track {
        public final String file;
        public final String title;
        public final String description;
        public final String trackType;

        Track(String file, String title, String description, String trackType){
            this.file = file;
            this.title = title;
            this.description = description;
            this.trackType = trackType;
        }
    }

    public final String playlistId;
    public final String streamingUri;
    public String playlistLabel;
    public String playlistDescription;
    public int streamBitRate;
    public int bufferSizeInBytes;
    public final List<Track> tracks = new ArrayList<>();

    /**
     * The constructor is private, so other classes get playlists only through PlaylistFile or
     * PlaylistBuilder.
     */
    private Playlist(String playlistId, String streamingUri){
        this.playlistId = playlistId;
        this.streamingUri = streamingUri;
    }

    /**
     * The playlist that a PlaylistFile read.
     */
    public Playlist(PlaylistFile file, Context context){
        // file.playlist must be non-null, which holds after a FINISHED read or a
        // PlaylistFile(Playlist) constructor; a null throws NullPointerException here.
        this(file.playlist.playlistId, file.playlist.streamingUri);
        playlistLabel = file.playlist.playlistLabel;
        playlistDescription = file.playlist.playlistDescription;
        streamBitRate = file.playlist.streamBitRate;
        bufferSizeInBytes = file.playlist.bufferSizeInBytes;
        // The track list is copied, but the Track objects are shared with the file's playlist.
        tracks.addAll(file.playlist.tracks);
    }

    /**
     * Reads or writes a playlist in the app's private file of a name. Both block; another thread
     * stops them by setting state to CANCELLED.
     */
    public static class PlaylistFile {

        public enum PlaylistFileState { PENDING, RUNNING, CANCELLED, FAILED, FINISHED }

        /**
         * Volatile so that a CANCELLED set on another thread is seen at the worker's next check.
         */
        public volatile PlaylistFileState state = PlaylistFileState.PENDING;
        /**
         * When the file was written, read with it.
         */
        public long timestamp;
        private Playlist playlist;

        public PlaylistFile(){
        }

        public PlaylistFile(Playlist playlist){
            this.playlist = playlist;
        }

        public boolean isCancelled(){
            return state == PlaylistFileState.CANCELLED;
        }

        /**
         * This refuses to begin when a cancel arrived before the operation started; otherwise it
         * moves to RUNNING.
         */
        private boolean start(){
            if(isCancelled()){
                return false;
            }
            state = PlaylistFileState.RUNNING;
            return true;
        }

        /**
         * A cancelled read returns normally, so callers must check isCancelled or state to tell it
         * apart from success.
         */
        public void read(Context context, String name) throws IOException {
            if(!start()){
                return;
            }
            try (DataInputStream in = new DataInputStream(context.openFileInput(name))) {
                // The timestamp is the file's modification time in milliseconds since the epoch.
                // It is taken before any content is parsed.
                timestamp = context.getFileStreamPath(name).lastModified();
                // Fields are read in the exact order that write emits them, starting with the id
                // and then the streaming URI.
                Playlist read = new Playlist(in.readUTF(), in.readUTF());
                read.playlistLabel = in.readUTF();
                read.playlistDescription = in.readUTF();
                read.streamBitRate = in.readInt();
                read.bufferSizeInBytes = in.readInt();
                // The count comes from the file, so a truncated file throws EOFException partway
                // through and ends as FAILED.
                for(int count = in.readInt(); count > 0; count--){
                    if(isCancelled()){
                        // This return leaves state CANCELLED and playlist unchanged, and
                        // try-with-resources still closes the file.
                        return;
                    }
                    read.tracks.add(new Track(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
                // playlist is replaced only after every track has been read, so a failed or
                // cancelled read never exposes a partial list.
                playlist = read;
                state = PlaylistFileState.FINISHED;
            }
            catch (IOException e){
                // FileNotFoundException also passes through here as an IOException subclass, and
                // it is rethrown unchanged so callers can catch it separately.
                state = PlaylistFileState.FAILED;
                throw e;
            }
        }

        /**
         * playlist must be non-null, which only the PlaylistFile(Playlist) constructor guarantees.
         */
        public void write(Context context, String name) throws IOException {
            if(!start()){
                return;
            }
            try (DataOutputStream out = new DataOutputStream(context.openFileOutput(name, Context.MODE_PRIVATE))) {
                // text() turns null into "" because writeUTF throws on null. A value saved as null
                // therefore reads back as "".
                out.writeUTF(text(playlist.playlistId));
                out.writeUTF(text(playlist.streamingUri));
                out.writeUTF(text(playlist.playlistLabel));
                out.writeUTF(text(playlist.playlistDescription));
                out.writeInt(playlist.streamBitRate);
                out.writeInt(playlist.bufferSizeInBytes);
                // The full count is written up front, so a cancel in mid-list leaves a file whose
                // count doesn't match its tracks.
                out.writeInt(playlist.tracks.size());
                for(Track track : playlist.tracks){
                    if(isCancelled()){
                        break;
                    }
                    out.writeUTF(text(track.file));
                    out.writeUTF(text(track.title));
                    out.writeUTF(text(track.description));
                    out.writeUTF(text(track.trackType));
                }
            }
            catch (IOException e){
                state = PlaylistFileState.FAILED;
                throw e;
            }
            // The partial file is deleted after the stream is closed, and state stays CANCELLED.
            // An IOException also throws if a string encodes to more than 65,535 bytes.
            if(isCancelled()){
                context.deleteFile(name);
            }
            else {
                state = PlaylistFileState.FINISHED;
            }
        }

        /**
         * This is shared by every string field in write.
         */
        private static String text(String value){
            return value == null ? "" : value;
        }
    }

    /**
     * Makes a playlist of the given stream with the tracks added to it.
     */
    public static class PlaylistBuilder {

        public enum PlaylistBuilderState { PENDING, RUNNING, CANCELLED, FINISHED }

        public volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;
        public String label;
        public String description;
        public int bitrate;
        public int bufferSize;
        private final Playlist playlist;

        /**
         * The builder starts with no tracks, so build returns only the tracks added through
         * addTracks.
         */
        public PlaylistBuilder(String playlistId, String streamingUri){
            playlist = new Playlist(playlistId, streamingUri);
        }

        public void cancel(){
            state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled(){
            return state == PlaylistBuilderState.CANCELLED;
        }

        /**
         * Adds a track for each file, with the title, description and track type of the same
         * index.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes){
            // A builder cancelled beforehand stays CANCELLED and adds nothing.
            if(!isCancelled()){
                state = PlaylistBuilderState.RUNNING;
            }
            // files sets the count, and shorter parallel arrays give "" for missing entries. With
            // 3 files and 2 titles, the third track's title is "".
            for(int i = 0; i < files.length && !isCancelled(); i++){
                playlist.tracks.add(new Track(files[i], at(titles, i), at(descriptions, i), at(trackTypes, i)));
            }
            return this;
        }

        /**
         * Labels, bitrate and buffer size are copied from the public fields only here, so they may
         * be set before or after addTracks.
         */
        public Playlist build(){
            // null signals cancellation, so callers test the result for null.
            if(isCancelled()){
                return null;
            }
            playlist.playlistLabel = label;
            playlist.playlistDescription = description;
            playlist.streamBitRate = bitrate;
            playlist.bufferSizeInBytes = bufferSize;
            // The builder keeps its reference to the returned playlist, so a later addTracks on
            // the same builder would add to it.
            state = PlaylistBuilderState.FINISHED;
            return playlist;
        }

        /**
         * This gives "" for any index past the end of the array.
         */
        private static String at(String[] values, int index){
            return index < values.length ? values[index] : "";
        }
    }
}
