package com.zenvomex.RKelly;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads an AudioCacheMap back from the private file named by FILENAME, as AudioCacheSaver wrote
 * it, and answers LOADED with the name and the map (extra AUDIO_CACHE), or ERROR with the name.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.zenvomex.RKelly.extra.FILENAME";
    private static final String EXTRA_AUDIO_CACHE = "com.zenvomex.RKelly.extra.AUDIO_CACHE";

    private static final String BROADCAST_LOADED = "com.zenvomex.RKelly.AudioCacheLoader.broadcast.LOADED";
    private static final String BROADCAST_ERROR = "com.zenvomex.RKelly.AudioCacheLoader.broadcast.ERROR";


    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // AudioCacheService names the file (its default when the request names none).
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cache = null;
        try {
            // A missing file throws FileNotFoundException, an IOException, so the answer is ERROR.
            DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(filename)));
            try {
                // A short or damaged file throws here; cache then stays null and ERROR is sent.
                cache = AudioCacheMap.readFrom(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent();
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Both answers carry the name, so a receiver can match the answer to its request.
        broadcast.putExtra(EXTRA_FILENAME, filename);
        if (cache != null) {
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.putExtra(EXTRA_AUDIO_CACHE, cache);
        } else {
            broadcast.setAction(BROADCAST_ERROR);
        }
        sendBroadcast(broadcast);
    }

}
