/*
 * Deletes the given paths on a background thread, then reports on the main thread, through an
 * optional callback, whether all of them are now gone.
 */
package com.cyviria.spanishmo;

import android.os.AsyncTask;

import java.io.File;

public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {

    public interface DeleteCallback {
        void onDeleted(boolean result);
    }

    private final DeleteCallback callback;

    public FileDeleteTask(DeleteCallback callback) {
        this.callback = callback;
    }

    @Override
    protected Boolean doInBackground(String... paths) {
        // A path that does not exist counts as gone; the result turns false only when an existing
        // file fails to delete, and with no paths it stays true.
        boolean gone = true;
        for (String path : paths) {
            File file = new File(path);
            if (file.exists() && !file.delete()) {
                gone = false;
            }
        }
        return gone;
    }

    @Override
    protected void onPostExecute(Boolean result) {
        if (callback != null) {
            callback.onDeleted(result);
        }
    }
}
