/*
 * Drives AudioCacheService and FileDownloader end to end under Robolectric against a local HTTP
 * server, checking the broadcasts the cache sends through LocalBroadcastManager. setUp starts the
 * server with three handlers: a 16-byte MP3 body, an HTML answer on an .mp3 path, and a body that
 * stalls halfway until the release latch opens. It then registers one receiver that records every
 * AudioCache broadcast into received, and obtains the service from AndroidHost. Each test sends
 * start intents, pumps the host until the broadcast it wants shows up, and asserts on intent
 * extras, files on disk and the cache map. tearDown opens the latch, stops the server and hands
 * registerMap null for test_cache.dat.
 */
package com.cyviria.spanishmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Gives the tests the application (host.app), the service instance and the pump and pumpUntil
     * calls that every wait goes through.
     */
    private final AndroidHost host = new AndroidHost();
    /**
     * Every broadcast the receiver from setUp catches, in arrival order; awaitBroadcast and
     * statuses search it, and activate clears it.
     */
    private final List<Intent> received = new ArrayList<>();
    /**
     * Holds the /slow.mp3 handler after its first 10000 bytes; the cancel test counts it down
     * after sending CANCEL, and tearDown counts it down too so a handler still waiting can return.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;
    private AudioCacheService service;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the OS pick a free port, which url() reads back from getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/lesson.mp3", exchange -> {
            // These 16 ASCII bytes are the file length the download test expects.
            byte[] body = "ID3 lesson audio".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/page.mp3", exchange -> {
            // Declares text/html although the path ends in .mp3; the test expects the service to
            // end in ERROR with no file, and the declared length 6 matches "<html>".
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("<html>".getBytes());
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // Announces 20000 bytes but sends only half before blocking, so the download stays in
            // DOWNLOADING until the latch opens.
            exchange.sendResponseHeaders(200, 20000);
            OutputStream out = exchange.getResponseBody();
            out.write(new byte[10000]);
            out.flush();
            try {
                release.await();
                out.write(new byte[10000]);
            } catch (Exception ex) {
                // the client went away
            }
            exchange.close();
        });
        server.start();

        IntentFilter filter = new IntentFilter();
        // Only these actions reach received, so awaitBroadcast can never see an action that is
        // left off this list.
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED", "LOADED"}) {
            filter.addAction("com.cyviria.spanishmo.AudioCache.broadcast." + action);
        }
        // A filter matches an intent only if all of the intent's categories are in the filter, so
        // this lets broadcasts that carry CATEGORY_DEFAULT through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        // The receiver is registered first, so broadcasts sent while the service is created are
        // already recorded.
        service = host.service(AudioCacheService.class);
    }

    @After
    public void tearDown() {
        // Opens the latch before server.stop(0) so a /slow.mp3 handler still blocked in await can
        // finish.
        release.countDown();
        server.stop(0);
        AudioCacheService.registerMap("test_cache.dat", null);
    }

    private String url(String path) {
        // Builds the full URL with the server's real port; statuses() and the cache lookups
        // compare against this exact string.
        return "http://audio.spanishmo.example:" + server.getAddress().getPort() + path;
    }

    /**
     * Starts AudioCacheService with an action suffix such as DOWNLOAD or DELETE and the URL in
     * FROM_URI; tests that need more extras build their own intent.
     */
    private void send(String action, String url) {
        host.app.startService(new Intent("com.cyviria.spanishmo.AudioCache.action." + action, null, host.app, AudioCacheService.class)
                .putExtra("com.cyviria.spanishmo.extra.FROM_URI", url));
    }

    /**
     * Pumps until received holds an intent with the full action, then returns the first such
     * intent; an earlier match always wins, which is why tests clear received before asking for
     * the same action again.
     */
    private Intent awaitBroadcast(String action) {
        String full = "com.cyviria.spanishmo.AudioCache.broadcast." + action;
        host.pumpUntil(() -> received.stream().anyMatch(i -> full.equals(i.getAction())));
        return received.stream().filter(i -> full.equals(i.getAction())).findFirst().get();
    }

    /**
     * Collects the STATUS extra of each STATUS_CHANGE whose FILE extra equals url, in arrival
     * order; a finished download gives QUEUED, DOWNLOADING, DOWNLOADED.
     */
    private List<String> statuses(String url) {
        List<String> result = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().endsWith("STATUS_CHANGE") && url.equals(intent.getStringExtra("com.cyviria.spanishmo.extra.FILE"))) {
                result.add(intent.getStringExtra("com.cyviria.spanishmo.extra.STATUS"));
            }
        }
        return result;
    }

    /**
     * Pumps after setActiveFile so its work runs, then clears received so broadcasts from the
     * switch cannot satisfy later awaits.
     */
    private void activate(String fileName) {
        service.setActiveFile(fileName, false);
        host.pump();
        received.clear();
    }

    @Test
    public void downloadLandsInCacheIsSavedAndAutoPlays() throws Exception {
        activate("test_cache.dat");
        String url = url("/lesson.mp3");
        // With AUTOPLAY true the service is expected to fire this pending broadcast, which is
        // checked below as the first intent in the application shadow's global broadcast list.
        PendingIntent autoPlay = PendingIntent.getBroadcast(host.app, 1, new Intent("test.AUTOPLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(new Intent("com.cyviria.spanishmo.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra("com.cyviria.spanishmo.extra.FROM_URI", url)
                .putExtra("com.cyviria.spanishmo.extra.AUTOPLAY", true)
                .putExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT", autoPlay));

        Intent downloaded = awaitBroadcast("DOWNLOADED");
        String path = downloaded.getStringExtra("com.cyviria.spanishmo.extra.TO_PATH");
        assertEquals(url, downloaded.getStringExtra("com.cyviria.spanishmo.extra.FROM_URI"));
        // The file must sit under the cache directory and hold exactly the 16 bytes that were
        // served.
        assertTrue(path.startsWith(service.cache.getDirectory()));
        assertEquals(16, new File(path).length());
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(url));
        assertEquals("test.AUTOPLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());

        // The SAVED broadcast has to arrive before test_cache.dat is read back from disk to look
        // for the URL.
        awaitBroadcast("SAVED");
        assertTrue(AudioCacheMap.read(host.app, "test_cache.dat").hasFile(url));

        // A second DOWNLOAD of the same URL must answer ALREADY_IN_CACHE with the same path and
        // start no foreground download, so the service shadow records no foreground notification.
        send("DOWNLOAD", url);
        assertEquals(path, awaitBroadcast("ALREADY_IN_CACHE").getStringExtra("com.cyviria.spanishmo.extra.TO_PATH"));
        assertNull("no download runs, so no download notification", shadowOf(service).getLastForegroundNotification());
    }

    @Test
    public void htmlAnswerEndsInError() {
        activate("test_cache.dat");
        String url = url("/page.mp3");
        send("DOWNLOAD", url);

        awaitBroadcast("ERROR");
        assertEquals(CacheItem.Status.ERROR, service.cache.getStatus(url));
        assertFalse(service.hasFile(url));
    }

    @Test
    public void deleteRemovesTheCachedFile() throws Exception {
        activate("test_cache.dat");
        String url = url("/lesson.mp3");
        // Builds a cached entry by hand: an empty file at the path the cache would choose,
        // recorded as the entry's path and marked saved, so DELETE has a file to remove without
        // any download.
        File file = new File(service.cache.createFilePath(url));
        file.getParentFile().mkdirs();
        file.createNewFile();
        service.cache.setFilePath(url, file.getPath());
        service.setSaved(url, true);

        send("DELETE", url);

        assertEquals(file.getPath(), awaitBroadcast("DELETED").getStringExtra("com.cyviria.spanishmo.extra.TO_PATH"));
        assertFalse(file.exists());
        assertFalse(service.hasFile(url));
    }

    @Test
    public void savedCacheLoadsBackInANewServiceAndMissingFileIsAnError() throws Exception {
        activate("test_cache.dat");
        // This PAUSED entry, for a URL that was never downloaded, must come back from the saved
        // file with the same status.
        service.setStatus("http://audio.spanishmo.example/a.mp3", CacheItem.Status.PAUSED);
        host.app.startService(new Intent("com.cyviria.spanishmo.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra("com.cyviria.spanishmo.extra.FILENAME", "test_cache.dat"));
        awaitBroadcast("SAVED");

        AudioCacheService.registerMap("test_cache.dat", null);
        // A second service built straight from Robolectric; currentFile is set by hand and
        // onStartCommand is called directly rather than through startService.
        AudioCacheService fresh = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        fresh.currentFile = "test_cache.dat";
        fresh.onStartCommand(new Intent("com.cyviria.spanishmo.AudioCache.action.LOAD_CACHE")
                .putExtra("com.cyviria.spanishmo.extra.FILENAME", "test_cache.dat"), 0, 1);
        awaitBroadcast("LOADED");
        assertEquals(CacheItem.Status.PAUSED, fresh.getItem("http://audio.spanishmo.example/a.mp3").status);

        received.clear();
        // Loading a file that does not exist must broadcast ERROR with an empty FILE extra;
        // received was cleared first, so only this load's broadcasts are searched.
        fresh.onStartCommand(new Intent("com.cyviria.spanishmo.AudioCache.action.LOAD_CACHE")
                .putExtra("com.cyviria.spanishmo.extra.FILENAME", "missing.dat"), 0, 2);
        assertEquals("", awaitBroadcast("ERROR").getStringExtra("com.cyviria.spanishmo.extra.FILE"));
    }

    @Test
    public void cancelStopsARunningDownload() {
        activate("test_cache.dat");
        String url = url("/slow.mp3");
        send("DOWNLOAD", url);
        // Waits until the status reaches DOWNLOADING while the handler is blocked on release after
        // the first half of the body.
        host.pumpUntil(() -> statuses(url).contains("DOWNLOADING"));

        // CANCEL goes to FileDownloader, keyed by the URL and a current timestamp, and is pumped
        // before the latch opens so it lands while the transfer is still stalled.
        host.app.startService(new Intent("com.cyviria.spanishmo.FileDownloader.action.CANCEL", null, host.app, FileDownloader.class)
                .putExtra("com.cyviria.spanishmo.extra.FROM_URI", url)
                .putExtra("com.cyviria.spanishmo.extra.TIMESTAMP", System.currentTimeMillis()));
        host.pump();
        release.countDown();

        host.pumpUntil(() -> statuses(url).contains("CANCELLED"));
        // A cancelled download must leave no file at the entry's path.
        assertFalse(new File(service.cache.getFilePath(url)).exists());
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        activate("test_cache.dat");
        String url = url("/lesson.mp3");
        String path = service.cache.createFilePath(url);
        // Starts FileDownloader directly, naming other_cache.dat instead of the active
        // test_cache.dat; the entry must land in other_cache.dat, and the active service must not
        // report the URL as cached.
        host.app.startService(new Intent(host.app, FileDownloader.class)
                .putExtra("com.cyviria.spanishmo.extra.FROM_URI", url)
                .putExtra("com.cyviria.spanishmo.extra.TO_PATH", path)
                .putExtra("com.cyviria.spanishmo.extra.AUDIO_CACHE_FILENAME", "other_cache.dat"));

        assertEquals(path, awaitBroadcast("DOWNLOADED").getStringExtra("com.cyviria.spanishmo.extra.TO_PATH"));
        AudioCacheMap other = AudioCacheMap.read(host.app, "other_cache.dat");
        assertTrue(other.hasFile(url));
        assertEquals(path, other.getFilePath(url));
        assertFalse(service.isCached(url));
    }

    @Test
    public void replacingAnEntrysFileDeletesTheOldOneAndTellsTheListener() throws Exception {
        List<String> removed = new ArrayList<>();
        // The listener receives the entry name, the old path and a boolean (true here) for each
        // file removal, and the test records each call as one string.
        AudioCacheMap map = new AudioCacheMap((name, path, ok) -> removed.add(name + " " + path + " " + ok));
        File old = new File(host.app.getCacheDir(), "old.mp3");
        old.createNewFile();
        map.setFilePath("u", old.getPath());
        // Setting the same path a second time must not count as a replacement, so nothing is
        // removed.
        map.setFilePath("u", old.getPath());
        assertTrue(removed.isEmpty());

        // A different path deletes the old file and reports "u", the old path and true; the entry
        // then has no file until setCached marks it.
        map.setFilePath("u", "/elsewhere/new.mp3");
        assertEquals(List.of("u " + old.getPath() + " true"), removed);
        assertFalse(old.exists());
        assertFalse(map.hasFile("u"));
        map.setCached("u", true);
        assertTrue(map.hasFile("u"));
    }
}
