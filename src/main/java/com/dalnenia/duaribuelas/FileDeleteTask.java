package com.dalnenia.duaribuelas;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes files in the background and tells its callback, on the main thread, whether all of them
 * were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleteFinished(boolean done);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        boolean done = true;
        for (String path : paths) {
            // &= rather than &&, so every path is tried even after one fails.
            done &= new File(path).delete();
        }
        // With no paths, the result is true.
        return done;
    }

    @Override
    protected void onPostExecute(Boolean done) {
        if (callback != null) {
            // onPostExecute runs on the main thread, so the callback does too.
            callback.onDeleteFinished(done);
        }
    }
}
