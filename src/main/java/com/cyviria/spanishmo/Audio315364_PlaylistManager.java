/*
 * Service that loads, expands and saves one shared static playlist and reports each outcome as a
 * local broadcast. onStartCommand records the action in running and runs it. finish then clears
 * running, stores lastStatus and sends the broadcast, so the static getters reflect the latest
 * request. Expanding rebuilds the items from parallel resource arrays and inlines M3U playlist
 * assets. Saving and loading turn the playlist into, and back from, JSON in app-private storage.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

public class Audio315364_PlaylistManager extends Service
{
    /**
     * Shared by every instance and by callers through getPlaylist and setPlaylist; expand and
     * write both work on whatever playlist is set here.
     */
    private static Playlist playlist;
    private static PlaylistManagerStatus lastStatus;
    /**
     * Holds the action being handled, or an empty string when idle; isExpanding and isSaving test
     * its suffix.
     */
    private static String running = "";

    public static String getPrefix()
    {
        return "com.cyviria.spanishmo.Audio315364.PlaylistManager";
    }

    public static Intent createLoadIntent(Context context, String fileName)
    {
        Intent intent = new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.action.LOAD", null, context, Audio315364_PlaylistManager.class);
        intent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILENAME", fileName);
        return intent;
    }

    public static boolean isRunning(Context context)
    {
        return running.length() > 0;
    }

    public static boolean isExpanding(Context context)
    {
        return running.endsWith(".action.EXPAND");
    }

    public static boolean isSaving(Context context)
    {
        return running.endsWith(".action.SAVE");
    }

    public static PlaylistManagerStatus getLastStatus(Context context)
    {
        return lastStatus;
    }

    public static Playlist getPlaylist()
    {
        return playlist;
    }

    public static void setPlaylist(Playlist newPlaylist)
    {
        playlist = newPlaylist;
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        String fileName = intent.getStringExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILENAME");
        // Set before the work so isRunning reports true while it runs; finish resets it.
        running = action;
        // Starts as the load error and is switched in each branch before its work begins, so the
        // catch block reports the status of the action that threw.
        PlaylistManagerStatus failure = PlaylistManagerStatus.ERROR_LOADING;
        try
        {
            if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.action.LOAD".equals(action))
            {
                File file = getFileStreamPath(fileName);
                // With no MAX_AGE extra the limit is Long.MAX_VALUE, so any existing file counts
                // as fresh. Example: with a limit of 3600000, a file written 7200000 ms ago fails
                // the test and yields NOT_LOADED.
                long maxAge = intent.getLongExtra("com.cyviria.spanishmo.PlaylistManager.extra.MAX_AGE_MILLISECS", Long.MAX_VALUE);
                if (file.exists() && System.currentTimeMillis() - file.lastModified() < maxAge)
                {
                    playlist = read(file);
                    finish(PlaylistManagerStatus.LOADED, new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_LOADED"));
                }
                else
                {
                    finish(PlaylistManagerStatus.NOT_LOADED, new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"));
                }
            }
            else if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.action.EXPAND".equals(action))
            {
                failure = PlaylistManagerStatus.ERROR_EXPANDING;
                expand(intent);
                // Saving is opt-in and happens before the EXPANDED broadcast, so the file is
                // written by the time receivers hear of it.
                if (intent.getBooleanExtra("com.cyviria.spanishmo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))
                {
                    write(fileName);
                }
                finish(PlaylistManagerStatus.EXPANDED, new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
            }
            else if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.action.SAVE".equals(action))
            {
                failure = PlaylistManagerStatus.ERROR_SAVING;
                write(fileName);
                finish(PlaylistManagerStatus.SAVED, new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_SAVED"));
            }
        }
        catch (Exception ex)
        {
            Intent answer = new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.ERROR");
            // The status name lets one ERROR broadcast say which of the three operations failed.
            answer.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.STATUS", failure.name());
            finish(failure, answer);
        }
        // stopSelf(startId) stops the service only if no newer start request has arrived since.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void finish(PlaylistManagerStatus status, Intent answer)
    {
        // Cleared and recorded before broadcasting, so receivers that query isRunning or
        // getLastStatus see the finished state.
        running = "";
        lastStatus = status;
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /**
     * Fills the playlist handed to setPlaylist from the resource arrays, each playlist file in it replaced by the
     * tracks it lists.
     */
    private void expand(Intent intent) throws Exception
    {
        // Each extra names a string-array resource, and the four arrays are read in parallel by
        // index. The files array drives the loop, so the others must be at least as long. A
        // missing extra yields id 0, which getStringArray rejects with an exception, and that is
        // reported as ERROR_EXPANDING.
        Resources resources = getResources();
        String[] files = resources.getStringArray(intent.getIntExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILES_RES_ID", 0));
        String[] titles = resources.getStringArray(intent.getIntExtra("com.cyviria.spanishmo.PlaylistManager.extra.TITLES_RES_ID", 0));
        String[] descriptions = resources.getStringArray(intent.getIntExtra("com.cyviria.spanishmo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0));
        String[] types = resources.getStringArray(intent.getIntExtra("com.cyviria.spanishmo.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0));
        // Clears earlier items so repeated expansions rebuild the list rather than append to it.
        playlist.items.clear();
        for (int i = 0; i < files.length; i++)
        {
            // Upper-casing with Locale.ROOT maps an entry like "playlist" to PLAYLIST whatever the
            // device locale; an unknown type makes valueOf throw.
            AudioItem.Type type = AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT));
            if (type != AudioItem.Type.PLAYLIST)
            {
                playlist.items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
                continue;
            }
            // The listed playlist is an asset inside the playlist's audio folder, read as UTF-8
            // text.
            try (InputStream in = getAssets().open(playlist.audioFolder + "/" + files[i]))
            {
                BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
                String title = null;
                String line;
                while ((line = reader.readLine()) != null)
                {
                    line = line.trim();
                    if (line.startsWith("#EXTINF:"))
                    {
                        // The title is whatever follows the first comma: "#EXTINF:42,Lesson One"
                        // gives "Lesson One". With no comma, indexOf returns -1, so the whole line
                        // becomes the title.
                        title = line.substring(line.indexOf(',') + 1).trim();
                    }
                    else if (line.length() > 0 && !line.startsWith("#"))
                    {
                        // Any other non-blank line not starting with # is a track path. It takes
                        // the pending title, or the path itself if there is none, and inherits the
                        // playlist row's description.
                        playlist.items.add(new AudioItem(title != null ? title : line, descriptions[i], line, AudioItem.Type.AUDIO));
                        // Resetting keeps an #EXTINF title from carrying over to a later entry
                        // that has none.
                        title = null;
                    }
                }
            }
        }
        // Shuffling runs once after every row is expanded, so inlined tracks are mixed with the
        // rest.
        if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE)
        {
            playlist.shuffle();
        }
    }

    private void write(String fileName) throws Exception
    {
        JSONArray items = new JSONArray();
        for (AudioItem item : playlist.items)
        {
            items.put(new JSONObject().put("title", item.title).put("album", item.album).put("artist", item.artist)
                    .put("year", item.year).put("uri", item.uri).put("description", item.description)
                    .put("type", item.type.name()));
        }
        // Only id, audioFolder, currentIndex and the item fields are stored; read restores the
        // same set.
        JSONObject json = new JSONObject().put("id", playlist.id).put("audioFolder", playlist.audioFolder)
                .put("currentIndex", playlist.getCurrentIndex()).put("items", items);
        // MODE_PRIVATE replaces any earlier file of that name with the new JSON.
        try (FileOutputStream out = openFileOutput(fileName, Context.MODE_PRIVATE))
        {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Playlist read(File file) throws Exception
    {
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file))
        {
            new java.io.DataInputStream(in).readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        Playlist loaded = new Playlist();
        // getString and getJSONArray throw on a missing key, so a file lacking any stored field
        // fails the load with ERROR_LOADING.
        loaded.id = json.getString("id");
        loaded.audioFolder = json.getString("audioFolder");
        JSONArray items = json.getJSONArray("items");
        for (int i = 0; i < items.length(); i++)
        {
            JSONObject entry = items.getJSONObject(i);
            AudioItem item = new AudioItem(entry.getString("title"), entry.getString("description"), entry.getString("uri"),
                    AudioItem.Type.valueOf(entry.getString("type")));
            item.album = entry.getString("album");
            item.artist = entry.getString("artist");
            item.year = entry.getString("year");
            loaded.items.add(item);
        }
        loaded.setCurrentIndex(json.getInt("currentIndex"));
        return loaded;
    }
}
