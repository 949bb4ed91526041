package com.dalnenia.duaribuelas;

/**
 * The cache entry of one key (a url): where its file is, whether it has been downloaded, the
 * progress of its download and its status.
 */
public class CacheItem {

    public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * The path starts as "" rather than null, because save() and writeUTF cannot take null.
     */
    public String path = "";
    public boolean downloaded;
    public int progress;
    /**
     * A new item is READY; this is also the status obtainItem gives a key it adds.
     */
    public ItemStatus status = ItemStatus.READY;

    /** Returns a new item with no path, not downloaded and READY. */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
