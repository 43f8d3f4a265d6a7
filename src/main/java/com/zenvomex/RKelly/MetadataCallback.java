package com.zenvomex.RKelly;

/**
 * Receives the result of a {@link MetadataTask} on the main thread.
 */
public interface MetadataCallback {

    /**
     * Exactly one of these two is called per finished, uncancelled task.
     */
    void onGotMetadata(StreamMetadata metadata);

    void onNoMetadata();
}
