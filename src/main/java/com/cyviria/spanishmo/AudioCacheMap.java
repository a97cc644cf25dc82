/*
 * Tracks download state per audio URL in a concurrent map of CacheItem entries and persists it as
 * a JSON object keyed by URL. Setters create entries on demand. Status changes are forwarded to
 * the status listener. Replacing a file path deletes the previous file and tells the removal
 * listener.
 */
package com.cyviria.spanishmo;

import android.content.Context;
import android.os.Environment;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheMap {

    public interface RemovalListener {
        void onRemoved(String fileName, String path, boolean isOK);
    }

    /**
     * A shared map with no removal listener.
     */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(null);

    StatusListener statusListener;
    RemovalListener removalListener;
    final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();

    public AudioCacheMap(RemovalListener removalListener) {
        this.removalListener = removalListener;
    }

    /**
     * Creates and stores a blank item for an unseen URL, so every setter can work on a new key.
     */
    private CacheItem entry(String url) {
        CacheItem item = items.get(url);
        if (item == null) {
            item = new CacheItem();
            items.put(url, item);
        }
        return item;
    }

    public boolean contains(String url) {
        return url != null && items.containsKey(url);
    }

    public boolean hasFile(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Counts as on disk only when marked downloaded and holding a non-empty path; a known URL
        // still being fetched returns false.
        return item != null && item.downloaded && item.filename.length() > 0;
    }

    public String getFilePath(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        return item != null ? item.filename : "";
    }

    public CacheItem getItem(String url) {
        CacheItem item = url != null ? items.get(url) : null;
        // Unknown or null URLs get CacheItem.empty() rather than null, so getStatus can read the
        // status directly.
        return item != null ? item : CacheItem.empty();
    }

    public CacheItem.Status getStatus(String url) {
        return getItem(url).status;
    }

    public void setStatus(String url, CacheItem.Status status) {
        entry(url).status = status;
        if (statusListener != null) {
            statusListener.setStatus(url, status);
        }
    }

    public void setCached(String url, boolean cached) {
        entry(url).downloaded = cached;
    }

    public void setProgress(String url, int progress) {
        entry(url).progress = progress;
    }

    public void setFilePath(String url, String path) {
        CacheItem item = entry(url);
        String oldPath = item.filename;
        item.filename = path;
        // Deletes the old file only when a previous path existed and differs from the new one;
        // setting the same path again leaves the file alone. The listener learns whether the
        // delete succeeded.
        if (oldPath.length() > 0 && !oldPath.equals(path)) {
            File oldFile = new File(oldPath);
            if (oldFile.exists()) {
                boolean isOK = oldFile.delete();
                if (removalListener != null) {
                    removalListener.onRemoved(url, oldPath, isOK);
                }
            }
        }
    }

    public String createFilePath(String url) {
        String name = url;
        int end = name.indexOf('?');
        if (end >= 0) {
            name = name.substring(0, end);
        }
        name = name.substring(name.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
        // The hex prefix is hashed from the full URL, query included, so the query still affects
        // the name through the prefix.
        return new File(getDirectory(), Integer.toHexString(url.hashCode()) + "_" + name).getPath();
    }

    public String getDirectory() {
        // Lives on shared external storage, not in app-private internal storage.
        return new File(Environment.getExternalStorageDirectory(), "Android/data/com.cyviria.spanishmo/cache/audio").getPath();
    }

    public void merge(AudioCacheMap other) {
        // Entries from other replace same-URL entries here; the CacheItem objects are shared by
        // reference, not copied.
        items.putAll(other.items);
    }

    static AudioCacheMap read(Context context, String fileName) throws IOException, JSONException {
        File file = context.getFileStreamPath(fileName);
        byte[] data = new byte[(int) file.length()];
        try (FileInputStream in = new FileInputStream(file)) {
            new java.io.DataInputStream(in).readFully(data);
        }
        JSONObject json = new JSONObject(new String(data, StandardCharsets.UTF_8));
        // A map read from disk has no listeners attached.
        AudioCacheMap map = new AudioCacheMap(null);
        for (java.util.Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            String url = keys.next();
            JSONObject entry = json.getJSONObject(url);
            CacheItem item = new CacheItem();
            // Missing fields fall back to an empty path, false, NONE and 0. A status name that is
            // not a CacheItem.Status constant makes valueOf throw.
            item.filename = entry.optString("filename", "");
            item.downloaded = entry.optBoolean("downloaded");
            item.status = CacheItem.Status.valueOf(entry.optString("status", "NONE"));
            item.progress = entry.optInt("progress");
            map.items.put(url, item);
        }
        return map;
    }

    void write(Context context, String fileName) throws IOException, JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            CacheItem item = entry.getValue();
            json.put(entry.getKey(), new JSONObject()
                    .put("filename", item.filename)
                    .put("downloaded", item.downloaded)
                    .put("status", item.status.name())
                    .put("progress", item.progress));
        }
        // MODE_PRIVATE overwrites any earlier file with the full current map.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
    }
}
