package com.zenvomex.RKelly;

/**
 * One entry of the audio cache.
 */
public class CacheItem {

    /**
     * Only set and read by code outside this class; no transitions are enforced here.
     */
    public enum CacheStatus {
        NONE,
        QUEUED,
        DOWNLOADING,
        DOWNLOADED,
        CANCELLED,
        ERROR,
        READY,
        PLAYING,
        STREAMING,
        STOPPED,
        PAUSED
    }

    /**
     * Address the file comes from; the entry's key.
     */
    String uri;
    /**
     * Local file, "" while none is set.
     */
    String path = "";
    boolean downloaded;
    int progress;
    /**
     * Every entry starts at NONE.
     */
    CacheStatus status = CacheStatus.NONE;
    boolean removable;

    CacheItem(String uri) {
        this.uri = uri;
    }

    static CacheItem empty() {
        // An entry with no address, for when there is no real one to return.
        return new CacheItem("");
    }
}
