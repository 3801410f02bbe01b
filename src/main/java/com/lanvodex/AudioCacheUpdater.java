/*
 * Applies a finished download to a cache file on a foreground IntentService. It uses the map that
 * AudioCacheService has registered under the file name, or loads that map from disk. It then marks
 * the key kept and DOWNLOADED at the given path and writes the whole map back. The reply starts as
 * ERROR with KEY, and becomes SAVED with the path and the autoplay extras only when every step
 * succeeds.
 */
package com.lanvodex;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Records a download that ended after its cache file stopped being current: KEY becomes
 * DOWNLOADED and kept at PATH in the map of AUDIO_CACHE_FILENAME, and that file is written again.
 * Broadcasts SAVED with KEY, PATH and the autoplay extras, or ERROR with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // It goes to the foreground with the same notification content as AudioCacheSaver, but
        // under its own id.
        startForeground(NOTIFICATION_ID, AudioCacheSaver.notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.lanvodex.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.lanvodex.extra.KEY");
        String path = intent.getStringExtra("com.lanvodex.extra.PATH");
        Intent result = new Intent("com.lanvodex.AudioCacheUpdater.broadcast.ERROR");
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.lanvodex.extra.KEY", key);
        try {
            // Using the registered map first means the in-memory map and the file get the same
            // update. A freshly loaded map is only written back and is not registered.
            AudioCacheMap map = AudioCacheService.findMap(fileName);
            if(map == null){
                // A missing or unreadable file throws here and ends in the ERROR reply.
                map = AudioCacheLoader.load(this, fileName);
            }
            // setPath may create the record and evict another one. keep is set next, so later
            // evictions pass this record over.
            map.setPath(key, path);
            map.setKeep(key, true);
            // setState also notifies the map's stateListener, if one is set.
            map.setState(key, CacheItem.State.DOWNLOADED);
            AudioCacheSaver.save(this, fileName, map);
            result.setAction("com.lanvodex.AudioCacheUpdater.broadcast.SAVED");
            result.putExtra("com.lanvodex.extra.PATH", path);
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY, intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false));
            // The PendingIntent is passed on unchanged, and is null when the request had none.
            result.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, (PendingIntent)intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT));
        }
        catch (IOException e){
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
