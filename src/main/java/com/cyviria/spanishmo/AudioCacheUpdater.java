/*
 * Foreground service that records one finished download in an audio cache map. It uses the map
 * registered for the cache file name, or reads the file, or starts an empty map. It then marks the
 * URL as downloaded at the given path and writes the map back. The result is broadcast locally
 * with the URL, path and autoplay extras echoed.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

public class AudioCacheUpdater extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.AUDIO_CACHE_FILENAME");
        String url = intent.getStringExtra("com.cyviria.spanishmo.extra.KEY");
        String path = intent.getStringExtra("com.cyviria.spanishmo.extra.PATH");
        String result = "com.cyviria.spanishmo.AudioCacheUpdater.broadcast.SAVED";
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read or created here is written to the file but not registered with
                // AudioCacheService.
                map = getFileStreamPath(fileName).exists() ? AudioCacheMap.read(this, fileName) : new AudioCacheMap(null);
            }
            // The path is set first, so a different earlier file for this URL is deleted before
            // the entry is marked DOWNLOADED.
            map.setFilePath(url, path);
            map.setCached(url, true);
            map.setStatus(url, CacheItem.Status.DOWNLOADED);
            map.write(this, fileName);
        } catch (Exception ex) {
            result = "com.cyviria.spanishmo.AudioCacheUpdater.broadcast.ERROR";
        }

        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cyviria.spanishmo.extra.KEY", url);
        answer.putExtra("com.cyviria.spanishmo.extra.PATH", path);
        answer.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY",
                intent.getBooleanExtra("com.cyviria.spanishmo.extra.AUTOPLAY", false));
        // The autoplay pending intent is passed through untouched, or null when absent.
        answer.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT",
                (android.app.PendingIntent) intent.getParcelableExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT"));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);

        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
