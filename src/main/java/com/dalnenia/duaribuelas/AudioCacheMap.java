package com.dalnenia.duaribuelas;

import android.content.Context;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache items of one cache file, by key (the url of the audio file). The map is read and
 * written by the service on the main thread and by the saver, loader and updater on their own
 * threads, so its items are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {

    /** Told when a file that a replaced path named has been deleted, or could not be. */
    public interface MapListener {
        void onFileDeleted(String key, String path, boolean done);
    }

    /** A placeholder for a map that is not there yet. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    public MapListener listener;
    public AudioCacheController.ItemListener statusListener;

    private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

    public AudioCacheMap(MapListener listener) {
        this.listener = listener;
    }

    /** Returns the item of the key, created READY if the map doesn't have it yet. */
    private CacheItem obtainItem(String key) {
        // computeIfAbsent adds the item atomically, so two threads asking for a new key get the
        // same item and neither change is lost.
        return items.computeIfAbsent(key, k -> CacheItem.empty());
    }

    public boolean hasItem(String key) {
        return items.containsKey(key);
    }

    /** Returns true when the key's file has been downloaded. */
    public boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.downloaded;
    }

    /** Returns the key's item, or an empty item if the map doesn't have it. */
    public CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        // The empty item is new and not stored, so a change made to it never reaches the map.
        return item != null ? item : CacheItem.empty();
    }

    /** Returns the key's path, or an empty string if the map doesn't have it. */
    public String getPath(String key) {
        // A key the map doesn't have gives "", since a new item's path is an empty string.
        return getItem(key).path;
    }

    /**
     * Sets the key's path. A file at the path that this one replaces is deleted, and the listener
     * is told how that went.
     */
    public void setPath(final String key, String path) {
        CacheItem item = obtainItem(key);
        final String oldPath = item.path;
        item.path = path;
        // Nothing is deleted when the old path is empty, the same as the new one, or has no file.
        // The deletion runs in the background, and the listener hears of it later.
        if (oldPath != null && oldPath.length() > 0 && !oldPath.equals(path)
                && new File(oldPath).exists()) {
            FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteFinished(boolean done) {
                    // The listener is read when the deletion ends, so it is the one set at that
                    // time, not at this call.
                    if (listener != null) {
                        listener.onFileDeleted(key, oldPath, done);
                    }
                }
            });
            task.execute(oldPath);
        }
    }

    /** Returns a path in the map's folder that no file has yet, named after the last part of the url. */
    public String createPath(String url) {
        String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // A url ending in '/' leaves no name.
        if (name.length() == 0) name = "audio";
        // dot > 0, so a name like ".mp3" has no extension and becomes ".mp3-1" when taken.
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(getDirectory(), name);
        // Numbers are tried from 1: with "my_song.mp3" taken, the next try is "my_song-1.mp3",
        // then "my_song-2.mp3".
        for (int i = 1; file.exists(); i++) {
            file = new File(getDirectory(), base + "-" + i + extension);
        }
        return file.getAbsolutePath();
    }

    /** Returns the folder of the cached audio files, in external storage. */
    public String getDirectory() {
        return new File(Environment.getExternalStorageDirectory(), "AudioCache").getAbsolutePath();
    }

    /** Sets the key's status, creating its item if needed, and tells the status listener. */
    public void setStatus(String key, CacheItem.ItemStatus status) {
        // The status listener is called on the calling thread, which may be a worker thread.
        obtainItem(key).status = status;
        if (statusListener != null) {
            statusListener.onStatusChanged(key, status);
        }
    }

    public void setDownloaded(String key, boolean downloaded) {
        obtainItem(key).downloaded = downloaded;
    }

    public void setProgress(String key, int progress) {
        obtainItem(key).progress = progress;
    }

    /** Copies the other map's items into this one, replacing those with the same key. */
    public void merge(AudioCacheMap other) {
        // The items are shared, not copied, so a later change to one through either map shows in
        // both.
        items.putAll(other.items);
    }

    /** Writes the map to a private file of the context. */
    void save(Context context, String fileName) throws IOException {
        // MODE_PRIVATE replaces the whole file, so it holds only what this call writes.
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                context.openFileOutput(fileName, Context.MODE_PRIVATE)))) {
            // A snapshot keeps the written count equal to the entries that follow, though other
            // threads may change the map meanwhile.
            ArrayList<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
            out.writeInt(entries.size());
            for (Map.Entry<String, CacheItem> entry : entries) {
                CacheItem item = entry.getValue();
                out.writeUTF(entry.getKey());
                // writeUTF throws on null, so an item's path must never be null.
                out.writeUTF(item.path);
                out.writeBoolean(item.downloaded);
                out.writeInt(item.progress);
                // The status is stored by name: reordering the enum keeps old files readable, but
                // renaming a value does not.
                out.writeUTF(item.status.name());
            }
        }
    }

    /**
     * Reads a map that save() wrote, with no listeners.
     * @throws java.io.FileNotFoundException If the file does not exist.
     */
    static AudioCacheMap load(Context context, String fileName) throws IOException {
        AudioCacheMap map = new AudioCacheMap(null);
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                context.openFileInput(fileName)))) {
            // A count of zero or less reads no items.
            for (int count = in.readInt(); count > 0; count--) {
                CacheItem item = CacheItem.empty();
                String key = in.readUTF();
                item.path = in.readUTF();
                item.downloaded = in.readBoolean();
                item.progress = in.readInt();
                // An unknown name makes valueOf throw IllegalArgumentException, which is not an
                // IOException.
                item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
                // A key written twice keeps its last item.
                map.items.put(key, item);
            }
        }
        return map;
    }
}
