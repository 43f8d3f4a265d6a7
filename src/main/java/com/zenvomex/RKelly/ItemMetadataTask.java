package com.zenvomex.RKelly;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the title tag of a track at an http(s) address or a file path, as FileMetadataTask does
 * for assets.
 */
public class ItemMetadataTask extends MetadataTask<String> {

    public ItemMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(String... params) {
        // Only the first address is read.
        String address = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (address.startsWith("http://") || address.startsWith("https://")) {
                // The map overload is the one that opens network addresses; it is given no extra
                // headers.
                retriever.setDataSource(address, new HashMap<String, String>());
            } else {
                // Anything not http(s) is opened as a local file path.
                retriever.setDataSource(address);
            }
            return FileMetadataTask.fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // nothing left to do with it
            }
        }
    }
}
