/*
 * Reads a track's tags in the background from an asset descriptor, pointing the retriever at the
 * descriptor's offset and length inside the packed asset, then closes the descriptor.
 */
package com.cyviria.spanishmo;

import android.content.res.AssetFileDescriptor;

public class AssetTrackInfoLoader extends TrackInfoLoader<AssetFileDescriptor>
{
    public AssetTrackInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final AssetFileDescriptor... descriptors)
    {
        TrackInfo info = readTags(retriever -> retriever.setDataSource(descriptors[0].getFileDescriptor(),
                descriptors[0].getStartOffset(), descriptors[0].getLength()));
        try
        {
            // Closing only after readTags returns keeps the descriptor open while the retriever
            // reads it.
            descriptors[0].close();
        }
        catch (java.io.IOException ex)
        {
            // already closed
        }
        return info;
    }
}
