package com.dalnenia.duaribuelas;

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

public class AudioCacheService extends Service implements AudioCacheController {

    /* package */ LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * The registry is static, so maps outlive a single service instance and are shared with the
     * saver and loader, which reach them by file name. Empty or null names are never stored.
     */
    private static Map<String, AudioCacheMap> cacheMaps;
    public static void putCacheMap(String fileName, AudioCacheMap map) {
        // Cache maps with non null file names.
        if (fileName == null || fileName.length() == 0) return;
        // The registry is created lazily as a ConcurrentHashMap, so callers on other threads can
        // read and write it. The creation itself is not synchronized.
        if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
        if (null == cacheMaps) return;
        // Passing a null map removes the entry for the name, which is how callers unregister a
        // file.
        if (null != map) {
            // This will add a new registry with a new non empty key or replace an existing registry
            // with the same non empty key.
            cacheMaps.put(fileName, map);
        }
        else {
            // This will delete an existing registry with the indicated non empty key.
            cacheMaps.remove(fileName);
        }
    }
    public static AudioCacheMap getCacheMap(String fileName) {
        // Cache maps with non null file names.
        if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(fileName);
        }
        return null;
    }

    /**
     * The mark is kept in private shared preferences under the key "notfound_" + file name. It is
     * never cleared anywhere in this class.
     */
    private static void markNotFound(Context context, String fileName) {

        if (fileName != null && fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + fileName, true);
                    editor.apply();
                }
            }
        }
    }
    static boolean isNotFound(Context context, String fileName) {

        boolean notFound = false;
        // Unlike markNotFound, a null file name is not accepted here and throws a
        // NullPointerException.
        if (fileName.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + fileName, false);
            }
        }
        return notFound;
    }

    /** The time of the last change to the cache. */
    private long lastUpdateTime;
    /** The time of the last saving to disk of the cache. */
    private long lastSaveTime;
    /** The time the save that is running now started. */
    private long savingStartTime;

    /** Keeps track of pending downloads. */
    private Set<String> pendingDownloads;

    /** Number of downloads in progress. */
    private int activeDownloads;

    /** Returns true when there are changes since the last saving. */
    private boolean hasChanged() {
        // A change made in the same millisecond as the last save does not count as a change.
        return lastUpdateTime > lastSaveTime;
    }

    /** Saves the cache to disk when there are changes since the last saving. */
    private void saveIfChanged() {
        if (hasChanged()) {
            System.currentTimeMillis();
            startSaver(currentFileName, cacheMap);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true means the system calls onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Get an instance of the broadcast manager.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Get an Android-managed notification service.
        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A notification channel is required as of API 26 (Android 8.0).
            NotificationChannel channel = new NotificationChannel("audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // cacheMap keeps any map already assigned, and only a missing or placeholder map is
        // replaced. The service's own item-status listener is attached in both cases.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            // Replace a missing or placeholder map.
            cacheMap = new AudioCacheMap(mapListener);
        }
        cacheMap.statusListener = itemStatusListener;

        // Register downloader receiver if it hasn't been registered yet. Broadcast received will
        // trigger actions in the service itself.
        if (downloaderReceiver == null) {

            // Create a filter to receive broadcasts indicating the download status.
            IntentFilter filter = new IntentFilter("com.dalnenia.duaribuelas.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.dalnenia.duaribuelas.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.dalnenia.duaribuelas.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.dalnenia.duaribuelas.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.dalnenia.duaribuelas.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new local broadcast receiver.
            downloaderReceiver = new FileDownloaderReceiver();

            // Register the receiver and its filter.
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        // Register saver receiver if it hasn't been registered yet. Broadcast received will
        // trigger actions in the service itself.
        if (saverReceiver == null) {

            // Create a filter to receive broadcasts indicating the save status.
            IntentFilter filter = new IntentFilter("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new local broadcast receiver.
            saverReceiver = new AudioCacheSaverReceiver();

            // Register the receiver and its filter.
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // No save or load can be in progress on a service instance that has just
                // registered its receivers, so both tracking names start empty rather than null,
                // which the equals checks rely on.
                savingFileName = "";
            }
        }

        // Register loader receiver if it hasn't been registered yet. Broadcast received will
        // trigger actions in the service itself.
        if (loaderReceiver == null) {

            // Create a filter to receive broadcasts indicating the loading status.
            IntentFilter filter = new IntentFilter("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new local broadcast receiver.
            loaderReceiver = new AudioCacheLoaderReceiver();

            // Register the receiver and its filter.
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFileName = "";
            }
        }

        // Register updater receiver if it hasn't been registered yet. Broadcast received will
        // trigger actions in the service itself.
        if (updaterReceiver == null) {

            // Create a filter to receive broadcasts indicating the update status.
            IntentFilter filter = new IntentFilter("com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            // Instantiate a new local broadcast receiver.
            updaterReceiver = new AudioCacheUpdaterReceiver();

            // Register the receiver and its filter.
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }

    }

    @Override
    public void onDestroy() {

        // Unregister all local broadcast receivers.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        saveIfChanged();

        // Detach the listeners from the current map.
        if (cacheMap != null) {
            // Listeners are detached because the map can outlive the service in the static
            // registry, and keeping them would keep the destroyed service reachable and let it
            // send broadcasts.
            cacheMap.statusListener = null;
            cacheMap.listener = null;
        }
        cacheMap = null;
        super.onDestroy();
    }

    /** The name of the file that is currently being saved. */
    private String savingFileName;
    private AudioCacheSaverReceiver saverReceiver;

    /** The name of the file that is currently loading. */
    private String loadingFileName;

    /** The name of the file that will be loaded next. Non empty values indicate that
     *  a new load is requested once the saving process gets completed.
     */
    private String pendingLoadFileName = "";

    private AudioCacheLoaderReceiver loaderReceiver;

    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");
                // Only the reply for the file that is being saved now is acted on. Replies for an
                // earlier save, or for another file, are ignored and leave savingFileName
                // unchanged.
                if (fileName != null && fileName.equals(savingFileName)) {

                    // The save covers the changes made before it started.
                    lastSaveTime = savingStartTime;

                    // Broadcast the saved action to indicate the file has been saved.
                    sendSavedBroadcast(fileName);

                    // Clear saver information. Check if there is a pending load.
                    savingFileName = "";
                    // A load requested while this file was being saved is held back until the save
                    // ends, whether it succeeded, was cancelled or failed, so the saved and loaded
                    // data of one file never overlap.
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Start the load that was waiting for the save.
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendCancelledBroadcast(fileName);
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Start the load that was waiting for the save.
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
            else if ("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");
                if (fileName != null && fileName.equals(savingFileName)) {
                    sendErrorBroadcast();
                    savingFileName = "";
                    if (pendingLoadFileName != null && pendingLoadFileName.length() > 0) {
                        // Start the load that was waiting for the save.
                        startLoader(pendingLoadFileName);
                        pendingLoadFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");

                String filePath;

                if (fileName != null && fileName.length() > 0) {
                    if (intent.getBooleanExtra(
                            "com.dalnenia.duaribuelas.extra.MERGE_AND_DELETE", false)) {
                        // Merge the map of the loaded file into the current one, then delete
                        // the loaded file.
                        boolean proceedToMergeAndDelete = false;
                        // The merge path is skipped for the current file. The loaded file's map
                        // must already be registered in cacheMaps; if it is not, nothing is
                        // merged, no LOADED broadcast is sent and the file is not deleted.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {
                            AudioCacheMap otherCacheMap = getCacheMap(fileName);
                            if (otherCacheMap != null) {
                                if (otherCacheMap != null) {
                                    otherCacheMap.listener = mapListener;
                                    otherCacheMap.statusListener = itemStatusListener;
                                    if (otherCacheMap != cacheMap && cacheMap != null) {
                                        // The current map's entries are merged into the loaded
                                        // map. The loaded map then becomes the current map and is
                                        // registered under the current file name, which replaces
                                        // the previous registration for that name.
                                        otherCacheMap.merge(cacheMap);
                                    }
                                    cacheMap = otherCacheMap;
                                    putCacheMap(currentFileName, cacheMap);
                                }
                                proceedToMergeAndDelete = true;

                                // The file lives in the private directory of the application.
                                File file = getFileStreamPath(fileName);
                                filePath = file.getAbsolutePath();
                                if (file.exists()) {
                                    // Delete local file. Start the deleting operation
                                    // on a separate thread.
                                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean done) {
                                        }
                                    });
                                    task.execute(new String[]{filePath});
                                }

                                // Remember this file is not found so we don't ask again.
                                markNotFound(AudioCacheService.this, fileName);

                                if (fileName != null && fileName.length() > 0) {
                                    if (cacheMaps != null) {
                                        cacheMaps.remove(fileName);
                                    }
                                }
                            }
                        }
                        if (proceedToMergeAndDelete) {
                            lastUpdateTime = System.currentTimeMillis();
                            sendLoadedBroadcast(fileName);
                        }
                    }
                    else {
                        // Only handle the load of the current file.
                        if (fileName != null && fileName.equals(currentFileName)) {
                            // With merge set to true, the entries of the map that was current
                            // before are merged into the map registered for this file.
                            setCurrentFile(fileName, true);
                            if (fileName.equals(pendingLoadFileName)) {
                                pendingLoadFileName = "";
                            }

                            // Update timestamp of last load operation.
                            lastUpdateTime = System.currentTimeMillis();

                            // Broadcast the loaded action to indicate the file has been loaded.
                            sendLoadedBroadcast(fileName);

                        }
                        // The load of this file has ended, whether or not it is the current file.
                        // A merge-and-delete load leaves loadingFileName as it was.
                        if (fileName.equals(loadingFileName)) {
                            loadingFileName = "";
                        }
                    }
                }
            }
            else if ("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");

                // Only handle the file that is currently loading.
                if (fileName != null && fileName.equals(loadingFileName)) {
                    sendCancelledBroadcast(fileName);
                    loadingFileName = "";
                }
            }
            else if ("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");
                // For a merge-and-delete load, a missing file is only remembered. No error is
                // broadcast and loadingFileName is not cleared, because that load was never the
                // one being tracked.
                if (intent.getBooleanExtra(
                        "com.dalnenia.duaribuelas.extra.MERGE_AND_DELETE", false)) {

                    // Remember this file is not found so we don't ask again.
                    markNotFound(AudioCacheService.this, fileName);
                }
                else {
                    // Only handle the file that is currently loading.
                    if (fileName != null && fileName.equals(loadingFileName)) {
                        // Send the unique error broadcast.
                        sendErrorBroadcast();
                        loadingFileName = "";
                    }
                }
            }
            else if ("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra(
                        "com.dalnenia.duaribuelas.extra.FILENAME");

                if (intent.getBooleanExtra(
                        "com.dalnenia.duaribuelas.extra.MERGE_AND_DELETE", false)) {
                    // Nothing to do.
                }
                else {
                    // Only handle the file that is currently loading.
                    if (fileName != null && fileName.equals(loadingFileName)) {

                        // Send the unique error broadcast.
                        sendErrorBroadcast();
                        loadingFileName = "";
                    }
                }
            }
        }
    }

    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            if ("com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0) {
                    String toPath = intent.getStringExtra("com.dalnenia.duaribuelas.extra.PATH");
                    if (intent.getBooleanExtra("com.dalnenia.duaribuelas.extra.AUTOPLAY", false)) {
                        PendingIntent pendingIntent = intent.getParcelableExtra(
                                "com.dalnenia.duaribuelas.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            }
                            catch (PendingIntent.CanceledException e) {
                                // There's nothing we can do about it.
                            }
                        }
                    }

                    // The counter is lowered here only if the key is still pending. If the
                    // DOWNLOADED broadcast has already removed the key, the later updater reply
                    // just re-broadcasts DOWNLOADED without lowering the count a second time.
                    if (isPendingDownload(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // No more pending downloads.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        sendDownloadedBroadcast(fromUri, toPath);
                        activeDownloads--;
                        // Counting down to zero means the last tracked download has ended. The
                        // cache is saved once, not after every item, and the foreground
                        // notification is removed together with it.
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                    else {
                        sendDownloadedBroadcast(fromUri, toPath);
                    }
                }
            }
            else if (   "com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast.CANCELLED".equals(action)
                    ||  "com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPendingDownload(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        // No more pending downloads.
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    private FileDownloaderReceiver downloaderReceiver;

    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();
            boolean isCurrent;

            // We take the file name from the broadcast extra.
            String fileName = intent.getStringExtra("com.dalnenia.duaribuelas.extra.AUDIO_CACHE_FILENAME");

            // isCurrent is true only when the broadcast names the cache file that is current now.
            // Results for other files are still applied to the current map when it holds the same
            // key, and are also forwarded to AudioCacheUpdater further down.
            if (fileName != null && fileName.equals(currentFileName)) {
                // This message relates to the current file.
                isCurrent = true;
            }
            else {
                // This message relates to another cache file.
                isCurrent = false;
            }

            if ("com.dalnenia.duaribuelas.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
                // Current-file events are handled even if the key is not in the current map.
                // Events for other files are handled only when the current map already knows the
                // key. cacheMap is dereferenced without a null check, so this receiver depends on
                // cacheMap being set whenever it is registered.
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    String toPath = intent.getStringExtra("com.dalnenia.duaribuelas.extra.TO_PATH");

                    // Update the item's status.
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

                    addPendingDownload(fromUri);
                    sendDownloadingBroadcast(fromUri, toPath);
                }
            }

            else if ("com.dalnenia.duaribuelas.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (   isCurrent // Always respond to the current file action
                        || cacheMap.hasItem(fromUri) // Ensure is on the list before handling it.
                    ) {
                        String toPath = intent.getStringExtra("com.dalnenia.duaribuelas.extra.TO_PATH");

                        // Update the item's status.
                        cacheMap.setDownloaded(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);

                        // If there's an intent to auto-play the file, let's carry it out.
                        if (intent.getBooleanExtra("com.dalnenia.duaribuelas.extra.AUTOPLAY", false)) {
                            PendingIntent pendingIntent = intent.getParcelableExtra(
                                    "com.dalnenia.duaribuelas.extra.AUTOPLAY_INTENT");
                            if (pendingIntent != null) {
                                try {
                                    pendingIntent.send();
                                }
                                catch (PendingIntent.CanceledException e) {
                                    // There's nothing we can do about it.
                                }
                            }
                        }

                        // This is evaluated before the key is removed from the pending set,
                        // because after the removal isPendingDownload would always be false.
                        boolean active = isCurrent || isPendingDownload(fromUri);
                        // Download operation finished. Prevent further operations
                        // for this download key.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // No more pending downloads.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        // Broadcast actions to indicate the file has been downloaded.
                        sendDownloadedBroadcast(fromUri, toPath);
                        // Only downloads that this service counted are subtracted, so a late or
                        // duplicate DOWNLOADED broadcast for an unknown key does not lower the
                        // count.
                        if (active) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // This runs even when the block above did not, so a finished download for
                    // another cache file is always forwarded to AudioCacheUpdater. Its SAVED reply
                    // is then handled by AudioCacheUpdaterReceiver.
                    if (!isCurrent) {
                        // This message relates to another cache file. Launch a service to update
                        // the cache map of that file with the results of this finished download.
                        String toPath = intent.getStringExtra("com.dalnenia.duaribuelas.extra.TO_PATH");
                        if (    fileName != null && !fileName.isEmpty()
                                && fromUri != null && !fromUri.isEmpty()
                                && toPath != null && !toPath.isEmpty()) {
                            Intent updateIntent = new Intent(
                                    "com.dalnenia.duaribuelas.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            // All extras of the downloader broadcast are copied first so that, for
                            // example, the autoplay flag and pending intent reach the updater. The
                            // three explicit extras that follow are written after the copy, so
                            // they replace any copied values with the same names.
                            if (intent != null)
                                updateIntent.putExtras(intent.getExtras());
                            // Indicate the cache map file names associated with the update.
                            updateIntent.putExtra("com.dalnenia.duaribuelas.extra.AUDIO_CACHE_FILENAME", fileName);
                            updateIntent.putExtra("com.dalnenia.duaribuelas.extra.KEY", fromUri);
                            updateIntent.putExtra("com.dalnenia.duaribuelas.extra.PATH", toPath);
                            ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
                        }
                    }
                }
            }
            else if ("com.dalnenia.duaribuelas.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {
                    long progress = intent.getLongExtra("com.dalnenia.duaribuelas.extra.PROGRESS_BYTES", 0);
                    long total = intent.getLongExtra("com.dalnenia.duaribuelas.extra.TOTAL_BYTES", 0);
                    String relativePath = "";
                    String toPath = intent.getStringExtra("com.dalnenia.duaribuelas.extra.TO_PATH");
                    if (toPath != null) {
                        // Show only the file name part of the path.
                        int pos = toPath.lastIndexOf('/');
                        // Backslash is tried only when the path contains no forward slash. For
                        // example, "/data/x/song.mp3" shows as "song.mp3", and a path with no
                        // separator at all is shown whole.
                        if (pos < 0) pos = toPath.lastIndexOf('\\');
                        if (pos >= 0) {
                            relativePath = toPath.substring(pos + 1);
                        }
                        else {
                            relativePath = toPath;
                        }
                    }

                    Notification notification = getNotificationBuilder()
                            .setContentText(relativePath)
                            .setProgress((int) total, (int) progress, false)
                            .build();
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }
            else if ("com.dalnenia.duaribuelas.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {

                    // Update the item's status.
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);

                    // Do not process the response if this operation is not on the
                    // list of pending operations anymore.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        // Download operation finished. Prevent further operations
                        // for this download key.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // No more pending downloads.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
            else if ("com.dalnenia.duaribuelas.FileDownloader.broadcast.ERROR".equals(action)) {

                String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && (isCurrent || cacheMap.hasItem(fromUri))) {

                    // Update the item's status.
                    cacheMap.setStatus(fromUri, CacheItem.ItemStatus.ERROR);

                    String message = intent.getStringExtra("com.dalnenia.duaribuelas.extra.ERROR_MESSAGE");
                    if (message != null && message.length() > 0) {
                        // Broadcast the error action carrying the message.
                        Intent errorIntent = new Intent();
                        errorIntent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.ERROR");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.dalnenia.duaribuelas.extra.ERROR_MESSAGE", message);
                        broadcastManager.sendBroadcast(errorIntent);
                    }
                    else {
                        // Broadcast the error action to indicate a generic error has occurred.
                        sendErrorBroadcast();
                    }

                    // Do not process the response if this operation is not on the
                    // list of pending operations anymore.
                    if (isCurrent || isPendingDownload(fromUri)) {
                        // Error operation finished. Prevent further operations
                        // for this error key.
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            // No more pending downloads.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }

                }
            }
        }
    }

    private AudioCacheUpdaterReceiver updaterReceiver;

    String currentFileName = "";

    /**
     * Delete results reported by the map are passed on as a DELETED broadcast or as an error
     * message carrying the path.
     */
    private AudioCacheMap.MapListener mapListener = new AudioCacheMap.MapListener() {
        @Override
        public final void onFileDeleted(String key, String path, boolean done) {
            if (done) {
                sendDeletedBroadcast(key, path);
            }
            else {
                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

    final void saveCacheFile(String fileName) {

        startSaver(fileName, cacheMap);
    }
    /**
     * Switches the service to the map of fileName. If no map is registered, a new empty map is
     * registered and a load is started; currentFileName changes at once, so the LOADED reply for
     * this name passes the current-file check in AudioCacheLoaderReceiver.
     */
    final void setCurrentFile(String fileName, boolean merge) {

        // Load the cache map associated with the indicated file.
        AudioCacheMap map = getCacheMap(fileName);
        if (map == null) {
            // There is no map for this file. Create one.
            cacheMap = new AudioCacheMap(mapListener);
            cacheMap.statusListener = itemStatusListener;
            // This map will keep track of operations in this file until it is discarded.
            putCacheMap(fileName, cacheMap);
            // Once created and registered, start loading now.
            startLoader(fileName);
        }
        else {
            // There is a map for this file. Update the listener.
            map.listener = mapListener;
            map.statusListener = itemStatusListener;
            // Merging is optional. Without it, the old current map is dropped from the service but
            // stays registered under its own name, if it was registered.
            if (merge && cacheMap != null && map != cacheMap) {

                // If the maps are not the same, combine the old one into this one.
                map.merge(cacheMap);
            }
            cacheMap = map;
        }

        currentFileName = fileName;
    }

    /**
     * At most one save runs per file name. A second request for the same name while that save is
     * still in progress is dropped, not queued. savingFileName holds a single name, so a save of
     * another file replaces it, and replies from the earlier save are then ignored.
     */
    private void startSaver(String fileName, AudioCacheMap map) {
        if (fileName != null && fileName.length() > 0) {
            if (map != null) {
                if (!fileName.equals(savingFileName)) {
                    // Launch a service to save the cache in the background.
                    Intent intent = new Intent(this, AudioCacheSaver.class);
                    // The map is handed over through the static registry instead of the intent, so
                    // AudioCacheSaver is expected to read it back with getCacheMap(fileName).
                    putCacheMap(fileName, map);
                    intent.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);
                    savingFileName = fileName;
                    savingStartTime = System.currentTimeMillis();
                    // Save the cache in the background.
                    ContextCompat.startForegroundService(AudioCacheService.this, intent);
                }
            }
        }
    }

    /**
     * A repeated request for the file that is already loading is dropped. Starting a load also
     * clears a matching pending load so it is not started a second time after the next save.
     */
    final void startLoader(String fileName) {
        if (fileName != null && fileName.length() > 0) {
            // A load of a file that is being saved waits until that save ends.
            if (fileName.equals(savingFileName)) {
                pendingLoadFileName = fileName;
            }
            else if (!fileName.equals(loadingFileName)) {
                Intent intent = new Intent(this, AudioCacheLoader.class);
                intent.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);
                loadingFileName = fileName;
                startService(intent);
                if (fileName.equals(pendingLoadFileName)) {
                    pendingLoadFileName = "";
                }
            }
        }
    }

    private AudioCacheController.ItemListener itemListener;

    /**
     * Every status change counts as a cache change for saving purposes, since it moves
     * lastUpdateTime forward. It is also broadcast locally before the optional external listener
     * is told.
     */
    private AudioCacheController.ItemListener itemStatusListener = new AudioCacheController.ItemListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.ItemStatus status) {

            // Update timestamp of last change operation.
            lastUpdateTime = System.currentTimeMillis();

            // Broadcast the status change action to indicate the key status has changed.
            Intent intent = new Intent();
            intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Put the key to the extra values so other interested components can
            // find out for which key the event occurred.
            intent.putExtra("com.dalnenia.duaribuelas.extra.STATUS", status.name());
            intent.putExtra("com.dalnenia.duaribuelas.extra.FILE", key);
            broadcastManager.sendBroadcast(intent);

            if (itemListener != null) {
                itemListener.onStatusChanged(key, status);
            }
        }
    };

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A null intent or a missing action throws a NullPointerException here. With
        // START_NOT_STICKY the system does not redeliver a null intent after the process is
        // killed.
        String action = intent.getAction();
        if (action.equals("com.dalnenia.duaribuelas.AudioCache.action.START")) {

        }
        else if (action.equals("com.dalnenia.duaribuelas.AudioCache.action.SAVE_CACHE")) {
            // obtain the file name for the cache file associated with the song being played.
            String fileName = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FILENAME");
            // A missing name falls back to the current file. If both are empty, saveCacheFile and
            // startLoader do nothing.
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            // With ONLY_IF_CHANGED set, nothing is saved unless the cache has changed since the
            // last completed save. Without the flag, the save runs whenever startSaver accepts it.
            if (!intent.getBooleanExtra("com.dalnenia.duaribuelas.extra.ONLY_IF_CHANGED", false)
                    || hasChanged()) {
                saveCacheFile(fileName);
            }
        }
        else if (action.equals("com.dalnenia.duaribuelas.AudioCache.action.LOAD_CACHE")) {
            // obtain the file name for the cache file associated with the song being played.
            String fileName = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FILENAME");
            if ((fileName == null || fileName.length() == 0)
                    && currentFileName != null && currentFileName.length() > 0) {
                fileName = currentFileName;
            }
            startLoader(fileName);
        }
        else if (action.equals("com.dalnenia.duaribuelas.AudioCache.action.SET_ITEM")) {
            setItemStatus(intent.getStringExtra("com.dalnenia.duaribuelas.extra.KEY"), CacheItem.ItemStatus.valueOf(
                    intent.getStringExtra("com.dalnenia.duaribuelas.extra.STATUS")));
        }
        else if (action.equals("com.dalnenia.duaribuelas.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.dalnenia.duaribuelas.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.dalnenia.duaribuelas.extra.AUTOPLAY", false);
            PendingIntent pendingAutoPlayIntent = intent.getParcelableExtra(
                    "com.dalnenia.duaribuelas.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoPlay, pendingAutoPlayIntent);
        }
        else if (action.equals("com.dalnenia.duaribuelas.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
            deleteCachedFile(url);
        }

        // Do not restart the service if it gets killed.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public final void setItemStatus(String key, CacheItem.ItemStatus itemStatus) {
        if (cacheMap != null) {
            cacheMap.setStatus(key, itemStatus);
        }
    }
    @Override
    public final void setItemListener(AudioCacheController.ItemListener listener) {
        itemListener = listener;
    }
    @Override
    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setDownloaded(key, flag);
        }
    }
    @Override
    public final void setItemProgress(String key, int progress) {

        if (cacheMap != null) {
            cacheMap.setProgress(key, progress);
        }
    }

    @Override
    public final String getCachePath(String key) {
        if (cacheMap != null) {
            return cacheMap.getPath(key);
        }
        return "";
    }

    @Override
    public final boolean isCached(String key) {
        if (cacheMap != null) {
            return cacheMap.isCached(key);
        }
        return false;
    }

    @Override
    public final boolean isDownloaded(String key) {
        return isCached(key);
    }

    @Override
    public final CacheItem getItem(String key) {
        if (cacheMap != null) {
            return cacheMap.getItem(key);
        }
        return CacheItem.empty();
    }

    /** Deletes the cached file of the indicated key. Returns false if the key has no cached file. */
    public final boolean deleteCachedFile(final String key) {

        if (cacheMap == null) return false;

        // Don't advance operation if there is no key.
        if (key == null || key.length() == 0) return false;

        // Don't delete the file if there is no connectivity.
        if (!ConnectivityChecker.isConnected()) return false;

        boolean deleted = false;

        // Delete only if the file was associated with the key.
        if (cacheMap.isCached(key)) {
            final String path = cacheMap.getPath(key);
            if (path != null && path.length() > 0) {
                // Check if local file exists.
                File file = new File(path);
                if (file.exists()) {

                    // Create a new file delete task for every file to be deleted.
                    final AudioCacheMap map = cacheMap;
                    FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean done) {
                            if (done) {
                                // The delete runs as a task, so the item is reset in the map the
                                // key came from, even if the current file has been switched since.
                                map.setDownloaded(key, false);
                                map.setStatus(key, CacheItem.ItemStatus.READY);
                                sendDeletedBroadcast(key, path);
                            }
                            else {
                                sendErrorMessage(key, getString(R.string.unable_to_delete_file, path));
                            }
                        }
                    });
                    task.execute(path);
                }
                else {
                    // The cached file could not be found. Reset the cache item anyway.
                    cacheMap.setDownloaded(key, false);
                    cacheMap.setStatus(key, CacheItem.ItemStatus.READY);
                }
            }
            // The result is true once the key is cached, even if the path is empty or the file is
            // already gone. The item reset happens later, in the callback, when the file still
            // exists.
            deleted = true;
        }
        return deleted;
    }

    public final boolean downloadFile(final String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns true both when a download is started and when none is needed (already pending or
     * already cached), and false only when there is no map, no key or no connectivity; callers
     * cannot tell a skipped download from a started one by the result alone.
     */
    public final boolean download(final String url, boolean overwrite, boolean autoPlay, PendingIntent pendingAutoPlayIntent) {

        // Don't advance operation if there is an operation already in progress for the indicated key.
        if (isPendingDownload(url)) return true;

        // No download is necessary if the url already has an existing cache file.
        if (cacheMap != null && url != null && url.length() > 0) {
            // With overwrite off, a key that is cached and whose file still exists is only set to
            // READY and announced as ALREADY_IN_CACHE, and no download is started.
            if (!overwrite && cacheMap.isCached(url)) {
                String path = cacheMap.getPath(url);
                File file = new File(path);
                if (file.exists()) {
                    // Do not proceed. Simply adjust status.
                    cacheMap.setStatus(url, CacheItem.ItemStatus.READY);

                    // Notify
                    Intent intent = new Intent();
                    intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.ALREADY_IN_CACHE");
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra("com.dalnenia.duaribuelas.extra.FROM_URI", url);
                    intent.putExtra("com.dalnenia.duaribuelas.extra.TO_PATH", path);
                    broadcastManager.sendBroadcast(intent);
                    return true;
                }
            }
            if (ConnectivityChecker.isConnected()) {
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();

                // Only a started download is counted. The receivers decrement the count and clamp
                // at zero.
                activeDownloads++;

                // The service enters the foreground with the shared download notification. It
                // leaves the foreground only when a receiver brings the active count to zero,
                // which is why the decrement and the stopForeground call always appear together.
                startForeground(R.id.audio_download_notification, notification);

                // Update status to QUEUED.
                cacheMap.setStatus(url, CacheItem.ItemStatus.QUEUED);

                // Create directory if it does not exist
                (new File(cacheMap.getDirectory())).mkdirs();

                // Assign the target path of the key.
                String toPath = cacheMap.createPath(url);
                cacheMap.setPath(url, toPath);

                // Create intent to launch service to download the desired file
                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("com.dalnenia.duaribuelas.extra.FROM_URI", url);
                intent.putExtra("com.dalnenia.duaribuelas.extra.TO_PATH", cacheMap.getPath(url));
                intent.putExtra("com.dalnenia.duaribuelas.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.dalnenia.duaribuelas.extra.AUTOPLAY", autoPlay);
                if (pendingAutoPlayIntent != null)
                    intent.putExtra("com.dalnenia.duaribuelas.extra.AUTOPLAY_INTENT", pendingAutoPlayIntent);
                // The cache map has already picked the target path and honoured the caller's
                // overwrite choice above, so the downloader is always told not to overwrite.
                intent.putExtra("com.dalnenia.duaribuelas.extra.OVERWRITE", false);
                // The name of the cache file that was current when the download started travels
                // with the request. When the result comes back, FileDownloaderReceiver compares it
                // with currentFileName to tell results for the current map from results for a map
                // that was switched away from in the meantime.
                intent.putExtra("com.dalnenia.duaribuelas.extra.AUDIO_CACHE_FILENAME", currentFileName);
                intent.putExtra("com.dalnenia.duaribuelas.extra.TIMESTAMP", System.currentTimeMillis());

                ArrayList<String> list = new ArrayList<>();
                list.add("text/html");
                intent.putStringArrayListExtra("com.dalnenia.duaribuelas.extra.UNACCEPTABLE_MIME_TYPES", list);

                // Launch the download service.
                startService(intent);

                // The key is marked pending only after startService returns. A DOWNLOADING
                // broadcast adds it again, which has no effect because pendingDownloads is a set.
                addPendingDownload(url);
                return true;
            }
        }
        return false;
    }

    /** Returns true if a download is already in progress for the indicated key. */
    final boolean isPendingDownload(String fromUri) {
        // A null key is never pending, and pendingDownloads is null whenever nothing is pending,
        // because every removal that empties the set also drops it.
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    /** Adds a pending download entry. */
    private void addPendingDownload(String url) {

        if (pendingDownloads == null) pendingDownloads = new ArraySet<>();
        pendingDownloads.add(url);
    }

    /**
     * Broadcasts a generic error to the external entity.
     * Client activities receiving this broadcast get a chance of informing the user about
     * a file cache error.
     */
    final void sendErrorBroadcast() {

        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The FILE extra is an empty string, which marks the error as generic, not tied to any
        // file or key.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts an error message about the indicated file to the external entity.
     * Client activities receiving this broadcast can use the error message to inform the user
     * about a failure in the operation of the service.
     */
    final void sendErrorMessage(String file, String message) {

        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.dalnenia.duaribuelas.extra.ERROR_MESSAGE", message);
        intent.putExtra("com.dalnenia.duaribuelas.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    final void sendDownloadingBroadcast(String fromUri, String path) {

        // Broadcast that the download has started.
        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the url to the extra values so other interested components can
        // find out for which url the event occurred.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnenia.duaribuelas.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the indicated cache file has been loaded.
     */
    final void sendLoadedBroadcast(String fileName) {

        // Broadcast the loaded action to indicate the file has been loaded.
        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the file name to the extra values so other interested components can
        // find out for which file the event occurred.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the loading or saving of the indicated cache file has been cancelled.
     */
    final void sendCancelledBroadcast(String fileName) {

        // Broadcast the cancelled action.
        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the file name to the extra values so other interested components can
        // find out for which file the event occurred.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts information about the completion of the file's deletion to the external entity.
     */
    final void sendDeletedBroadcast(String fromUri, String path) {

        // Broadcast the deleted action to indicate the file has been deleted.
        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the url and path to the extra values so other interested components can
        // find out for which url the event occurred.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnenia.duaribuelas.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts information about the completion of the file's download to the external entity.
     */
    final void sendDownloadedBroadcast(String fromUri, String path) {

        // Broadcast the downloaded action to indicate the file has been downloaded.
        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the url and path to the extra values so other interested components can
        // find out for which url the event occurred.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FROM_URI", fromUri);
        intent.putExtra("com.dalnenia.duaribuelas.extra.TO_PATH", path);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Broadcasts that the indicated cache file has been saved.
     */
    final void sendSavedBroadcast(String fileName) {

        // Broadcast the saved action to indicate the operation has been completed.
        Intent intent = new Intent();
        intent.setAction("com.dalnenia.duaribuelas.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // Put the file name to the extra values so other interested components can
        // find out for which file the event occurred.
        intent.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);

        broadcastManager.sendBroadcast(intent);
    }

    /**
     * A single builder is created lazily and reused, so every progress update and the foreground
     * notification share one channel and one notification id. Each caller overwrites the content
     * text before building.
     */
    private NotificationCompat.Builder getNotificationBuilder() {

        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(
                    getApplicationContext(), "audio_cache")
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
}
