package com.zenvomex.RKelly;

/**
 * The audio cache: an entry per address, with its local file and status.
 */
public interface CacheStore {

    /**
     * Told of every change of an entry's status.
     */
    interface CacheListener {
        /**
         * Gets the address with the status, so one listener can follow every entry.
         */
        void onStatusChanged(String uri, CacheItem.CacheStatus status);
    }

    String getCacheDirectory();

    CacheItem getItem(String uri);

    boolean hasItem(String uri);

    /**
     * True when the entry's file has been downloaded.
     */
    boolean isCached(String uri);

    void setDownloaded(String uri, boolean downloaded);

    void setProgress(String uri, int progress);

    CacheItem.CacheStatus getStatus(String uri);

    void setStatus(String uri, CacheItem.CacheStatus status);

    /**
     * Lets a caller report progress and status together, as one change.
     */
    void setStatus(String uri, int progress, CacheItem.CacheStatus status);

    void setPath(String uri, String path);

    String getPath(String uri);

    String getFileName(String uri);

    /**
     * A new file path in the cache directory for the address.
     */
    String generatePath(String uri);

    /**
     * Takes one listener, not a list.
     */
    void setListener(CacheListener listener);

    /**
     * Drops the entry; with deleteFile its file is deleted too.
     */
    void removeItem(String uri, boolean deleteFile);
}
