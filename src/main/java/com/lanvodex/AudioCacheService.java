/*
 * Keeps the current AudioCacheMap of audio entries and coordinates the background services that
 * load, save, download and update cache files. Requests come as start intents in onStartCommand or
 * through the CacheManager methods of a bound client. Results come back as local broadcasts to
 * four inner receivers, which update the map, the pending-file fields and the foreground count,
 * then report outcomes under this service's own action names. At most one save and one load are
 * pending at a time, and a load asked during a save waits in queuedFile. A static registry maps
 * cache file names to maps so a map outlives a switch away from it.
 */
package com.lanvodex;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The CacheManager methods delegate to the field cache and return empty defaults once onDestroy
 * has set it to null.
 */
public class AudioCacheService extends Service implements CacheManager{

    /**
     * Set in onCreate; every receiver registration and every outgoing broadcast goes through this
     * local broadcast manager.
     */
    LocalBroadcastManager broadcaster;
    /**
     * Handles the three outcomes of a save. Only a result whose file name equals pendingSaveFile
     * acts; results for any other name are ignored. Each accepted outcome clears the pending save
     * and then starts a load that waited behind it.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if("com.lanvodex.AudioCacheSaver.broadcast.SAVED".equals(action)){
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // A save of another file that was started earlier replaced pendingSaveFile, so its
                // late result fails this test and is dropped.
                if(filename != null && filename.equals(pendingSaveFile)){
                    // The save wrote the map as it stood when it was started; later changes stay
                    // unsaved.
                    lastSavedTime = pendingSaveTime;
                    broadcastSaved(filename);
                    // Must be cleared before startLoader runs, because startLoader queues the file
                    // again while any save still looks pending.
                    pendingSaveFile = "";

                    if(queuedFile != null && queuedFile.length() > 0){
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            // A cancelled save leaves lastSavedTime as it was, so hasUnsavedChanges stays true and
            // the next saveCurrentIfChanged tries again.
            if("com.lanvodex.AudioCacheSaver.broadcast.CANCELLED".equals(action)){
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(pendingSaveFile)){
                    broadcastCancelled(filename);
                    pendingSaveFile = "";

                    if(queuedFile != null && queuedFile.length() > 0){
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
            // The error broadcast carries no file name; lastSavedTime is not advanced, as with a
            // cancel.
            if("com.lanvodex.AudioCacheSaver.broadcast.ERROR".equals(action)){
                String filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(pendingSaveFile)){
                    broadcastError();
                    pendingSaveFile = "";

                    if(queuedFile != null && queuedFile.length() > 0){
                        startLoader(queuedFile);
                        queuedFile = "";
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles load outcomes. A LOADED result takes one of three paths: merge-and-delete, a load of
     * the current file, or a load of a file that is still pending but no longer current. The other
     * actions only matter for the pending file, except in merge-and-delete mode.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String filename;
            String action = intent.getAction();
            if("com.lanvodex.AudioCacheLoader.broadcast.LOADED".equals(action)){
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                // Defaults to false when the loader did not set the extra.
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if(filename != null && filename.length() > 0){
                    if(mergeAndDelete){
                        // Merge the current cache into the loaded one, keep it as current and delete the loaded file
                        if(!filename.equals(currentFile)){
                            // Acts only if a map for this name is in the registry; otherwise the
                            // result is dropped without any broadcast.
                            AudioCacheMap loadedCache = findMap(filename);
                            if(loadedCache != null){
                                // Rebinding both listeners makes deletions and state changes in
                                // the adopted map report through this service.
                                loadedCache.deleteListener = mapDeleteListener;
                                loadedCache.stateListener = cacheListener;
                                // Skips a merge of a map into itself.
                                if(loadedCache != cache && cache != null){
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                // The merged map is filed under the current file's name, and the
                                // loaded file's own entry is removed below.
                                registerMap(currentFile, cache);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File cacheFile = getFileStreamPath(filename);
                                final String cacheFilePath = cacheFile.getAbsolutePath();

                                if(cacheFile.exists()){
                                    // The delete runs in the background and its result is ignored.
                                    new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                                        @Override
                                        public void onComplete(boolean successful) {
                                        }
                                    }).execute(cacheFilePath);
                                }

                                // Records in preferences that this file is gone.
                                markNotFound(AudioCacheService.this, filename);

                                // Without the old name in the registry, a later switch to it finds
                                // no map and starts a fresh load.
                                if(filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }

                                // The merged entries count as a change, so the next
                                // saveCurrentIfChanged writes them under the current file.
                                lastChangeTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    }
                    else if(filename.equals(currentFile)){
                        // If the registry holds a map for this file that differs from the current
                        // one, the current map's entries are merged into it and it becomes
                        // current; if the registry holds none, a fresh map is registered and
                        // startLoader is called.
                        switchCache(filename, true);

                        if(filename.equals(queuedFile)){
                            queuedFile = "";
                        }
                        // Marks the merge as a change so that it is saved later.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(filename);

                        // Cleared only after switchCache: while this file still equals
                        // pendingLoadFile, a startLoader call inside switchCache starts no second
                        // load of it.
                        pendingLoadFile = "";
                    }
                    // A file that stopped being current while it loaded keeps its loaded map in
                    // the registry for a later switch, and can be loaded again.
                    else if(filename.equals(pendingLoadFile)){
                        pendingLoadFile = "";
                    }
                }
                return;
            }
            // Only the pending load is reported; a cancel for any other file is ignored.
            if("com.lanvodex.AudioCacheLoader.broadcast.CANCELLED".equals(action)){
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                if(filename != null && filename.equals(pendingLoadFile)) {
                    broadcastCancelled(filename);
                    pendingLoadFile = "";
                }
                return;
            }
            // In merge-and-delete mode the missing file is just recorded in preferences, whatever
            // the pending load is, and nothing is broadcast. Otherwise an error is reported only
            // for the pending file.
            if("com.lanvodex.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)){
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if(mergeAndDelete){
                    markNotFound(AudioCacheService.this, filename);
                }
                else if(filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
                return;
            }
            // An error in merge-and-delete mode is silent; otherwise it is handled like a missing
            // file.
            if("com.lanvodex.AudioCacheLoader.broadcast.ERROR".equals(action)){
                filename = intent.getStringExtra(AudioCacheService.EXTRA_FILENAME);
                boolean mergeAndDelete = intent.getBooleanExtra(AudioCacheService.EXTRA_MERGE_AND_DELETE, false);
                if(!mergeAndDelete && filename != null && filename.equals(pendingLoadFile)) {
                    broadcastError();
                    pendingLoadFile = "";
                }
                return;
            }
        }
    }
    /**
     * Handles results from AudioCacheUpdater, keyed by the KEY extra. Only SAVED is forwarded, as
     * a DOWNLOADED broadcast. For any outcome whose id is in downloadingSet, one foreground hold
     * is released.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver{
        @Override
        public void onReceive(Context context, Intent intent) {
            String id;
            String action = intent.getAction();
            if("com.lanvodex.AudioCacheUpdater.broadcast.SAVED".equals(action)){
                id = intent.getStringExtra("com.lanvodex.extra.KEY");
                if(id != null && id.length() > 0) {
                    String path = intent.getStringExtra("com.lanvodex.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                    // The autoplay PendingIntent is fired before bookkeeping; a cancelled
                    // PendingIntent is ignored.
                    if(autoplay){
                        PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                        if(autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            }
                            catch (PendingIntent.CanceledException PIEx){
                            }
                        }
                    }
                    // Only ids tracked in downloadingSet hold a foreground count. An untracked id
                    // is still reported as downloaded.
                    if(isDownloading(id)){
                        if(downloadingSet != null) {
                            downloadingSet.remove(id);
                            // The set is dropped when empty; addDownloading and isDownloading both
                            // accept a null set.
                            if(downloadingSet.isEmpty()){
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(id, path);
                        // Example: two downloads started give a count of 2. The first finish
                        // brings it to 1 and the service stays in the foreground; the second
                        // brings it to 0, which saves any changes and removes the notification
                        // through stopForeground(true).
                        foregroundCount--;
                        if(foregroundCount <= 0){
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        broadcastDownloaded(id, path);
                    }
                }
                return;
            }
            if("com.lanvodex.AudioCacheUpdater.broadcast.CANCELLED".equals(action)){
                id = intent.getStringExtra("com.lanvodex.extra.KEY");
                if(id != null && id.length() > 0) {
                    if(isDownloading(id)){
                        if(downloadingSet != null) {
                            downloadingSet.remove(id);
                            if(downloadingSet.isEmpty()){
                                downloadingSet = null;
                            }
                        }
                        foregroundCount--;
                        if(foregroundCount <= 0){
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
            if("com.lanvodex.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                id = intent.getStringExtra("com.lanvodex.extra.KEY");
                if (id != null && id.length() > 0) {
                    if (isDownloading(id)) {
                        if (downloadingSet != null) {
                            downloadingSet.remove(id);
                            if (downloadingSet.isEmpty()) {
                                downloadingSet = null;
                            }
                        }
                        foregroundCount--;
                        if (foregroundCount <= 0) {
                            foregroundCount = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                return;
            }
        }
    }
    /**
     * Handles events from FileDownloader. Each event carries the cache file name that was current
     * when its download was queued. Events for the current file, or for an id the current map
     * stores, update the current map; a finished download for another file is also passed on to
     * AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String id;
            String action = intent.getAction();
            String cacheFilename = intent.getStringExtra("com.lanvodex.extra.AUDIO_CACHE_FILENAME");
            // Example: a download is queued while currentFile is "a", then the user switches to
            // "b". DOWNLOADED arrives tagged "a", so isCurrent is false; if "b" does not store the
            // id, only the updater hand-off below runs.
            boolean isCurrent = (cacheFilename != null && cacheFilename.equals(currentFile));
            if("com.lanvodex.FileDownloader.broadcast.DOWNLOADING".equals(action)){
                id = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(id != null && id.length() > 0){
                    if(isCurrent || cache.isStored(id)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        cache.setState(id, CacheItem.State.DOWNLOADING);
                        // No foreground count is taken here; queueDownload already took it when it
                        // started the download.
                        addDownloading(id);
                        broadcastDownloading(id, path);
                    }
                }
            }
            if("com.lanvodex.FileDownloader.broadcast.DOWNLOADED".equals(action)){
                id = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(id != null && id.length() > 0) {
                    if(isCurrent || cache.isStored(id)) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // Keep is set to true and the state to DOWNLOADED before the autoplay
                        // intent fires.
                        cache.setKeep(id, true);
                        cache.setState(id, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false);
                        if(autoplay){
                            PendingIntent autoPlayIntent = intent.getParcelableExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT);
                            if(autoPlayIntent != null) {
                                try {
                                    autoPlayIntent.send();
                                }
                                catch (PendingIntent.CanceledException PIEx){
                                }
                            }
                        }
                        // Worked out before the id leaves the set, since after its removal
                        // isDownloading would return false.
                        boolean needClearing = isCurrent || isDownloading(id);
                        if(downloadingSet != null) {
                            downloadingSet.remove(id);
                            if(downloadingSet.isEmpty()){
                                downloadingSet = null;
                            }
                        }
                        broadcastDownloaded(id, path);
                        if(needClearing){
                            foregroundCount--;
                            if(foregroundCount <= 0){
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // For a download that belongs to another cache file, the result is sent to
                    // AudioCacheUpdater as a foreground service with the SET_DOWNLOADED action;
                    // its outcome comes back to AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        // File name, id and path must all be non-empty, or no update is sent.
                        if(cacheFilename != null && !cacheFilename.isEmpty() && id != null && !id.isEmpty() && path != null && !path.isEmpty()) {
                            Intent updater = new Intent("com.lanvodex.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null){
                                // The downloader's extras are copied first, so the three explicit
                                // puts below override any keys they share with them.
                                updater.putExtras(intent.getExtras());
                            }
                            updater.putExtra("com.lanvodex.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                            updater.putExtra("com.lanvodex.extra.KEY", id);
                            updater.putExtra("com.lanvodex.extra.PATH", path);
                            ContextCompat.startForegroundService(AudioCacheService.this, updater);
                        }
                    }
                }
                return;
            }
            // Progress only updates the notification text and bar; the map and the broadcasts are
            // untouched.
            if("com.lanvodex.FileDownloader.broadcast.PROGRESS".equals(action)){
                id = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(id != null && id.length() > 0) {
                    if(isCurrent || cache.isStored(id)) {
                        long bytesReceived = intent.getLongExtra(AudioCacheService.EXTRA_PROGRESS_BYTES, 0L);
                        long bytesTotal = intent.getLongExtra(AudioCacheService.EXTRA_TOTAL_BYTES, 0L);

                        // The text is the last path segment: "/a/b/track.mp3" gives "track.mp3".
                        // Backslash is tried only when there is no slash; a path with no separator
                        // is shown whole, and a null path gives "".
                        String text = "";
                        String path = intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH);
                        if (path != null) {
                            int pos = path.lastIndexOf('/');
                            if (pos < 0) {
                                pos = path.lastIndexOf('\\');
                            }
                            if (pos >= 0) {
                                pos++;
                                text = path.substring(pos);
                            } else {
                                text = path;
                            }
                        }
                        Notification notification = getNotificationBuilder()
                                .setContentText(text)
                                .setProgress((int)bytesTotal, (int)bytesReceived, false)
                                .build();
                        // Uses the same id as startForeground, so it replaces the content of the
                        // foreground notification.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
                return;
            }
            // The entry is marked CANCELLED; a foreground hold is released only for the current
            // file or a tracked id.
            if("com.lanvodex.FileDownloader.broadcast.CANCELLED".equals(action)){
                id = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if(id != null && id.length() > 0) {
                    if(isCurrent || cache.isStored(id)) {
                        cache.setState(id, CacheItem.State.CANCELLED);
                        if(isCurrent || isDownloading(id)){
                            if(downloadingSet != null) {
                                downloadingSet.remove(id);
                                if(downloadingSet.isEmpty()){
                                    downloadingSet = null;
                                }
                            }
                            foregroundCount--;
                            if(foregroundCount <= 0){
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
            if("com.lanvodex.FileDownloader.broadcast.ERROR".equals(action)) {
                id = intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
                if (id != null && id.length() > 0) {
                    if(isCurrent || cache.isStored(id)) {
                        cache.setState(id, CacheItem.State.ERROR);

                        // A message from the downloader is sent in EXTRA_FILE of the ERROR
                        // broadcast; without one, an ERROR with an empty EXTRA_FILE is sent.
                        String message = intent.getStringExtra(AudioCacheService.EXTRA_ERROR_MESSAGE);
                        if(message != null && message.length() > 0){
                            Intent errorIntent = new Intent();
                            errorIntent.setAction(AudioCacheService.ERROR);
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra(AudioCacheService.EXTRA_FILE, message);
                            broadcaster.sendBroadcast(errorIntent);
                        }
                        else {
                            broadcastError();
                        }

                        if (isCurrent || isDownloading(id)) {
                            if (downloadingSet != null) {
                                downloadingSet.remove(id);
                                if (downloadingSet.isEmpty()) {
                                    downloadingSet = null;
                                }
                            }
                            foregroundCount--;
                            if (foregroundCount <= 0) {
                                foregroundCount = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
                return;
            }
        }
    }

    /**
     * Number of started downloads still holding the foreground notification. Every decrement is
     * clamped at 0.
     */
    private int foregroundCount;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Built once and reused. Because the builder is mutable, the text and progress set for one
     * build carry over to the next until they are set again. The "audio_cache" channel is created
     * in onCreate on Android O and later.
     */
    private NotificationCompat.Builder getNotificationBuilder(){
        if(notificationBuilder == null){
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Each started download adds one hold. Calling startForeground again with the same id only
     * updates the shown notification.
     */
    private void startForegroundNotification(Notification notification){
        foregroundCount++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Name of the file being saved, or "" when none; set to "" in onCreate and onDestroy.
     */
    private String pendingSaveFile;
    /**
     * Start time of the pending save; it becomes lastSavedTime when the save is reported as done.
     */
    private long pendingSaveTime;
    /**
     * Name of the file being loaded, or "" when none.
     */
    private String pendingLoadFile;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    /**
     * Passed as the size to every new AudioCacheMap this service creates.
     */
    private static final int defaultCacheSize = 1024;
    static int getDefaultCacheSize(){
        return defaultCacheSize;
    }

    /**
     * When non-null, cacheListener forwards each state change to it after broadcasting.
     */
    private CacheManager.CacheStateListener listener;

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)this.getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

        // The field initializer already made a map; this step replaces a null map or the EMPTY
        // one.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
        }
        cache.stateListener = cacheListener;
        if(downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvodex.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.lanvodex.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.lanvodex.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.lanvodex.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.lanvodex.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            broadcaster.registerReceiver(downloaderReceiver, filter);
        }
        if(saverReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvodex.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.lanvodex.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.lanvodex.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            broadcaster.registerReceiver(saverReceiver, filter);
            pendingSaveFile = "";
        }
        if(loaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvodex.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.lanvodex.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.lanvodex.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.lanvodex.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            broadcaster.registerReceiver(loaderReceiver, filter);
            pendingLoadFile = "";
        }
        if(updaterReceiver == null) {
            IntentFilter filter = new IntentFilter("com.lanvodex.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.lanvodex.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.lanvodex.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            broadcaster.registerReceiver(updaterReceiver, filter);
        }
    }

    /**
     * Missing-file marks are stored in this private preferences file under prefix plus name, e.g.
     * "notfound_" + "a.cache" gives "notfound_a.cache".
     */
    private static final String NOTFOUND_PREFERENCES = "AudioCacheService";
    private static final String NOTFOUND_PREFIX = "notfound_";

    /**
     * Writes true for the name through apply, which stores in the background. Null or empty names
     * are ignored.
     */
    private static void markNotFound(Context context, String fileName){
        if(fileName != null && fileName.length() > 0) {
            SharedPreferences preferences = context.getSharedPreferences(NOTFOUND_PREFERENCES, Context.MODE_PRIVATE);
            if(preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if(editor != null){
                    editor.putBoolean(NOTFOUND_PREFIX + fileName, true);
                    editor.apply();
                }
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();

        if(action.equals(ACTION_START)){
            return START_NOT_STICKY;
        }

        if(action.equals(ACTION_SAVE_CACHE)) {
            String updateFileName = intent.getStringExtra(EXTRA_FILENAME);
            // An empty name falls back to the current file; if both are empty, startSaver ignores
            // the request.
            if ((updateFileName == null || updateFileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                updateFileName = currentFile;
            }
            // With ONLY_IF_CHANGED set, the save runs only when lastChangeTime is later than
            // lastSavedTime.
            if(!intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) || hasUnsavedChanges()) {
                saveCache(updateFileName);
            }
            return START_NOT_STICKY;
        }
        if(action.equals(ACTION_LOAD_CACHE)){
            String fileName = intent.getStringExtra(EXTRA_FILENAME);
            if ((fileName == null || fileName.length() == 0) && (currentFile != null && currentFile.length() > 0)) {
                fileName = currentFile;
            }
            // A file that is not the current one becomes current through switchCache, which
            // starts its load unless its map is registered already.
            if(fileName != null && fileName.length() > 0 && !fileName.equals(currentFile)){
                switchCache(fileName, false);
            }
            else {
                // Reloads the current file; startLoader ignores an empty name.
                startLoader(fileName);
            }
            return START_NOT_STICKY;
        }
        if(action.equals(ACTION_SET_ITEM)){
            return START_NOT_STICKY;
        }
        if(action.equals(ACTION_DOWNLOAD)){
            queueDownload(intent.getStringExtra(EXTRA_FROM_URI), intent.getBooleanExtra(EXTRA_OVERWRITE, false), intent.getBooleanExtra(EXTRA_AUTOPLAY, false), intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT));
            return START_NOT_STICKY;
        }
        if(action.equals(ACTION_DELETE)){
            delete(intent.getStringExtra(EXTRA_FROM_URI));
            return START_NOT_STICKY;
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * "" until a file is loaded or switched to; downloads are tagged with this value.
     */
    String currentFile = "";
    /**
     * A load waiting behind a pending save, or "" when none.
     */
    private String queuedFile = "";
    /**
     * Millisecond timestamps: there are unsaved changes exactly when the last change is later than
     * the last completed save.
     */
    private long lastChangeTime;
    private long lastSavedTime;

    private NotificationManager notificationManager;
    private Set<String> downloadingSet;

    /**
     * Saves under the current file name only when changed; startSaver ignores an empty name.
     */
    private void saveCurrentIfChanged(){
        if(hasUnsavedChanges()){
            startSaver(currentFile,cache);
        }
    }
    void saveCache(String fileName){
        startSaver(fileName, cache);
    }
    /**
     * The map is registered under the name before the saver starts, because the saver's intent
     * carries only the name. A second request for the pending name is dropped, while a request for
     * a different name replaces pendingSaveFile.
     */
    private void startSaver(String fileName, AudioCacheMap cache){
        if(fileName != null && fileName.length() > 0 && cache != null){
            if(!fileName.equals(pendingSaveFile)){
                Intent saveIntent = new Intent(this, AudioCacheSaver.class);
                registerMap(fileName, cache);
                saveIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                pendingSaveFile = fileName;
                pendingSaveTime = System.currentTimeMillis();
                ContextCompat.startForegroundService(this, saveIntent);
            }
        }
    }
    /**
     * Starts the loader as a plain service. A request for the file already loading is dropped.
     */
    void startLoader(String fileName){
        if(fileName != null && fileName.length() > 0){
            // A load asked while a save is pending waits in queuedFile until that save ends.
            if(pendingSaveFile != null && pendingSaveFile.length() > 0){
                queuedFile = fileName;
                return;
            }
            if(!fileName.equals(pendingLoadFile)) {
                Intent loadIntent = new Intent(this, AudioCacheLoader.class);
                loadIntent.putExtra(AudioCacheService.EXTRA_FILENAME, fileName);
                pendingLoadFile = fileName;
                startService(loadIntent);
                if(fileName.equals(queuedFile)){
                    queuedFile = "";
                }
            }
        }
    }

    /**
     * Shared by every instance of this service in the process; created on first registration.
     */
    private static Map<String,AudioCacheMap> cacheMaps;

    /**
     * A null map removes the name; an empty or null name is ignored.
     */
    public static void registerMap(String filename, AudioCacheMap map){
        if(filename != null && filename.length() > 0) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if(cacheMaps != null){
                if(map != null){
                    cacheMaps.put(filename, map);
                }
                else {
                    cacheMaps.remove(filename);
                }
            }
        }
    }
    /**
     * Returns null for an empty name, an unregistered name, or before any registration.
     */
    public static AudioCacheMap findMap(String filename){
        if(filename != null && filename.length() > 0 && cacheMaps != null){
           return cacheMaps.get(filename);
        }
        return null;
    }

    /**
     * Makes fileName current. A registered map is reused, with the old current map merged into it
     * when merge is true. Otherwise a new empty map is registered and a load is asked for. The old
     * map stays in the registry under its own name.
     */
    void switchCache(String fileName, boolean merge){
        AudioCacheMap newCache = findMap(fileName);
        if(newCache == null) {
            // Registered before loading, so findMap returns this map for the name while the load
            // is still running.
            cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
            cache.stateListener = cacheListener;
            registerMap(fileName, cache);
            startLoader(fileName);
        }
        else {
            newCache.deleteListener = mapDeleteListener;
            newCache.stateListener = cacheListener;
            if(merge && cache != null && newCache != cache) {
                newCache.mergeFrom(cache);
            }
            cache = newCache;
        }
        currentFile = fileName;
    }

    /**
     * Example: a change at 1000 and a save started at 1200 leave nothing unsaved once SAVED
     * arrives; a change at 1300 during that save stays unsaved, because 1300 > 1200.
     */
    private boolean hasUnsavedChanges(){
        return (lastChangeTime > lastSavedTime);
    }

    /**
     * Created lazily; a set ignores a duplicate add of the same key.
     */
    private void addDownloading(String key){
        if(downloadingSet == null){
            downloadingSet = new ArraySet<>();
        }
        downloadingSet.add(key);
    }
    boolean isDownloading(String key){
        if(downloadingSet != null && key != null) {
            return downloadingSet.contains(key);
        }
        return false;
    }

    @Override
    public boolean download(String fromURI){
        return queueDownload(fromURI, false, false, null);
    }
    @Override
    public boolean queueDownload(final String fromURI, final boolean overwrite, final boolean autoplay, final PendingIntent autoplayIntent){
        if(isDownloading(fromURI)){
            return true;
        }

        if(cache != null && fromURI != null && fromURI.length() > 0) {
            // Unless overwrite is set, an entry whose file is on disk is marked READY and reported
            // as already cached, with no download.
            if(!overwrite && cache.hasEntry(fromURI)) {
                String toPath = cache.getPath(fromURI);
                File toFile = new File(toPath);
                if(toFile.exists()) {
                    cache.setState(fromURI, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromURI, toPath);
                    return true;
                }
            }
            if(ConnectionCheck.isConnected()) {
                cache.setState(fromURI, CacheItem.State.QUEUED);
                // mkdirs creates any missing parent directories; its result is not checked.
                File dir = new File(cache.getDirectory());
                dir.mkdirs();

                String toPath = cache.createPath(fromURI);
                cache.setPath(fromURI, toPath);
                Intent downloadIntent = new Intent(this, FileDownloader.class);
                downloadIntent.putExtra(AudioCacheService.EXTRA_FROM_URI, fromURI);
                downloadIntent.putExtra(AudioCacheService.EXTRA_TO_PATH, cache.getPath(fromURI));
                downloadIntent.putExtra("com.lanvodex.extra.ACCEPT_HEADER", "audio/*");
                downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY, autoplay);
                // Tags the download with the current file so that FileDownloaderReceiver can tell
                // which map it belongs to.
                downloadIntent.putExtra("com.lanvodex.extra.AUDIO_CACHE_FILENAME", currentFile);
                downloadIntent.putExtra("com.lanvodex.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    downloadIntent.putExtra(AudioCacheService.EXTRA_AUTOPLAY_INTENT, autoplayIntent);
                }
                // The downloader always gets false here; the overwrite parameter only decides
                // whether the cached-file check above runs.
                downloadIntent.putExtra(AudioCacheService.EXTRA_OVERWRITE, false);
                ArrayList<String> unacceptableMimeTypes = new ArrayList<>();
                // Lists text/html as an unacceptable MIME type for the response.
                unacceptableMimeTypes.add("text/html");
                downloadIntent.putStringArrayListExtra("com.lanvodex.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);

                // Only a started download goes to the foreground, so that each call is matched by
                // the download's own finish, cancel or error event.
                startForegroundNotification(getNotificationBuilder().setContentText("").build());
                startService(downloadIntent);
                // Tracked after the start; the later DOWNLOADING event adds the same id again.
                addDownloading(fromURI);
                return true;
            }
        }
        return false;
    }
    @Override
    public boolean delete(String fromURI){
        if(cache != null && fromURI != null && fromURI.length() > 0 ) {
            if (cache.hasEntry(fromURI)) {
                final String path = cache.getPath(fromURI);
                if (path != null && path.length() > 0) {
                    File file = new File(path);
                    if (file.exists()) {
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.FileDeleteCallback() {
                            @Override
                            public void onComplete(boolean successful) {
                                if(successful){
                                    cache.setKeep(fromURI, false);
                                    cache.setState(fromURI, CacheItem.State.READY);
                                    broadcastDeleted(fromURI, path);
                                }
                                else {
                                    broadcastErrorMessage(fromURI, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        deleteTask.execute(path);
                        return true;
                    } else {
                        cache.setKeep(fromURI, false);
                        cache.setState(fromURI, CacheItem.State.READY);
                        return true;
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Reports deletions made by a map as DELETED broadcasts, or as an error message with the path.
     */
    private AudioCacheMap.CacheDeleteListener mapDeleteListener = new AudioCacheMap.CacheDeleteListener() {
        @Override
        public void onDeleted(String key, String path, boolean successful) {
            if(successful){
                broadcastDeleted(key, path);
            }
            else {
                broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };
    /**
     * Must stay below mapDeleteListener: field initializers run in order, and above it the
     * listener would still be null.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), mapDeleteListener);
    @Override
    public String getCacheDirectory() {
        String directory = "";
        if(cache != null){
            directory = cache.getDirectory();
        }
        return directory;
    }
    @Override
    public CacheItem getCacheItem(String key) {
        // An empty item is returned when there is no map.
        CacheItem returnValue = CacheItem.empty();
        if(cache != null){
            returnValue = cache.getItem(key);
        }
        return returnValue;
     }
    @Override
    public boolean isStored(String id) {
        boolean returnValue = false;
        if(cache != null){
            returnValue = cache.isStored(id);
        }
        return returnValue;
     }
    @Override
    public boolean hasCacheEntry(String id) {
        boolean returnValue = false;
        if(cache != null){
            returnValue = cache.hasEntry(id);
        }
        return returnValue;
     }
    @Override
    public void setKeep(String key, boolean keep) {
        if(cache != null){
            cache.setKeep(key, keep);
        }
     }
    @Override
    public void setPriority(String key, int pri) {
        if(cache != null){
            cache.setPriority(key, pri);
        }
     }
    @Override
    public void setState(String key, CacheItem.State state) {
        if(cache != null){
            cache.setState(key, state);
        }
     }
    @Override
    public void setStateAndPriority(String key, int pri, CacheItem.State state) {
        if(cache != null){
            cache.setStateAndPriority(key, pri, state);
        }
     }
    @Override
    public String getCachePath(String key) {
        String returnValue = "";
        if(cache != null){
            returnValue = cache.getPath(key);
        }
        return returnValue;
    }
    @Override
    public String getCacheFileName(String key) {
        String returnValue = "";
        if(cache != null){
            returnValue = cache.getFileName(key);
        }
        return returnValue;
    }
    @Override
    public void onDestroy() {
        if(downloaderReceiver != null){
            broadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if(saverReceiver != null){
            broadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if(loaderReceiver != null){
            broadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            pendingLoadFile = "";
        }
        if(updaterReceiver != null){
            broadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Must run before cache is cleared below, since it saves that map.
        saveCurrentIfChanged();

        if(cache != null){
            // Detaches the listeners because the map can stay in the static registry after this
            // service is gone.
            cache.stateListener = null;
            cache.deleteListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory(){
        super.onLowMemory();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that exposes this service as a CacheManager.
        return new ServiceBinder<CacheManager>(this);
    }

    /**
     * Every state change stamps lastChangeTime, which makes hasUnsavedChanges true, and then
     * broadcasts STATUS_CHANGE.
     */
    final private CacheManager.CacheStateListener cacheListener = new CacheManager.CacheStateListener(){
        @Override
        public void onStateChanged(String key, CacheItem.State state){
            lastChangeTime = System.currentTimeMillis();
            broadcastStateChange(key, state);
            if(listener != null){
                listener.onStateChanged(key, state);
            }
        }
    };

    /**
     * Each broadcast helper builds a new intent with CATEGORY_DEFAULT and sends it through the
     * local broadcaster.
     */
    private void broadcastDownloading(String id, String path){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, id);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastDownloaded(String id, String path){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, id);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }
    private void broadcastAlreadyInCache(String id, String path){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ALREADY_IN_CACHE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, id);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastLoaded(String filename){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastSaved(String filename){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastCancelled(String filename){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastDeleted(String id, String path){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.DELETED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FROM_URI, id);
        intent.putExtra(AudioCacheService.EXTRA_TO_PATH, path);
        broadcaster.sendBroadcast(intent);
    }
    /**
     * Sends ERROR with an empty EXTRA_FILE and no message.
     */
    void broadcastError(){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_FILE, "");
        this.broadcaster.sendBroadcast(intent);
    }
    /**
     * Puts the message in EXTRA_ERROR_MESSAGE and the key or name in EXTRA_FILE.
     */
    void broadcastErrorMessage(String filename, String message){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, message);
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }
    void broadcastStateChange(String filename, CacheItem.State value){
        Intent intent = new Intent();
        intent.setAction(AudioCacheService.STATUS_CHANGE);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the state as its enum name string.
        intent.putExtra(AudioCacheService.EXTRA_STATUS, value.name());
        intent.putExtra(AudioCacheService.EXTRA_FILE, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Actions handled by onStartCommand.
     */
    public static final String ACTION_START = "com.lanvodex.AudioCache.action.START";
    public static final String ACTION_SAVE_CACHE = "com.lanvodex.AudioCache.action.SAVE_CACHE";
    public static final String ACTION_LOAD_CACHE = "com.lanvodex.AudioCache.action.LOAD_CACHE";
    public static final String ACTION_SET_ITEM = "com.lanvodex.AudioCache.action.SET_ITEM";
    public static final String ACTION_DOWNLOAD = "com.lanvodex.AudioCache.action.DOWNLOAD";
    public static final String ACTION_DELETE = "com.lanvodex.AudioCache.action.DELETE";

    /**
     * Actions this service broadcasts to its listeners.
     */
    public static final String LOADED = "com.lanvodex.AudioCache.broadcast.LOADED";
    public static final String SAVED = "com.lanvodex.AudioCache.broadcast.SAVED";
    public static final String ERROR = "com.lanvodex.AudioCache.broadcast.ERROR";
    public static final String STATUS_CHANGE = "com.lanvodex.AudioCache.broadcast.STATUS_CHANGE";
    public static final String CANCELLED = "com.lanvodex.AudioCache.broadcast.CANCELLED";
    public static final String DOWNLOADING = "com.lanvodex.AudioCache.broadcast.DOWNLOADING";
    public static final String DOWNLOADED = "com.lanvodex.AudioCache.broadcast.DOWNLOADED";
    public static final String ALREADY_IN_CACHE = "com.lanvodex.AudioCache.broadcast.ALREADY_IN_CACHE";
    public static final String DELETED = "com.lanvodex.AudioCache.broadcast.DELETED";

    /**
     * Extra keys shared with the loader, saver, downloader and updater services.
     */
    public static final String EXTRA_FILENAME = "com.lanvodex.extra.FILENAME";
    public static final String EXTRA_MERGE_AND_DELETE = "com.lanvodex.extra.MERGE_AND_DELETE";
    public static final String EXTRA_ONLY_IF_CHANGED = "com.lanvodex.extra.ONLY_IF_CHANGED";
    public static final String EXTRA_STATUS = "com.lanvodex.extra.STATUS";
    public static final String EXTRA_FROM_URI = "com.lanvodex.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.lanvodex.extra.TO_PATH";
    public static final String EXTRA_ERROR_MESSAGE = "com.lanvodex.extra.ERROR_MESSAGE";
    public static final String EXTRA_OVERWRITE = "com.lanvodex.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.lanvodex.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.lanvodex.extra.TOTAL_BYTES";
    public static final String EXTRA_FILE = "com.lanvodex.extra.FILE";
    public static final String EXTRA_AUTOPLAY = "com.lanvodex.extra.AUTOPLAY";
    public static final String EXTRA_AUTOPLAY_INTENT = "com.lanvodex.extra.AUTOPLAY_INTENT";
}
