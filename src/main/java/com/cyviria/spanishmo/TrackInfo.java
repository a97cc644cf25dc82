/*
 * Status numbers and tag strings for a track or stream, with every string starting empty. empty()
 * returns one shared instance, so a change to its fields shows in every caller.
 */
package com.cyviria.spanishmo;

public class TrackInfo
{
    private static final TrackInfo EMPTY = new TrackInfo();

    public int currentListeners;
    public int streamStatus;
    public int peakListeners;
    public int maxListeners;
    public int uniqueListeners;
    public int bitrate;
    String songTitle = "";
    String artist = "";
    String album = "";
    String year = "";

    public static TrackInfo empty()
    {
        return EMPTY;
    }

    public String getSongTitle()
    {
        return songTitle;
    }
}
