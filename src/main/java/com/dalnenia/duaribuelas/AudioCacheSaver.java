package com.dalnenia.duaribuelas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under extra.FILENAME to that private file, in the foreground,
 * and broadcasts locally SAVED or ERROR with the file name.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        // Started with startForegroundService, so it must enter the foreground.
        startForeground(R.id.audio_save_notification,
                new NotificationCompat.Builder(this, "audio_cache")
                        .setSmallIcon(android.R.drawable.stat_sys_download)
                        .build());
        String fileName = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FILENAME");
        // Only a registered map is saved; a file name with no map gives ERROR and leaves the file
        // as it was.
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "ERROR";
        if (map != null) {
            try {
                // The map may still be changed on other threads while it is saved; save writes a
                // snapshot of its entries.
                map.save(this, fileName);
                result = "SAVED";
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        // The reply is sent on every path, so each request ends in SAVED or ERROR.
        Intent reply = new Intent("com.dalnenia.duaribuelas.AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
