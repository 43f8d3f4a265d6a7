package com.zenvomex.RKelly;

import android.os.AsyncTask;

/**
 * Looks up a track's metadata in the background and hands it to the callback: onGotMetadata with
 * what doInBackground returned, or onNoMetadata when it returned null. A cancelled task calls
 * neither.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, StreamMetadata> {

    private final MetadataCallback callback;

    protected MetadataTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected void onPostExecute(StreamMetadata metadata) {
        // Runs on the main thread; AsyncTask calls onCancelled instead after a cancel.
        if (metadata != null) {
            callback.onGotMetadata(metadata);
        } else {
            callback.onNoMetadata();
        }
    }
}
