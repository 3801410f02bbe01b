/*
 * A mutable record whose public fields AudioCacheMap reads, writes and serializes. The defaults
 * are an empty path, READY, not kept and priority 0.
 */
package com.lanvodex;

/**
 * One cached audio file's record in an AudioCacheMap: where its file is, its state, whether it is
 * kept, and its priority (entries of lower priority are dropped first).
 */
public class CacheItem {

    public enum State { QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR }

    /**
     * An empty path means there is no file. isStored and evict check its length before touching
     * the disk.
     */
    public String path = "";
    public State state = State.READY;
    public boolean keep;
    public int priority;

    /**
     * The item for a key that the map doesn't hold.
     */
    public static CacheItem empty(){
        return new CacheItem();
    }
}
