/*
 * Service that reads a saved audio cache map from app-private storage, registers it with
 * AudioCacheService under its file name and reports the outcome as a local broadcast.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class AudioCacheLoader extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
        String result;
        // A null name or a missing file gives FILE_NOT_FOUND without attempting a read.
        if (fileName == null || !getFileStreamPath(fileName).exists()) {
            result = "com.cyviria.spanishmo.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
        } else {
            try {
                AudioCacheService.registerMap(fileName, AudioCacheMap.read(this, fileName));
                result = "com.cyviria.spanishmo.AudioCacheLoader.broadcast.LOADED";
            } catch (Exception ex) {
                // A read or parse failure registers nothing and reports ERROR.
                result = "com.cyviria.spanishmo.AudioCacheLoader.broadcast.ERROR";
            }
        }

        Intent answer = new Intent(result);
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        answer.putExtra("com.cyviria.spanishmo.extra.FILENAME", fileName);
        // The MERGE_AND_DELETE flag is only echoed back, defaulting to false, for receivers to act
        // on.
        answer.putExtra("com.cyviria.spanishmo.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.cyviria.spanishmo.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);

        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
