/*
 * Reads a cache map from the app's private file named in the request and hands it to
 * AudioCacheService.registerMap. Requests run one at a time on the IntentService worker thread,
 * and each outcome is sent as a local broadcast. The reply always carries the file name and
 * repeats the request's merge-and-delete flag, which is false when absent, so a receiver can match
 * the reply to its request. AudioCacheUpdater also calls load directly.
 */
package com.lanvodex;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the cache file EXTRA_FILENAME into a new map, registers it with AudioCacheService under
 * that name and broadcasts LOADED; FILE_NOT_FOUND or ERROR when it can't.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        // LOADED is the default and each catch replaces it, so registerMap is reached only when
        // the read succeeded.
        String action = "com.lanvodex.AudioCacheLoader.broadcast.LOADED";
        try {
            AudioCacheService.registerMap(fileName, load(this, fileName));
        }
        catch (FileNotFoundException e){
            // This catch sits before the IOException one because FileNotFoundException is a
            // subclass of it, so a missing file is reported apart from an unreadable or malformed
            // one.
            action = "com.lanvodex.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        }
        catch (IOException e){
            action = "com.lanvodex.AudioCacheLoader.broadcast.ERROR";
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        result.putExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Reads the map that AudioCacheSaver.save wrote to the cache file of that name.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        try (InputStream in = context.openFileInput(fileName)) {
            return AudioCacheMap.read(in);
        }
    }
}
