/*
 * Handles one request per intent on the IntentService worker thread. It picks a public directory
 * and a media-store flag column from the sound type, then streams the track from the app's assets
 * or from its file path into a new file there. It then registers the file and sets it as the
 * default. From Android 10 the media-store row is inserted before the copy and the bytes are
 * written through its content URI. Before that, the file is written straight to disk and the row,
 * carrying the file's absolute path, is inserted after the copy.
 */
package com.zenvomex.RKelly;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies a track to the public ringtone, notification or alarm folder, adds it to the media
 * store and makes it the default sound of that type. Broadcasts RINGTONE_SET when done, ERROR on
 * any failure.
 */
public class SetRingtoneService extends IntentService {

    public static final String EXTRA_AUDIO_ITEM = "com.zenvomex.RKelly.SetRingtoneService.AUDIO_ITEM";
    public static final String EXTRA_AUDIO_FOLDER = "com.zenvomex.RKelly.SetRingtoneService.AUDIO_FOLDER";
    public static final String EXTRA_RINGTONE_TYPE = "com.zenvomex.RKelly.SetRingtoneService.RINGTONE_TYPE";
    public static final String ACTION_RINGTONE_SET = "com.zenvomex.RKelly.SetRingtoneService.RINGTONE_SET";
    public static final String ACTION_ERROR = "com.zenvomex.RKelly.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Starts as the failure action and changes only once a default sound is set, so an
        // exception or a null row URI still ends in an ERROR broadcast.
        String action = ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            // A missing type means ringtone. Any value other than notification or alarm takes the
            // ringtone folder and column below, but the value itself is still what goes to
            // setActualDefaultRingtoneUri.
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);

            String directory;
            String column;
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                column = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                column = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                column = MediaStore.Audio.Media.IS_RINGTONE;
            }

            // The file name is the last path segment of item.file, even for an asset; a null item
            // or null file ends in the catch below.
            String name = new File(item.file).getName();
            InputStream in;
            if (item.isLocalAsset()) {
                in = getAssets().open(item.assetPath(folder));
            } else {
                in = new FileInputStream(item.file);
            }

            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mime != null ? mime : "audio/*");
            values.put(column, true);
            // Since Android 10 the shared folders are written only through the media store: it
            // makes the entry first and then hands out the file.
            boolean scoped = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q;
            Uri uri = null;
            try {
                OutputStream os;
                if (scoped) {
                    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                    values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
                    uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                    os = getContentResolver().openOutputStream(uri);
                } else {
                    File dir = Environment.getExternalStoragePublicDirectory(directory);
                    dir.mkdirs();
                    File out = new File(dir, name);
                    values.put(MediaStore.MediaColumns.DATA, out.getAbsolutePath());
                    os = new FileOutputStream(out);
                }
                // Output is closed before input, and each finally runs even when the copy throws,
                // so neither stream is left open.
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) != -1) {
                        os.write(buffer, 0, n);
                    }
                } finally {
                    os.close();
                }
            } finally {
                in.close();
            }

            if (!scoped) {
                // Only now does the file hold all its bytes, so the row that the default will
                // point at refers to a complete file.
                uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            }
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                action = ACTION_RINGTONE_SET;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        sendBroadcast(new Intent(action));
    }
}
