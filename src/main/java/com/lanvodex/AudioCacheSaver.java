/*
 * Writes a registered cache map to its app-private file on a foreground IntentService. onCreate
 * puts the service in the foreground with an ongoing notification. Each request then looks up the
 * map with AudioCacheService.findMap, writes it with save, and broadcasts SAVED or ERROR with the
 * file name. ERROR covers both a name with no registered map and a failed write. AudioCacheUpdater
 * reuses save and notification.
 */
package com.lanvodex;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the map that AudioCacheService registered under EXTRA_FILENAME to the app's private file
 * of that name, and broadcasts SAVED, or ERROR.
 */
public class AudioCacheSaver extends IntentService {

    /**
     * AudioCacheUpdater uses id 3, so the two services, each in the foreground, show separate
     * notifications.
     */
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Started with startForegroundService, so it has to go to the foreground.
        startForeground(NOTIFICATION_ID, notification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
        AudioCacheMap map = AudioCacheService.findMap(fileName);
        // ERROR stays the action unless save returns normally. A null map from findMap skips the
        // write, and an IOException is swallowed.
        String action = "com.lanvodex.AudioCacheSaver.broadcast.ERROR";
        try {
            if(map != null){
                save(this, fileName, map);
                action = "com.lanvodex.AudioCacheSaver.broadcast.SAVED";
            }
        }
        catch (IOException e){
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Writes a map to the cache file of that name; AudioCacheLoader.load reads it back.
     */
    static void save(Context context, String fileName, AudioCacheMap map) throws IOException {
        // MODE_PRIVATE replaces the file's previous contents. try-with-resources closes the file
        // even when write throws.
        try (OutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            map.write(out);
        }
    }

    /**
     * The notification of a service that writes a cache file, on AudioCacheService's channel.
     */
    static Notification notification(Context context){
        // setOngoing keeps the notification from being dismissed while the service runs in the
        // foreground.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOngoing(true)
                .build();
    }
}
