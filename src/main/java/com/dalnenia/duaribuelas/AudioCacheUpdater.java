package com.dalnenia.duaribuelas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Marks extra.KEY downloaded at extra.PATH in the cache file extra.AUDIO_CACHE_FILENAME (its
 * registered map, else the map read from the file) and saves that file, in the foreground. It
 * broadcasts locally SAVED or ERROR with the extras of the request.
 */
public class AudioCacheUpdater extends IntentService {

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_update_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        String result = "ERROR";
        // Any other action does nothing but broadcast ERROR.
        if ("com.dalnenia.duaribuelas.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            String fileName = intent.getStringExtra("com.dalnenia.duaribuelas.extra.AUDIO_CACHE_FILENAME");
            String key = intent.getStringExtra("com.dalnenia.duaribuelas.extra.KEY");
            try {
                AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
                // A map that is no longer registered is read from its file, changed and written
                // back. A missing file throws FileNotFoundException and gives ERROR.
                if (map == null) map = AudioCacheMap.load(this, fileName);
                // Replacing the path deletes a file at the old path, if there is one.
                map.setPath(key, intent.getStringExtra("com.dalnenia.duaribuelas.extra.PATH"));
                map.setDownloaded(key, true);
                // A map read from its file has no status listener, so only a registered map passes
                // this change on.
                map.setStatus(key, CacheItem.ItemStatus.DOWNLOADED);
                map.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent reply = new Intent("com.dalnenia.duaribuelas.AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // All extras of the request are copied, so a receiver finds KEY, PATH and the file name in
        // the reply.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
