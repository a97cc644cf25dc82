/*
 * Runs an Android service that keeps a map of cached audio items for one named cache file,
 * downloads audio into it, and saves and loads that map by starting helper services. Requests
 * arrive as start intents in onStartCommand or as direct calls from bound clients. A download
 * marks its item QUEUED, puts the service in the foreground, starts FileDownloader and counts
 * itself in activeDownloads and pendingUrls. Four inner receivers take the local broadcasts of the
 * downloader, saver, loader and updater, update item status and re-broadcast AudioCache events.
 * When the last counted download ends, the map is saved if a status change is newer than the last
 * save, and the foreground notification is removed. onCreate must run first, because every
 * broadcast goes through the localBroadcaster it sets.
 */
package com.cyviria.spanishmo;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Name of the cache file whose map is active in cache. It is the default name for SAVE_CACHE
     * and LOAD_CACHE, and it is stamped on each download so the receivers can tell whether a
     * result belongs to the active map.
     */
    String currentFile = "";
    /**
     * URLs with a download in flight. The set is created on first use and set back to null
     * whenever it empties, so null means nothing is pending.
     */
    private Set<String> pendingUrls;
    /**
     * Stamped by mapListener on each status change and by loads. isChanged compares it with
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver reports SAVED for the name held in savingFile.
     */
    private long lastSaveTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;
    /**
     * Counts downloads started by download(). It drops on completion, cancel or error of a counted
     * URL and is clamped at zero. Reaching zero triggers saveCurrent and stopForeground.
     */
    private int activeDownloads;
    /**
     * Registry of maps keyed by cache file name, shared by all instances through the static field.
     * The ConcurrentHashMap is created lazily by registerMap.
     */
    private static Map<String,AudioCacheMap> cacheMaps;
    /**
     * Name of the save in progress; an empty string means no save is running. startSaver ignores a
     * second request for the same name until the saver answers.
     */
    private String savingFile;
    /**
     * Name of the load in progress; an empty string means idle. loadFile ignores a repeat request
     * for this name.
     */
    private String loadingFile;
    /**
     * A name to load once the current save reports back. It is cleared when loadFile starts that
     * name.
     */
    private String queuedFile = "";

    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * Set in onCreate. Every broadcast and receiver registration in this class goes through it.
     */
    android.support.v4.content.LocalBroadcastManager localBroadcaster;

    /**
     * When non-null, it receives every status change after the STATUS_CHANGE broadcast is sent.
     */
    private StatusListener clientListener;

    /**
     * Turns the result of removing an entry from the map into a DELETED broadcast, or into an
     * ERROR broadcast that carries the path.
     */
    private AudioCacheMap.RemovalListener removalListener = new AudioCacheMap.RemovalListener() {
        @Override
        public final void onRemoved(String fileName, String path, boolean isOK) {
            if (isOK) {
                broadcastDeleted(fileName, path);
            } else {
                broadcastErrorMessage(fileName, getString(R.string.unable_to_delete_file, path));
            }
        }
    };

    /**
     * The map that is currently active. setActiveFile and merge-and-delete loads replace it, and
     * onDestroy nulls it, so most public methods check it for null first.
     */
    AudioCacheMap cache = new AudioCacheMap(removalListener);

    /**
     * Attached to each map made active here. Stamping lastChangeTime makes the next saveCurrent
     * write the map. The status is sent as its enum name.
     */
    private StatusListener mapListener = new StatusListener() {
        @Override
        public void setStatus(String fileName, CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            Intent intent = new Intent();
            intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.cyviria.spanishmo.extra.STATUS", status.name());
            intent.putExtra("com.cyviria.spanishmo.extra.FILE", fileName);
            localBroadcaster.sendBroadcast(intent);
            if (clientListener != null) {
                clientListener.setStatus(fileName, status);
            }
        }
    };

    /**
     * Null or empty names are ignored. A null map removes the entry, so passing null unregisters a
     * name.
     */
    public static void registerMap(String fileName, AudioCacheMap cacheMap) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
        }

        // Reached only after the lazy creation above.
        if (cacheMaps == null) {
            return;
        }

        if (cacheMap != null) {
            cacheMaps.put(fileName,cacheMap);
        } else {
            cacheMaps.remove(fileName);
        }
    }

    /**
     * Returns null for a null or empty name, before any map is registered, or when nothing is
     * registered under that name.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        AudioCacheMap cacheMap;

        if (fileName == null || fileName.length() <= 0 || cacheMaps == null) {
            cacheMap = null;
        } else {
            cacheMap = cacheMaps.get(fileName);
        }

        return cacheMap;
    }

    /**
     * Sends an ERROR broadcast whose FILE extra holds the item URL or cache name, together with a
     * readable message.
     */
    final void broadcastErrorMessage(String fileName, String msg) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.spanishmo.extra.ERROR_MESSAGE", msg);
        intent.putExtra("com.cyviria.spanishmo.extra.FILE", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Receivers get the item's URL in FROM_URI and the removed file's location in TO_PATH.
     */
    final void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyviria.spanishmo.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Sends an ERROR broadcast without a message. FILE is an empty string, so receivers cannot tie
     * it to an item.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.spanishmo.extra.FILE", "");
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Uses the same extras as DELETED: the source URL and the local file path.
     */
    final void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", fromUri);
        intent.putExtra("com.cyviria.spanishmo.extra.TO_PATH", toPath);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * LOADED and CANCELLED use the FILENAME extra, which holds a cache file name, not an item URL.
     */
    final void broadcastLoaded(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.spanishmo.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    final void broadcastCancelled(String fileName) {
        Intent intent = new Intent();
        intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cyviria.spanishmo.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(intent);
    }

    /**
     * Writes the active map only when a status change is newer than the last completed save. It is
     * called when the download count reaches zero and from onDestroy.
     */
    private void saveCurrent() {
        if (isChanged()) {
            startSaver(currentFile, cache);
        }
    }

    /**
     * Example: a change stamped at 1000 and a save at 900 give true; after SAVED stamps 1200, it
     * gives false until the next change. Equal times count as unchanged.
     */
    private boolean isChanged() {
        return lastChangeTime > lastSaveTime;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a binder that wraps this service instance, so they can call the
        // AudioCacheApi methods directly.
        return new ServiceBinder<AudioCacheService>(this);
    }

    /**
     * Builds one builder on the "audio_cache" channel the first time it is needed and reuses it
     * afterwards. The notification is ongoing and alerts only once, so frequent PROGRESS updates
     * do not alert again. Values set by a caller stay on the shared builder for the next use.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Because this is a set, a URL added both by download() and by a DOWNLOADING broadcast appears
     * only once.
     */
    private void trackPending(String url) {
        if (pendingUrls == null) {
            pendingUrls = new android.support.v4.util.ArraySet<>();
        }
        pendingUrls.add(url);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before the receivers below are registered.
        localBroadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(Service.NOTIFICATION_SERVICE);

        // Notification channels exist only from API 26. On earlier versions NotificationCompat
        // ignores the channel id given to the builder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            // Low importance, hidden on the lock screen, with no badge, lights or vibration.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Makes sure the active map is a real map, not EMPTY, and attaches mapListener so status
        // changes are broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(removalListener);
        }
        cache.statusListener = mapListener;

        // Each receiver is registered only while its field is null. onDestroy unregisters each one
        // and nulls its field, so there is one registration per receiver.
        if (downloaderReceiver == null) {
            // Downloader events: started, finished, progress, cancelled and error.
            IntentFilter filter = new IntentFilter("com.cyviria.spanishmo.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cyviria.spanishmo.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cyviria.spanishmo.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cyviria.spanishmo.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cyviria.spanishmo.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcaster.registerReceiver(downloaderReceiver,filter);
            }
        }

        if (saverReceiver == null) {
            // Saver results. savingFile starts empty, meaning no save is pending.
            IntentFilter filter = new IntentFilter("com.cyviria.spanishmo.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cyviria.spanishmo.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cyviria.spanishmo.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcaster.registerReceiver(saverReceiver,filter);
                savingFile = "";
            }
        }

        if (loaderReceiver == null) {
            // Loader results. loadingFile starts empty, meaning no load is pending.
            IntentFilter filter = new IntentFilter("com.cyviria.spanishmo.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cyviria.spanishmo.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cyviria.spanishmo.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cyviria.spanishmo.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcaster.registerReceiver(loaderReceiver,filter);
                loadingFile = "";
            }
        }

        if (updaterReceiver == null) {
            // Updater results for downloads recorded in a cache file other than the active one.
            IntentFilter filter = new IntentFilter("com.cyviria.spanishmo.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cyviria.spanishmo.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cyviria.spanishmo.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcaster.registerReceiver(updaterReceiver,filter);
            }
        }
    }

    /**
     * Receivers are unregistered first, so no broadcast reaches a map after the service has let it
     * go. The listeners are then detached, because the map may stay in the static registry and
     * would otherwise keep calling into this stopped service.
     */
    @Override
    public void onDestroy() {

        if (downloaderReceiver != null) {
            localBroadcaster.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcaster.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFile = "";
        }

        if (loaderReceiver != null) {
            localBroadcaster.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFile = "";
        }

        if (updaterReceiver != null) {
            localBroadcaster.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Must run before cache is nulled, because startSaver reads cache and registers it for the
        // saver.
        saveCurrent();
        if (cache != null) {
            cache.statusListener = null;
            cache.removalListener = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Dispatches on the action. START and SET_ITEM do nothing here beyond starting the service.
     * START_NOT_STICKY tells the system not to recreate the service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        String action = intent.getAction();

        if (action.equals("com.cyviria.spanishmo.AudioCache.action.START")) {

        } else if (action.equals("com.cyviria.spanishmo.AudioCache.action.SAVE_CACHE")) {

            // An empty FILENAME falls back to currentFile. If both are empty, startSaver returns
            // without doing anything.
            String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }

            // With ONLY_IF_CHANGED, the save is skipped while isChanged is false. Without it, the
            // map is saved regardless.
            boolean onlyIfChanged = intent.getBooleanExtra("com.cyviria.spanishmo.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || isChanged()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.cyviria.spanishmo.AudioCache.action.LOAD_CACHE")) {

            // Same fallback to currentFile as for SAVE_CACHE. loadFile then ignores empty names
            // and a name that is already loading.
            String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    fileName = currentFile;
                }
            }
            loadFile(fileName);

        } else if (action.equals("com.cyviria.spanishmo.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.cyviria.spanishmo.AudioCache.action.DOWNLOAD")) {

            // The OVERWRITE extra becomes forceDownload. The optional PendingIntent is fired when
            // the file arrives, if AUTOPLAY is set.
            String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cyviria.spanishmo.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cyviria.spanishmo.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT");
            download(url, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.cyviria.spanishmo.AudioCache.action.DELETE")) {
            // Deletes the local copy of the item with this URL from the active map.
            deleteCachedFile(intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI"));
        }

        return START_NOT_STICKY;
    }

    /**
     * True only while the URL is in pendingUrls. It is false for null URLs and when the set is
     * null.
     */
    final boolean isDownloading(String url) {
        return pendingUrls != null && url != null && pendingUrls.contains(url);
    }

    /**
     * If no map is registered under fileName, a fresh map becomes active, is registered, and a
     * load is started. The loader's LOADED broadcast for the current name calls back here with
     * onlyOverride true. If by then a different map is registered under the name, the map built up
     * in the meantime is merged into it before switching. An already registered map gets this
     * service's listeners again.
     */
    final void setActiveFile(String fileName, final boolean onlyOverride) {
        AudioCacheMap thisMap = getCacheMap(fileName);
        if (thisMap == null) {
            cache = new AudioCacheMap(removalListener);
            cache.statusListener = mapListener;
            registerMap(fileName, cache);
            loadFile(fileName);
        } else {
            thisMap.removalListener = removalListener;
            thisMap.statusListener = mapListener;
            if (onlyOverride && cache != null && thisMap != cache) {
                thisMap.merge(cache);
            }
            cache = thisMap;
        }
        // currentFile is set last, so later LOADED broadcasts and download results for this name
        // count as current.
        currentFile = fileName;
    }

    /**
     * Saves the active map under the given name, whether or not anything changed.
     */
    final void saveCache(String fileName) {
        startSaver(fileName, cache);
    }

    /**
     * The map is registered under the name before the saver starts, so the registry holds the map
     * to be written. ContextCompat starts it as a foreground service on API 26 and later, and as a
     * plain service before that. A request for a different name replaces savingFile, so only the
     * last saver's result is acted on.
     */
    private void startSaver(String fileName, AudioCacheMap cacheMap) {

        if (fileName == null || fileName.length() <= 0 || cacheMap == null) {
            return;
        }

        // A second request for a name whose save has not yet reported back is dropped.
        if (fileName.equals(savingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheSaver.class);
        registerMap(fileName, cacheMap);
        intent.putExtra("com.cyviria.spanishmo.extra.FILENAME", fileName);
        savingFile = fileName;
        android.support.v4.content.ContextCompat.startForegroundService(this, intent);

    }

    /**
     * loadingFile is cleared only by the loader's replies: LOADED for the current name, CANCELLED,
     * FILE_NOT_FOUND or ERROR. Until then, requests for the same name are dropped.
     */
    final void loadFile(String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        if (fileName.equals(loadingFile)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("com.cyviria.spanishmo.extra.FILENAME", fileName);
        loadingFile = fileName;
        startService(intent);
        // Starting a queued name here means the saver receiver will not load it again.
        if (fileName.equals(queuedFile)) {
            queuedFile = "";
        }
    }

    /**
     * These accessors return false, an empty path or CacheItem.empty() while there is no active
     * map.
     */
    public final boolean isCached(String url) {
        return cache != null && cache.contains(url);
    }

    public final boolean hasFile(String url) {
        return cache != null && cache.hasFile(url);
    }

    public final String getFilePath(String url) {
        return cache != null ? cache.getFilePath(url) : "";
    }

    public final CacheItem getItem(String url) {
        return cache != null ? cache.getItem(url) : CacheItem.empty();
    }

    /**
     * Returns true when the URL is already pending, when the file is already on disk, or when a
     * download was started. Returns false when there is no active map, the URL is empty, or there
     * is no connectivity. forceDownload only skips the on-disk check.
     */
    public final boolean download(String url, boolean forceDownload, boolean autoPlay, PendingIntent autoPlayIntent) {

        if (isDownloading(url)) {
            return true;
        }

        if (cache == null ||
            url == null || url.length() <= 0) {
            return false;
        }

        // If the map has a path whose file no longer exists, the request falls through and
        // downloads again.
        if (!forceDownload && cache.hasFile(url)) {
            String filePath = cache.getFilePath(url);
            // A file found on disk is only reported: its status becomes READY, an ALREADY_IN_CACHE
            // broadcast is sent, and no foreground work starts.
            if (new File(filePath).exists()) {
                cache.setStatus(url, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.ALREADY_IN_CACHE");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", url);
                intent.putExtra("com.cyviria.spanishmo.extra.TO_PATH", filePath);
                localBroadcaster.sendBroadcast(intent);
                return true;
            }
        }

        if (!ConnectivityUtils.isConnected()) {
            return false;
        }

        // The service enters the foreground with the shared notification before the downloader
        // starts. Each started download adds one to the count, and the last one to finish removes
        // the notification.
        Notification notification = getNotificationBuilder().setContentText("").build();
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);

        cache.setStatus(url, CacheItem.Status.QUEUED);

        // The map's directory is created on demand; mkdirs leaves an existing directory unchanged.
        File parentFilePath = new File(cache.getDirectory());
        parentFilePath.mkdirs();

        // The path is stored in the map first, so TO_PATH is read back from the map and matches
        // what DOWNLOADED later reports.
        String filePath = cache.createFilePath(url);
        cache.setFilePath(url, filePath);
        Intent intent = new Intent(this, FileDownloader.class);
        intent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", url);
        intent.putExtra("com.cyviria.spanishmo.extra.TO_PATH", cache.getFilePath(url));
        intent.putExtra("com.cyviria.spanishmo.extra.ACCEPT_HEADER", "audio/*");
        intent.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY", autoPlay);
        // Lets the receivers tell whether the result still belongs to the active map, or whether
        // the updater must record it in another cache file.
        intent.putExtra("com.cyviria.spanishmo.extra.AUDIO_CACHE_FILENAME", currentFile);
        intent.putExtra("com.cyviria.spanishmo.extra.TIMESTAMP", System.currentTimeMillis());

        if (autoPlayIntent != null) {
            intent.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT", autoPlayIntent);
        }

        // The downloader always gets OVERWRITE as false; forceDownload only bypassed the cache
        // check above.
        intent.putExtra("com.cyviria.spanishmo.extra.OVERWRITE", false);
        // text/html is the only MIME type listed as unacceptable for this download.
        ArrayList<String> unacceptable = new ArrayList<String>();
        unacceptable.add("text/html");
        intent.putStringArrayListExtra("com.cyviria.spanishmo.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);

        startService(intent);
        // From here on, repeated calls for this URL return true at the first check, without
        // starting another download.
        trackPending(url);

        return true;
    }

    /**
     * A cache-respecting download with no autoplay.
     */
    public final boolean downloadDefault(String url) {
        return download(url, false, false, null);
    }

    /**
     * Returns false when there is no active map, the URL is empty, or the item has no file.
     * Otherwise it returns true: the delete has been started or the entry already reset, not
     * necessarily finished. An empty stored path changes nothing.
     */
    public final boolean deleteCachedFile(final String url) {
        if (cache == null ||
            url == null || url.length() <= 0) {
            return false;
        }

        if (!cache.hasFile(url)) {
            return false;
        }
        final String filePath = cache.getFilePath(url);
        if (filePath == null || filePath.length() <= 0) {
            return true;
        }
        if (new File(filePath).exists()) {
            // The delete runs on FileDeleteTask. Only its callback marks the entry not cached,
            // sets READY and broadcasts, or reports the failure with the path.
            FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public final void onDeleted(boolean result) {
                    if (result) {
                        cache.setCached(url, false);
                        cache.setStatus(url, CacheItem.Status.READY);
                        broadcastDeleted(url,filePath);
                    } else {
                        broadcastErrorMessage(url,getString(R.string.unable_to_delete_file, filePath));
                    }
                }
            });
            deleter.execute(filePath);
            return true;
        } else {
            // The file is already gone, so the entry is reset at once and no DELETED broadcast is
            // sent.
            cache.setCached(url, false);
            cache.setStatus(url, CacheItem.Status.READY);
        }

        return true;
    }

    /**
     * These setters pass through to the active map and do nothing while there is none.
     */
    public final void setStatus(String url, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(url, status);
        }
    }

    public final void setProgress(String url, int progress) {
        if (cache != null) {
            cache.setProgress(url, progress);
        }
    }

    public final void setSaved(String url, boolean saved) {
        if (cache != null) {
            cache.setCached(url, saved);
        }
    }

    /**
     * Reads a flag stored under "notfound_" plus the name in the private "AudioCacheService"
     * preferences. An empty name gives false.
     */
    static boolean isMarkedNotFound(Context context, String fileName) {

        boolean value = false;

        if (fileName.length() <= 0) {
            return value;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            value = prefs.getBoolean("notfound_" + fileName, false);
        }

        return value;
    }

    /**
     * Sets the flag read by isMarkedNotFound. apply writes to disk asynchronously, but the
     * in-memory preferences change at once.
     */
    private static void markNotFound(Context context, String fileName) {
        if (fileName == null || fileName.length() <= 0) {
            return;
        }

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + fileName,true);
                editor.apply();
            }
        }
        return;
    }

    /**
     * Returning true makes the system call onRebind when clients bind again after all have
     * unbound.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        return true;
    }

    /**
     * Handles downloader broadcasts. A result is current when its AUDIO_CACHE_FILENAME equals
     * currentFile. Results for other cache files are still handled when the active map contains
     * the URL, and are ignored otherwise.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            boolean isCurrent = false;

            String cacheFilename = intent.getStringExtra("com.cyviria.spanishmo.extra.AUDIO_CACHE_FILENAME");
            if (cacheFilename != null && cacheFilename.equals(currentFile)) {
                isCurrent = true;
            }

            if ("com.cyviria.spanishmo.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // Ignored when the download belongs to another cache file and the active map does
                // not know the URL.
                if (!isCurrent && !cache.contains(url)) {
                    return;
                }

                String toPath = intent.getStringExtra("com.cyviria.spanishmo.extra.TO_PATH");
                // Re-adding to pendingUrls is harmless, since it is a set. The event is then
                // relayed as the service's own DOWNLOADING broadcast.
                cache.setStatus(url, CacheItem.Status.DOWNLOADING);
                trackPending(url);

                Intent newIntent = new Intent();
                newIntent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.DOWNLOADING");
                newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                newIntent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", url);
                newIntent.putExtra("com.cyviria.spanishmo.extra.TO_PATH", toPath);
                localBroadcaster.sendBroadcast(newIntent);
                return;

            } else if ("com.cyviria.spanishmo.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // The result is recorded in the active map when it is current or the map knows the
                // URL.
                if (isCurrent || cache.contains(url)) {

                    String toPath = intent.getStringExtra("com.cyviria.spanishmo.extra.TO_PATH");
                    cache.setCached(url, true);
                    cache.setStatus(url, CacheItem.Status.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.cyviria.spanishmo.extra.AUTOPLAY", false);

                    // A PendingIntent that was cancelled in the meantime is skipped without error.
                    if (autoPlay) {

                        PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT");

                        if (autoPlayIntent != null) {
                            try {
                                autoPlayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {

                            }
                        }
                    }

                    // Must be read before the URL leaves pendingUrls, because removing it makes
                    // isDownloading false.
                    boolean wasDownloading = isCurrent || isDownloading(url);

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(url, toPath);

                    // Only counted downloads lower the count. Example: with two active, the first
                    // finish leaves 1 and stays in the foreground. The second reaches 0, saves if
                    // changed, and removes the notification.
                    if (wasDownloading) {
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrent();
                            AudioCacheService.this.stopForeground(true);
                        }
                    }
                }

                // Downloads that belong to another cache file are recorded in that file by the updater
                if (!isCurrent) {
                    // This branch runs for every non-current result, even when the active map also
                    // knew the URL above.
                    String toPath = intent.getStringExtra("com.cyviria.spanishmo.extra.TO_PATH");
                    if (cacheFilename != null && cacheFilename.length() > 0 &&
                        url != null && url.length() > 0 &&
                        toPath != null && toPath.length() > 0) {
                        // All the downloader's extras are copied, including AUTOPLAY and
                        // AUTOPLAY_INTENT. KEY and PATH are then added, which the updater receiver
                        // reads back.
                        Intent newIntent = new Intent("com.cyviria.spanishmo.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                        if (intent != null) {
                            newIntent.putExtras(intent.getExtras());
                        }
                        newIntent.putExtra("com.cyviria.spanishmo.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                        newIntent.putExtra("com.cyviria.spanishmo.extra.KEY", url);
                        newIntent.putExtra("com.cyviria.spanishmo.extra.PATH", toPath);
                        android.support.v4.content.ContextCompat.startForegroundService(AudioCacheService.this, newIntent);
                    }
                }

                return;

            } else if ("com.cyviria.spanishmo.FileDownloader.broadcast.PROGRESS".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!isCurrent && !cache.contains(url)) {
                    return;
                }

                // Progress only updates the notification. The item's status in the map is left
                // unchanged.
                long progress = intent.getLongExtra("com.cyviria.spanishmo.extra.PROGRESS_BYTES", 0);
                long total = intent.getLongExtra("com.cyviria.spanishmo.extra.TOTAL_BYTES", 0);
                String fileName = "";
                String path = intent.getStringExtra("com.cyviria.spanishmo.extra.TO_PATH");

                // The displayed name is the text after the last '/', or after the last '\\' if
                // there is no '/'. For example, "/data/audio/a.mp3" gives "a.mp3". A path with no
                // separator is shown whole, and a null path shows an empty name.
                if (path != null) {
                    int index = path.lastIndexOf('/');
                    if (index < 0) {
                        index = path.lastIndexOf('\\');
                    }
                    if (index >= 0) {
                        fileName = path.substring(index + 1);
                    } else {
                        fileName = path;
                    }
                }

                Notification notification = getNotificationBuilder()
                        .setContentText(fileName)
                        .setProgress((int) total, (int) progress, false)
                        .build();
                // Reuses the id passed to startForeground, so the foreground notification is
                // updated in place.
                notificationManager.notify(R.id.audio_download_notification, notification);

                return;

            } else if ("com.cyviria.spanishmo.FileDownloader.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!isCurrent && !cache.contains(url)) {
                    return;
                }

                // The status becomes CANCELLED. A counted download is then released exactly as on
                // DOWNLOADED, but without a broadcast.
                cache.setStatus(url, CacheItem.Status.CANCELLED);

                if (isCurrent || isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

                return;

            } else if ("com.cyviria.spanishmo.FileDownloader.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI");

                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!isCurrent && !cache.contains(url)) {
                    return;
                }

                // The status becomes ERROR. Clients get the downloader's message when one is
                // present, otherwise the message-less error with an empty FILE.
                cache.setStatus(url, CacheItem.Status.ERROR);

                String message = intent.getStringExtra("com.cyviria.spanishmo.extra.ERROR_MESSAGE");

                if (message != null && message.length() > 0) {
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.ERROR");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cyviria.spanishmo.extra.ERROR_MESSAGE", message);
                    newIntent.putExtra("com.cyviria.spanishmo.extra.FILE", url);
                    localBroadcaster.sendBroadcast(newIntent);
                } else {
                    broadcastError();
                }

                // Same release of the pending URL and the foreground count as for a cancelled
                // download.
                if (isCurrent || isDownloading(url)) {
                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                }

                return;
            }
        }
    }

    /**
     * Acts only on saver results for the name in savingFile; results from older saves are ignored.
     * Each accepted outcome clears savingFile and then starts the queued load, if any. Only SAVED
     * stamps lastSaveTime, so after a cancel or error isChanged stays true and a later save is
     * attempted.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyviria.spanishmo.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String mapName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                if (mapName != null && mapName.equals(savingFile)) {
                    lastSaveTime = System.currentTimeMillis();
                    Intent newIntent = new Intent();
                    newIntent.setAction("com.cyviria.spanishmo.AudioCache.broadcast.SAVED");
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra("com.cyviria.spanishmo.extra.FILENAME", mapName);
                    localBroadcaster.sendBroadcast(newIntent);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

                return;

            } else if ("com.cyviria.spanishmo.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String mapName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                if (mapName != null && mapName.equals(savingFile)) {
                    broadcastCancelled(mapName);
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

                return;

            } else if ("com.cyviria.spanishmo.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String mapName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                if (mapName != null && mapName.equals(savingFile)) {
                    broadcastError();
                    savingFile = "";
                    if (queuedFile != null && queuedFile.length() > 0) {
                        loadFile(queuedFile);
                        queuedFile = "";
                    }
                }

                return;
            }
        }
    }

    /**
     * Handles loader results. A load with MERGE_AND_DELETE folds another cache file into the
     * active map. A plain load activates the map for currentFile.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyviria.spanishmo.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                if (fileName == null || fileName.length() <= 0) {
                    return;
                }

                // A merge load is skipped when fileName is the current file or no map is
                // registered under it. Otherwise the current map's entries are merged into the
                // registered map, which becomes active under currentFile. The source file is then
                // deleted, flagged as not found and dropped from the registry. loadingFile is not
                // cleared on this path.
                if (intent.getBooleanExtra("com.cyviria.spanishmo.extra.MERGE_AND_DELETE", false)) {
                    boolean isOK = false;
                    if (fileName.length() > 0 &&
                        !fileName.equals(currentFile)) {
                        AudioCacheMap newMap = getCacheMap(fileName);
                        if (newMap != null) {
                            newMap.removalListener = removalListener;
                            newMap.statusListener = mapListener;
                            if (newMap != cache && cache != null) {
                                newMap.merge(cache);
                            }
                            cache = newMap;
                            registerMap(currentFile, cache);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory.
                            File file = getFileStreamPath(fileName);
                            String path = file.getAbsolutePath();
                            if (file.exists()) {
                                FileDeleteTask deleter = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                    @Override
                                    public final void onDeleted(boolean result) {
                                        if (result) {
                                            broadcastDeleted(fileName,path);
                                        } else {
                                            broadcastErrorMessage(fileName,getString(R.string.unable_to_delete_file, path));
                                        }
                                    }
                                });
                                deleter.execute(path);
                            }
                            // From now on isMarkedNotFound reports true for this name.
                            markNotFound(AudioCacheService.this, fileName);
                            if (cacheMaps != null) {
                                cacheMaps.remove(fileName);
                            }
                            isOK = true;
                        }
                    }
                    if (isOK) {
                        // Stamping the time makes the merged map count as changed, so the next
                        // saveCurrent writes it.
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                    }
                    return;
                } else {

                    // A plain load is applied only to the current name. setActiveFile with
                    // onlyOverride true merges in anything recorded while the load ran.
                    if (fileName.equals(currentFile)) {
                        setActiveFile(fileName, true);

                        if (fileName.equals(queuedFile)) {
                            queuedFile = "";
                        }

                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);

                        loadingFile = "";
                    }
                }

                return;

            } else if ("com.cyviria.spanishmo.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                // Replies are accepted only for the name in loadingFile; replies for older loads
                // are ignored.
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastCancelled(fileName);
                    loadingFile = "";
                }

                return;

            } else if ("com.cyviria.spanishmo.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                // For a merge load, a missing file is only flagged as not found. No error is
                // broadcast and loadingFile is left unchanged.
                if (intent.getBooleanExtra("com.cyviria.spanishmo.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;

            } else if ("com.cyviria.spanishmo.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String fileName = intent.getStringExtra("com.cyviria.spanishmo.extra.FILENAME");
                // Errors from merge loads are dropped without a broadcast.
                if (intent.getBooleanExtra("com.cyviria.spanishmo.extra.MERGE_AND_DELETE", false)) {
                    return;
                }
                if (fileName != null && fileName.equals(loadingFile)) {
                    broadcastError();
                    loadingFile = "";
                }

                return;
            }
        }
    }

    /**
     * Handles results from the updater that records downloads belonging to cache files other than
     * the active one. Example: a download starts while "a" is active, and the user switches to
     * "b", whose map lacks the URL. DOWNLOADED then leaves the URL pending and the count
     * unchanged, and the SAVED here releases both.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.cyviria.spanishmo.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.KEY");

                if (url == null || url.length() <= 0) {
                    return;
                }

                String toPath = intent.getStringExtra("com.cyviria.spanishmo.extra.PATH");
                boolean autoPlay = intent.getBooleanExtra("com.cyviria.spanishmo.extra.AUTOPLAY", false);

                // Autoplay fires here because the copied downloader extras carry AUTOPLAY and
                // AUTOPLAY_INTENT.
                if (autoPlay) {

                    PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT");

                    if (autoPlayIntent != null) {
                        try {
                            autoPlayIntent.send();
                        } catch (PendingIntent.CanceledException ex) {

                        }
                    }
                }

                // If the URL was already released by the downloader receiver, only the DOWNLOADED
                // broadcast below is sent.
                boolean wasDownloading = isDownloading(url);

                if (wasDownloading) {

                    if (pendingUrls != null) {
                        pendingUrls.remove(url);
                        if (pendingUrls.isEmpty()) {
                            pendingUrls = null;
                        }
                    }

                    broadcastDownloaded(url, toPath);
                    activeDownloads--;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrent();
                        AudioCacheService.this.stopForeground(true);
                    }
                    return;
                }

                broadcastDownloaded(url, toPath);

            } else if ("com.cyviria.spanishmo.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.KEY");

                if (url == null || url.length() <= 0) {
                    return;
                }

                // Cancel and error replies only release a pending URL and the foreground count.
                // Clients receive no broadcast for them.
                if (!isDownloading(url)) {
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }
                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    AudioCacheService.this.stopForeground(true);
                }

                return;

            } else if ("com.cyviria.spanishmo.AudioCacheUpdater.broadcast.ERROR".equals(action)) {

                String url = intent.getStringExtra("com.cyviria.spanishmo.extra.KEY");

                if (url == null || url.length() <= 0) {
                    return;
                }

                if (!isDownloading(url)) {
                    return;
                }

                if (pendingUrls != null) {
                    pendingUrls.remove(url);
                    if (pendingUrls.isEmpty()) {
                        pendingUrls = null;
                    }
                }

                activeDownloads--;
                if (activeDownloads <= 0) {
                    activeDownloads = 0;
                    saveCurrent();
                    AudioCacheService.this.stopForeground(true);
                }

                return;
            }
        }
    }
}
