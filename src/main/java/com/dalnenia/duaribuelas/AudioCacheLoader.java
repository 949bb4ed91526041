package com.dalnenia.duaribuelas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the private file extra.FILENAME into a cache map and registers it under that name, then
 * broadcasts locally LOADED, FILE_NOT_FOUND or ERROR with the file name, and with
 * extra.MERGE_AND_DELETE when the request carries it.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // An IntentService can be handed a null intent, and then there is no file name to load.
        if (intent == null) return;
        String fileName = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FILENAME");
        String result;
        try {
            // The map is registered before the broadcast is sent, so a receiver of LOADED already
            // finds it.
            AudioCacheService.putCacheMap(fileName, AudioCacheMap.load(this, fileName));
            result = "LOADED";
        }
        catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        }
        catch (IOException e) {
            e.printStackTrace();
            result = "ERROR";
        }
        Intent reply = new Intent("com.dalnenia.duaribuelas.AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra("com.dalnenia.duaribuelas.extra.FILENAME", fileName);
        // The extra is copied only when the request has it, so a receiver can tell "not asked"
        // from false.
        if (intent.hasExtra("com.dalnenia.duaribuelas.extra.MERGE_AND_DELETE")) {
            reply.putExtra("com.dalnenia.duaribuelas.extra.MERGE_AND_DELETE", intent.getBooleanExtra(
                    "com.dalnenia.duaribuelas.extra.MERGE_AND_DELETE", false));
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
