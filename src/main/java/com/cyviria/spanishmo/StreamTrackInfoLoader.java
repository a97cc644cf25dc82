package com.cyviria.spanishmo;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

public class StreamTrackInfoLoader extends TrackInfoLoader<String>
{
    public StreamTrackInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        }
        catch (RuntimeException ex)
        {
            return null;
        }
        finally
        {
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
}
