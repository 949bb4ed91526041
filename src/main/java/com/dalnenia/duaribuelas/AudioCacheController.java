package com.dalnenia.duaribuelas;

/**
 * What a bound client can ask of the audio cache. AudioCacheService implements it, and a client
 * reaches it through the {@link ServiceBinder} that onBind returns.
 */
public interface AudioCacheController {

    /** Told of each status change of a cache item. */
    interface ItemListener {
        void onStatusChanged(String key, CacheItem.ItemStatus status);
    }

    /**
     * Sets the key's status; the listener given to setItemListener hears of it after the change is
     * broadcast.
     */
    void setItemStatus(String key, CacheItem.ItemStatus itemStatus);

    /**
     * The flag is the item's downloaded flag, as the persistence test reads it back through
     * isCached.
     */
    void setItemFlag(String key, boolean flag);

    void setItemProgress(String key, int progress);

    String getCachePath(String key);

    boolean isCached(String key);

    boolean isDownloaded(String key);

    CacheItem getItem(String key);

    /** Sets the listener that is told of every status change after it is broadcast, or null for none. */
    void setItemListener(ItemListener listener);
}
