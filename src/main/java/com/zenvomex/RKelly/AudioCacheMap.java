/*
 * Keeps the cached audio entries keyed by address, letting callers set each entry's path,
 * progress, downloaded flag and status, and tells a listener whenever a status really changes.
 * Setters create an entry on first use through obtain, while getters never create one and answer
 * defaults instead. New paths come from generatePath, which picks a name in the map's directory
 * that no file and no entry already uses. The entries can be written to a data stream or a Parcel
 * and read back in the same field order, without the listener.
 */
package com.zenvomex.RKelly;

import android.os.Parcel;
import android.os.Parcelable;
import android.webkit.URLUtil;

import com.zenvomex.RKelly.CacheItem.CacheStatus;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries by address. Travels to the saver and from the loader as a Parcelable; its
 * listener stays behind.
 */
public class AudioCacheMap implements CacheStore, Parcelable {

    /**
     * Directory of new maps; set once where the app starts.
     */
    private static String defaultDirectory = "";

    /**
     * Shared instance standing for no cache; it is not written to.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final String directory;
    /**
     * Insertion order is kept, so writeTo and writeToParcel list entries in the order they were
     * first touched, and a map read back keeps that order.
     */
    private final Map<String, CacheItem> items = new LinkedHashMap<String, CacheItem>();
    /**
     * Holds one listener at a time; setListener replaces any earlier one, and null silences status
     * changes.
     */
    private CacheListener listener;

    public AudioCacheMap() {
        this(defaultDirectory);
    }

    private AudioCacheMap(String directory) {
        this.directory = directory;
    }

    static void setDefaultDirectory(String directory) {
        defaultDirectory = directory;
    }

    /**
     * Every setter goes through here, so setting anything on an unknown address creates its entry
     * with CacheItem's starting values.
     */
    private CacheItem obtain(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem(uri);
            items.put(uri, item);
        }
        return item;
    }

    /**
     * Notifies only on a real change: setting the status an entry already has calls no listener.
     */
    private void changeStatus(CacheItem item, CacheStatus status) {
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(item.uri, status);
            }
        }
    }

    @Override
    public String getCacheDirectory() {
        return directory;
    }

    @Override
    public CacheItem getItem(String uri) {
        CacheItem item = items.get(uri);
        // An unknown address gets CacheItem.empty() rather than null, and no entry is added for
        // it.
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public boolean hasItem(String uri) {
        return items.containsKey(uri);
    }

    @Override
    public boolean isCached(String uri) {
        CacheItem item = items.get(uri);
        return item != null && item.downloaded;
    }

    @Override
    public void setDownloaded(String uri, boolean downloaded) {
        obtain(uri).downloaded = downloaded;
    }

    @Override
    public void setProgress(String uri, int progress) {
        obtain(uri).progress = progress;
    }

    @Override
    public CacheStatus getStatus(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.status : CacheStatus.NONE;
    }

    @Override
    public void setStatus(String uri, CacheStatus status) {
        changeStatus(obtain(uri), status);
    }

    @Override
    public void setStatus(String uri, int progress, CacheStatus status) {
        CacheItem item = obtain(uri);
        item.progress = progress;
        changeStatus(item, status);
    }

    @Override
    public void setPath(String uri, String path) {
        obtain(uri).path = path != null ? path : "";
    }

    @Override
    public String getPath(String uri) {
        CacheItem item = items.get(uri);
        return item != null ? item.path : "";
    }

    @Override
    public String getFileName(String uri) {
        String path = getPath(uri);
        // With no path the answer is empty; otherwise it is the last part of the path, so
        // /cache/audio/song.mp3 gives song.mp3.
        return path.length() > 0 ? new File(path).getName() : "";
    }

    /**
     * Names the file after the address. A name whose file exists or that another entry holds gets
     * a number, so each call gives a path no download has written yet.
     */
    @Override
    public String generatePath(String uri) {
        String name = URLUtil.guessFileName(uri, null, null);
        int dot = name.lastIndexOf('.');
        // Splits at the last dot after the first character: song.mp3 gives song and .mp3, while a
        // name like .mp3 has its dot at 0, so it is all base with no extension.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String extension = dot > 0 ? name.substring(dot) : "";
        File file = new File(directory, name);
        // Tries song-1.mp3, song-2.mp3 and so on until a name is free both on disk and among the
        // paths the entries hold.
        for (int n = 1; file.exists() || isPathTaken(file.getAbsolutePath()); n++) {
            file = new File(directory, base + "-" + n + extension);
        }
        return file.getAbsolutePath();
    }

    private boolean isPathTaken(String path) {
        for (CacheItem item : items.values()) {
            if (path.equals(item.path)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void setListener(CacheListener listener) {
        this.listener = listener;
    }

    @Override
    public void removeItem(String uri, boolean deleteFile) {
        CacheItem item = items.remove(uri);
        if (item != null) {
            // Only an entry with a path has a file to delete.
            if (deleteFile && item.path.length() > 0) {
                new File(item.path).delete();
            }
            // A removed entry reads as NONE from now on.
            if (item.status != CacheStatus.NONE && listener != null) {
                listener.onStatusChanged(uri, CacheStatus.NONE);
            }
        }
    }

    // - file form (AudioCacheSaver / AudioCacheLoader) - - - - - - - - - -

    void writeTo(DataOutputStream out) throws IOException {
        // The field order here must match readFrom exactly; changing one without the other makes
        // saved files read back into the wrong fields.
        out.writeUTF(directory);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeUTF(item.uri);
            out.writeUTF(item.path);
            out.writeUTF(item.status.name());
            out.writeBoolean(item.downloaded);
            out.writeInt(item.progress);
            out.writeBoolean(item.removable);
        }
    }

    static AudioCacheMap readFrom(DataInputStream in) throws IOException {
        // Reads the directory, the count, then for each entry the address, path, status name,
        // downloaded, progress and removable, the order writeTo uses. A repeated address refills
        // the same entry, since obtain returns the existing one.
        AudioCacheMap map = new AudioCacheMap(in.readUTF());
        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            CacheItem item = map.obtain(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheStatus.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
            item.removable = in.readBoolean();
        }
        return map;
    }

    // - Parcelable - - - - - - - - - - - - - - - - - - - - - - - - - - - -

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Same order as the file form, with the booleans written as 1 or 0; createFromParcel reads
        // them back in exactly this order.
        out.writeString(directory);
        out.writeInt(items.size());
        for (CacheItem item : items.values()) {
            out.writeString(item.uri);
            out.writeString(item.path);
            out.writeString(item.status.name());
            out.writeInt(item.downloaded ? 1 : 0);
            out.writeInt(item.progress);
            out.writeInt(item.removable ? 1 : 0);
        }
    }

    /**
     * The rebuilt map has no listener, so the receiving side must set its own to hear status
     * changes.
     */
    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel in) {
            AudioCacheMap map = new AudioCacheMap(in.readString());
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                CacheItem item = map.obtain(in.readString());
                item.path = in.readString();
                item.status = CacheStatus.valueOf(in.readString());
                item.downloaded = in.readInt() != 0;
                item.progress = in.readInt();
                item.removable = in.readInt() != 0;
            }
            return map;
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
