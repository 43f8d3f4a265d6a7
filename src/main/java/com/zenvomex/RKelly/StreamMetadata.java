package com.zenvomex.RKelly;

/**
 * What a metadata task found for a track: a SHOUTcast server's status for a stream, or the
 * title tag of a file (as its stream title, with the status fields left at 0).
 */
public class StreamMetadata {

    /**
     * Every caller gets this same object, so writing to its public fields changes it for all of
     * them.
     */
    private static final StreamMetadata EMPTY = new StreamMetadata();

    /** 1 when the stream is online. */
    public int online;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    public int bitrate;

    /**
     * Starts as an empty string, so a status reply with no title reads as empty rather than null.
     */
    String streamTitle = "";

    /** The one shared "no metadata" instance; callers compare it by identity. */
    public static StreamMetadata empty() {
        return EMPTY;
    }

    public String getStreamTitle() {
        return streamTitle;
    }
}
