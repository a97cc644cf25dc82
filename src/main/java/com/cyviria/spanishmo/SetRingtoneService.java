/*
 * A started service that, on a new thread for each start, copies an audio item from the app's
 * assets or from a URL into the public alarm, notification or ringtone folder and makes it the
 * system default for that kind of sound. The outcome is sent as a local RINGTONE_SET or ERROR
 * broadcast. The thread then calls stopSelf with its own start id, which stops the service only if
 * no later start has come in, so requests running side by side can finish.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Copies a track to the ringtone, notification or alarm folder and sets it as that sound.
 */
public class SetRingtoneService extends Service
{
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                setRingtone(intent);
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    private void setRingtone(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra("com.cyviria.spanishmo.SetRingtoneService.AUDIO_ITEM");
        String audioFolder = intent.getStringExtra("com.cyviria.spanishmo.SetRingtoneService.AUDIO_FOLDER");
        int type = intent.getIntExtra("com.cyviria.spanishmo.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Any type other than alarm or notification, including the default, is treated as a
        // ringtone.
        String folder = type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS
                : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_RINGTONES;
        String action = "com.cyviria.spanishmo.SetRingtoneService.RINGTONE_SET";
        try
        {
            File directory = Environment.getExternalStoragePublicDirectory(folder);
            directory.mkdirs();
            // The file is named after the last path segment of the item's uri after
            // stripQueryString, so a file with the same name already in the folder is overwritten.
            File file = new File(directory, Uri.parse(AudioItem.stripQueryString(item.uri)).getLastPathSegment());
            // Assets are looked up under the audio folder when one is given, so "audio" and
            // "song.mp3" give "audio/song.mp3".
            String assetName = audioFolder != null && audioFolder.length() > 0 ? audioFolder + "/" + item.uri : item.uri;
            try (InputStream in = item.isAsset() ? getAssets().open(assetName) : new URL(item.uri).openStream();
                 OutputStream out = new FileOutputStream(file))
            {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) >= 0)
                {
                    out.write(buffer, 0, count);
                }
            }
            // Set only after the copy completes; any exception along the way, such as a null item
            // or an unreadable source, sends ERROR instead.
            RingtoneManager.setActualDefaultRingtoneUri(this, type, Uri.fromFile(file));
        }
        catch (Exception ex)
        {
            action = "com.cyviria.spanishmo.SetRingtoneService.ERROR";
        }
        Intent answer = new Intent(action);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }
}
