package com.dalnenia.duaribuelas;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads extra.FROM_URI over HTTP to the file extra.TO_PATH on its worker thread, and tells
 * its progress through local broadcasts that carry the extras of the request.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        String fromUri = intent.getStringExtra("com.dalnenia.duaribuelas.extra.FROM_URI");
        // TO_PATH must be set: new File(null) throws before any broadcast is sent.
        File file = new File(intent.getStringExtra("com.dalnenia.duaribuelas.extra.TO_PATH"));
        boolean created = false;
        // DOWNLOADING is sent before any check, so every later request ends in DOWNLOADED or
        // ERROR.
        sendReply(intent, "DOWNLOADING");
        try {
            // An existing file is kept unless the request allows overwriting it.
            if (!intent.getBooleanExtra("com.dalnenia.duaribuelas.extra.OVERWRITE", false)
                    && file.exists()) {
                // created is still false here, so the existing file is not deleted.
                throw new IOException("File already exists: " + file);
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = intent.getStringExtra("com.dalnenia.duaribuelas.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                int code = connection.getResponseCode();
                if (code != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
                }
                // The content type is compared without its parameters, such as the charset.
                String contentType = connection.getContentType();
                ArrayList<String> unacceptable = intent.getStringArrayListExtra(
                        "com.dalnenia.duaribuelas.extra.UNACCEPTABLE_MIME_TYPES");
                // Entries of the list must be lowercase and have no parameters. For example
                // "Text/HTML; charset=UTF-8" is matched as "text/html".
                if (contentType != null && unacceptable != null
                        && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase())) {
                    throw new IOException("Unacceptable content type: " + contentType);
                }
                // -1 when the server sends no length, and receivers get that -1 as TOTAL_BYTES.
                long total = connection.getContentLengthLong();
                long received = 0;
                byte[] buffer = new byte[65536];
                // Set just before the file is opened, so any failure from here on deletes what was
                // written.
                created = true;
                try (InputStream in = connection.getInputStream();
                     OutputStream out = new FileOutputStream(file)) {
                    // read returns -1 at the end of the stream; a read of 0 bytes only goes round
                    // again.
                    for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
                        out.write(buffer, 0, n);
                        received += n;
                        // One PROGRESS broadcast per buffer read, each with a copy of the request
                        // and the running total. For example, 150000 bytes give 65536, 131072,
                        // then 150000.
                        Intent progress = new Intent(intent);
                        progress.putExtra("com.dalnenia.duaribuelas.extra.PROGRESS_BYTES", received);
                        progress.putExtra("com.dalnenia.duaribuelas.extra.TOTAL_BYTES", total);
                        sendReply(progress, "PROGRESS");
                    }
                }
            }
            finally {
                connection.disconnect();
            }
            // Sent only after the streams are closed, so the file is complete when receivers hear
            // of it.
            sendReply(intent, "DOWNLOADED");
        }
        catch (IOException e) {
            // A partial file is removed; a file that was there before is not.
            if (created) file.delete();
            Intent error = new Intent(intent);
            // e.toString() holds the exception's class name as well as its message.
            error.putExtra("com.dalnenia.duaribuelas.extra.ERROR_MESSAGE", e.toString());
            sendReply(error, "ERROR");
        }
    }

    /** Broadcasts locally the named event with the extras of the given intent. */
    private void sendReply(Intent extras, String event) {
        Intent reply = new Intent("com.dalnenia.duaribuelas.FileDownloader.broadcast." + event);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
