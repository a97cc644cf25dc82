package com.cyviria.spanishmo;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

public abstract class TrackInfoLoader<Params> extends AsyncTask<Params, Void, TrackInfo>
{
    public interface Listener
    {
        void onTrackInfoLoaded(TrackInfo trackInfo);

        void onTrackInfoFailed();
    }

    private final Listener listener;

    protected TrackInfoLoader(Listener listener)
    {
        this.listener = listener;
    }

    /**
     * Reads the title, artist, album and year tags of the retriever's file.
     */
    static TrackInfo readTags(MediaMetadataRetriever retriever)
    {
        TrackInfo info = new TrackInfo();
        info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        return value != null ? value : "";
    }

    @Override
    protected void onPostExecute(TrackInfo trackInfo)
    {
        if (trackInfo != null)
        {
            listener.onTrackInfoLoaded(trackInfo);
        }
        else
        {
            listener.onTrackInfoFailed();
        }
    }
}
