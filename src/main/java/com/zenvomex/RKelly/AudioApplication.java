package com.zenvomex.RKelly;

import android.app.Application;

import java.io.File;

/**
 * Hands the application's context to NetworkUtils and the cache directory to AudioCacheMap.
 */
public class AudioApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        NetworkUtils.setContext(getApplicationContext());
        // Runs before the app's activities and services start, so the maps they build get this
        // directory.
        AudioCacheMap.setDefaultDirectory(new File(getCacheDir(), "audio").getAbsolutePath());
    }
}
