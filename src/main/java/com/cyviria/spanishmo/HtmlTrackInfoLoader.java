/*
 * Fetches the status page from the host of the given stream URL and turns its seven
 * comma-separated fields into a TrackInfo. Any failure gives null, so the base class calls
 * onTrackInfoFailed.
 */
package com.cyviria.spanishmo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads a SHOUTcast server's /7.html status line: current listeners, stream status, peak listeners, max listeners,
 * unique listeners, bitrate and song title.
 */
public class HtmlTrackInfoLoader extends TrackInfoLoader<String>
{
    public HtmlTrackInfoLoader(Listener listener)
    {
        super(listener);
    }

    @Override
    protected TrackInfo doInBackground(String... urls)
    {
        HttpURLConnection connection = null;
        try
        {
            connection = (HttpURLConnection) new URL(new URL(urls[0]), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream())
            {
                byte[] buffer = new byte[4096];
                int count;
                // Stops once 64 KB are held. The size is checked after each read, so the body can
                // go past that limit by less than one 4 KB buffer.
                while ((count = in.read(buffer)) >= 0 && body.size() < 65536)
                {
                    body.write(buffer, 0, count);
                }
            }
            // Strips every tag, so "<html><body>5,1,9,100,7,128,Song</body></html>" becomes
            // "5,1,9,100,7,128,Song".
            String text = new String(body.toByteArray(), StandardCharsets.UTF_8).replaceAll("<[^>]*>", "").trim();
            // The limit of 7 keeps commas inside the title, because the seventh field takes the
            // rest of the text; too few fields or a field that is not a number throws and gives
            // null.
            String[] fields = text.split(",", 7);
            TrackInfo info = new TrackInfo();
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.streamStatus = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
            info.songTitle = fields[6].trim();
            return info;
        }
        catch (Exception ex)
        {
            return null;
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }
}
