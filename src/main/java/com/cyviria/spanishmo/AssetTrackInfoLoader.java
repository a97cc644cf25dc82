package com.cyviria.spanishmo;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor>
{
    public AssetTrackInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... descriptors)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try
        {
            retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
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
                descriptors[0].close();
            }
            catch (Exception ex)
            {
                // already closed
            }
        }
    }
}
