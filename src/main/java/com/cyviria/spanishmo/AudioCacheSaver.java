/*
 * Foreground service that writes the cache map registered in AudioCacheService under the given
 * file name to that file. It reports SAVED or ERROR as a local broadcast carrying the file name.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

public class AudioCacheSaver extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs the write as a foreground service, showing a download-icon notification on the
        // audio_cache channel.
        startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download).build());

        String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String result = "com.cyviria.spanishmo.AudioCacheSaver.broadcast.ERROR";
        // With no map registered for the name, nothing is written and the result stays ERROR.
        if (map != null) {
            try {
                map.write(this, fileName);
                result = "com.cyviria.spanishmo.AudioCacheSaver.broadcast.SAVED";
            } catch (Exception ex) {
                result = "com.cyviria.spanishmo.AudioCacheSaver.broadcast.ERROR";
            }
        }

        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cyviria.spanishmo.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);

        // Passing true removes the notification once the write has finished.
        stopForeground(true);
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
