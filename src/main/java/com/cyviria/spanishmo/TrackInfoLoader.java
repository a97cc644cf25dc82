/*
 * Base for background loaders that produce a TrackInfo and report it on the main thread: a
 * non-null result goes to onTrackInfoLoaded and null goes to onTrackInfoFailed. A subclass either
 * fetches the data itself or calls readTags with a Source that points a MediaMetadataRetriever at
 * a file or stream.
 */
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

    interface Source
    {
        /**
         * Lets each caller decide how the retriever gets its data; any exception thrown here makes
         * readTags return null.
         */
        void setDataSource(MediaMetadataRetriever retriever) throws Exception;
    }

    /**
     * Reads the title, artist, album and year tags of a file; null when it can't be read.
     */
    static TrackInfo readTags(Source source)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            source.setDataSource(retriever);
            TrackInfo info = new TrackInfo();
            info.songTitle = tag(retriever, MediaMetadataRetriever.METADATA_KEY_TITLE);
            info.artist = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST);
            info.album = tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM);
            info.year = tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR);
            return info;
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            // Releasing in finally frees the retriever's native resources after both success and
            // failure; an error from release itself is ignored.
            try
            {
                retriever.release();
            }
            catch (Exception ex)
            {
                // already released
            }
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key)
    {
        String value = retriever.extractMetadata(key);
        // Missing tags become empty strings, matching TrackInfo's defaults.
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
