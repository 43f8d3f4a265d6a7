/*
 * Handles each request on the IntentService worker thread: it takes the file name and the map from
 * the intent's extras, writes the map with AudioCacheMap.writeTo into a private app file, and
 * broadcasts the outcome with the file name whether or not the write worked.
 */
package com.zenvomex.RKelly;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given (extra AUDIO_CACHE) to the private file named by FILENAME
 * and answers SAVED or ERROR with that name.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.zenvomex.RKelly.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.zenvomex.RKelly.extra.AUDIO_CACHE";

    private static final String BROADCAST_SAVED = "com.zenvomex.RKelly.AudioCacheSaver.broadcast.SAVED";
    private static final String BROADCAST_ERROR = "com.zenvomex.RKelly.AudioCacheSaver.broadcast.ERROR";


    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheService names the file (its default when the request names none).
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // A request that carries no map writes nothing and ends in ERROR.
        AudioCacheMap cache = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        boolean saved = false;
        if (cache != null) {
            try {
                // MODE_PRIVATE replaces any earlier contents of the file rather than appending.
                DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                try {
                    cache.writeTo(out);
                } finally {
                    out.close();
                }
                // Set only after close returns, so a failure while flushing on close also reports
                // ERROR.
                saved = true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent();
        broadcast.setAction(saved ? BROADCAST_SAVED : BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(broadcast);
    }

}
