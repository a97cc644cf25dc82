/*
 * Reads the title, artist, album and year tags directly from the first URL given, on a background
 * thread, with an empty header map.
 */
package com.cyviria.spanishmo;

import java.util.HashMap;

public class StreamTrackInfoLoader extends TrackInfoLoader<String>
{
    public StreamTrackInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(final String... urls)
    {
        return readTags(retriever -> retriever.setDataSource(urls[0], new HashMap<String, String>()));
    }
}
