package com.zenvomex.RKelly;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

/**
 * Reads the title tag of an asset (an AssetFileDescriptor from AssetManager.openFd) as the
 * metadata's stream title; no title tag gives no metadata.
 */
public class FileMetadataTask extends MetadataTask<AssetFileDescriptor> {

    public FileMetadataTask(MetadataCallback callback) {
        super(callback);
    }

    @Override
    protected StreamMetadata doInBackground(AssetFileDescriptor... params) {
        // Only the first descriptor is read.
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Offset and length select the asset's part of the APK file, which one descriptor may
            // share with other assets.
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            return null;
        } finally {
            try {
                retriever.release();
                fd.close();
            } catch (Exception e) {
                // nothing left to do with them
            }
        }
    }

    /** The retriever's title tag as a StreamMetadata, or null when there is none. */
    static StreamMetadata fromTags(MediaMetadataRetriever retriever) {
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        // An empty title is treated like a missing one.
        if (title == null || title.length() == 0) {
            return null;
        }
        StreamMetadata metadata = new StreamMetadata();
        metadata.streamTitle = title;
        return metadata;
    }
}
