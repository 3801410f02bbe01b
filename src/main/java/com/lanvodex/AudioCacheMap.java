/*
 * Keeps one CacheItem per audio URI, holding its file path, download state, keep flag and
 * priority, in insertion order, and bounds how many records there are. Creating a record for an
 * unknown key when the map is full first evicts the lowest-priority record that is not kept and
 * deletes that record's file. Every setter goes through item(), so a setter can create a record
 * and trigger an eviction. Access to items is synchronized on the map, and setState calls its
 * listener outside the lock. write and read define the binary file format that AudioCacheSaver and
 * AudioCacheLoader use.
 */
package com.lanvodex;

import android.net.Uri;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The downloaded-audio map: a CacheItem for each audio URI. It holds at most size entries: a new
 * key past that drops the entry of lowest priority that is not kept, and deletes its file.
 * Its files live in the folder "audio_cache" of the temporary directory, which Android points at
 * the app's cache folder.
 */
public class AudioCacheMap {

    public interface CacheDeleteListener {
        void onDeleted(String key, String path, boolean successful);
    }

    /**
     * This instance is shared and has capacity 0, so every new key first evicts the
     * lowest-priority unkept record, and no more than one unkept record stays at a time.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * evict calls this while the map's lock is held, and only when a non-empty path pointed to an
     * existing file.
     */
    public CacheDeleteListener deleteListener;
    /**
     * setState calls this after releasing the lock, with the key and the new state.
     */
    public CacheManager.CacheStateListener stateListener;

    private final int size;
    /**
     * This field is not final because read() replaces it with the stored folder, so a loaded map
     * keeps the folder it was saved with.
     */
    private String directory = new File(System.getProperty("java.io.tmpdir"), "audio_cache").getPath();
    /**
     * Insertion order matters because evict scans in this order and uses a strict <. Among records
     * of equal lowest priority, the earliest inserted one is dropped.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int size, CacheDeleteListener deleteListener){
        this.size = size;
        this.deleteListener = deleteListener;
    }

    /**
     * For a known key this returns the live record, so changes to it change the map. For an
     * unknown key it returns a fresh item that is not added, so changes to that item are lost.
     */
    public synchronized CacheItem getItem(String key){
        CacheItem item = items.get(key);
        return item != null ? item : CacheItem.empty();
    }
    public synchronized boolean hasEntry(String key){
        return items.containsKey(key);
    }
    /**
     * All four conditions must hold. A downloaded file whose record is not kept reports false, and
     * so does a kept record whose file has since been deleted.
     */
    public synchronized boolean isStored(String key){
        CacheItem item = items.get(key);
        return item != null && item.keep && item.path.length() > 0 && new File(item.path).exists();
    }
    /**
     * An unknown key gives "", and getFileName then gives "" as well.
     */
    public synchronized String getPath(String key){
        return getItem(key).path;
    }
    public String getFileName(String key){
        return new File(getPath(key)).getName();
    }
    public String getDirectory(){
        return directory;
    }

    /**
     * Through item(), this creates a missing record and may evict another one. The listener runs
     * after the synchronized block, so it is never called with the map's lock held.
     */
    public void setState(String key, CacheItem.State state){
        synchronized (this) {
            item(key).state = state;
        }
        if(stateListener != null){
            stateListener.onStateChanged(key, state);
        }
    }
    /**
     * The priority and the state are written under two separate locks, so another thread can see
     * the new priority before the new state.
     */
    public void setStateAndPriority(String key, int priority, CacheItem.State state){
        synchronized (this) {
            item(key).priority = priority;
        }
        setState(key, state);
    }
    public synchronized void setKeep(String key, boolean keep){
        item(key).keep = keep;
    }
    public synchronized void setPriority(String key, int priority){
        item(key).priority = priority;
    }
    public synchronized void setPath(String key, String path){
        item(key).path = path;
    }

    /**
     * The path inside getDirectory() where the audio of this URI is stored: a digest of the URI,
     * so that distinct URIs get distinct files, followed by the URI's own file name.
     */
    public String createPath(String key){
        String name = Uri.parse(key).getLastPathSegment();
        name = (name == null) ? "" : "_" + name.replaceAll("[^\\w.-]", "_");
        try {
            StringBuilder digest = new StringBuilder();
            // SHA-1 gives 20 bytes and each byte becomes two lowercase hex digits, so the prefix
            // is always 40 characters. A negative byte such as -1 is formatted unsigned, as "ff".
            for(byte b : MessageDigest.getInstance("SHA-1").digest(key.getBytes(StandardCharsets.UTF_8))){
                digest.append(String.format("%02x", b));
            }
            return new File(directory, digest + name).getPath();
        }
        catch (NoSuchAlgorithmException e){
            // SHA-1 is an algorithm every Java platform must provide. The checked exception is
            // wrapped as unchecked so that callers need not declare it.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Adds other's entries; for a key that both hold, other's entry wins.
     */
    public synchronized void mergeFrom(AudioCacheMap other){
        // entries() copies other's map under other's lock, so this loop never iterates other's
        // live map.
        for(Map.Entry<String, CacheItem> entry : other.entries().entrySet()){
            // item() runs first so that a new key counts against this map's capacity and can evict
            // a record. put then replaces the placeholder but keeps the key's insertion position.
            item(entry.getKey());
            // This stores other's CacheItem object itself, so afterwards both maps share that
            // record and a change through either map shows in both.
            items.put(entry.getKey(), entry.getValue());
        }
    }

    private synchronized Map<String, CacheItem> entries(){
        return new LinkedHashMap<>(items);
    }

    /**
     * item() is not synchronized itself. Every caller either holds the lock or, like read(), works
     * on a map not yet shared. If every record is kept, evict removes nothing and the map grows
     * past size.
     */
    private CacheItem item(String key){
        CacheItem item = items.get(key);
        if(item == null){
            if(items.size() >= size){
                evict();
            }
            item = new CacheItem();
            items.put(key, item);
        }
        return item;
    }

    /**
     * Example: A with priority 5, B kept with priority 2, and C with priority 2. B is skipped
     * because it is kept, so C is dropped. A tie with an earlier record keeps the earlier one as
     * the choice.
     */
    private void evict(){
        String dropped = null;
        for(Map.Entry<String, CacheItem> entry : items.entrySet()){
            if(!entry.getValue().keep && (dropped == null || entry.getValue().priority < items.get(dropped).priority)){
                dropped = entry.getKey();
            }
        }
        if(dropped != null){
            // The record is removed even when it has no file, or when deleting the file fails.
            String path = items.remove(dropped).path;
            File file = new File(path);
            if(path.length() > 0 && file.exists()){
                // The listener gets the result of delete. A false result still leaves the record
                // removed, with the file possibly still on disk.
                boolean deleted = file.delete();
                if(deleteListener != null){
                    deleteListener.onDeleted(dropped, path, deleted);
                }
            }
        }
    }

    /**
     * The cache file: its size, folder and entries, read back by read().
     */
    public synchronized void write(OutputStream stream) throws IOException {
        // Layout: int size, UTF directory, int count, then for each entry its key, path, state
        // name, keep flag and priority. read() must consume the fields in exactly this order.
        DataOutputStream out = new DataOutputStream(stream);
        out.writeInt(size);
        out.writeUTF(directory);
        out.writeInt(items.size());
        for(Map.Entry<String, CacheItem> entry : items.entrySet()){
            CacheItem item = entry.getValue();
            out.writeUTF(entry.getKey());
            out.writeUTF(item.path);
            // The state is stored by enum name, so renaming a State constant makes earlier files
            // fail in read() with an IOException.
            out.writeUTF(item.state.name());
            out.writeBoolean(item.keep);
            out.writeInt(item.priority);
        }
        // The stream is flushed but not closed, because the caller owns it. AudioCacheSaver.save
        // closes it with try-with-resources.
        out.flush();
    }

    public static AudioCacheMap read(InputStream stream) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // The capacity comes from the file. The delete listener is null until someone assigns the
        // public field.
        AudioCacheMap map = new AudioCacheMap(in.readInt(), null);
        map.directory = in.readUTF();
        for(int count = in.readInt(); count > 0; count--){
            // Records go through item(), so a file holding more entries than its size triggers
            // evictions during the read. An evicted record whose file exists has that file deleted
            // from disk.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            try {
                item.state = CacheItem.State.valueOf(in.readUTF());
            }
            catch (IllegalArgumentException e){
                // The IllegalArgumentException is wrapped so that callers handle one checked type,
                // and AudioCacheLoader reports it as ERROR.
                throw new IOException(e);
            }
            item.keep = in.readBoolean();
            item.priority = in.readInt();
        }
        return map;
    }
}
