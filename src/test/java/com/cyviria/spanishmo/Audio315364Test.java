package com.cyviria.spanishmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuffColorFilter;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toolbar;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class Audio315364Test {

    /**
     * The third row's track; tests key tags and playback errors on this exact string.
     */
    static final String EPISODE3 = "http://audio.spanishmo.example/episodes/episode03_at_the_market.mp3";

    /**
     * Tracks last 90000 ms and become ready 100 ms after prepare, so positions below run 100 ms
     * behind looper time.
     */
    final AndroidHost host = new AndroidHost().media(90000)
            .bindable("com.cyviria.spanishmo.audio.action.START", AudioService.class)
            .bindable("com.cyviria.spanishmo.AudioCache.action.START", AudioCacheService.class);
    ActivityController<Audio315364> controller;
    Audio315364 activity;

    @Before
    public void freshProcess() {
        // Both cache file names start each test with no registered map, as in a freshly started
        // process.
        AudioCacheService.registerMap("audio_cache.dat", null);
        AudioCacheService.registerMap("Audio315364_cache.dat", null);
    }

    Audio315364 launch() {
        // setup() runs create, start and resume; the services' start intents wait until pump().
        controller = Robolectric.buildActivity(Audio315364.class).setup();
        activity = controller.get();
        return activity;
    }

    void start() {
        launch();
        host.pump();
    }

    void close() {
        // Lifecycle order: pause, stop, destroy.
        controller.pause().stop().destroy();
        host.pump();
    }

    /** The user leaves the screen for another app and comes back to it. */
    void leaveAndReturn() {
        controller.pause().stop();
        host.pump();
        // Same activity instance, so nothing is created again.
        controller.restart().resume();
        host.pump();
    }

    void idle(long milliseconds) {
        // Moves the looper clock forward, then delivers any starts posted in that time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(milliseconds));
        host.pump();
    }

    String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    RecyclerView list() {
        return activity.findViewById(R.id.recycler);
    }

    View row(int position) {
        // A fresh row from the adapter with no view to reuse, so it shows the adapter's state at
        // this moment.
        return list().getAdapter().getView(position, null, list());
    }

    String rowTitle(int position) {
        return ((TextView) row(position).findViewById(R.id.item_title)).getText().toString();
    }

    void tap(int position) {
        row(position).performClick();
        host.pump();
    }

    void click(int id) {
        activity.findViewById(id).performClick();
        host.pump();
    }

    MenuItem menuItem(int id) {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(id);
    }

    void choose(int id) {
        // Calls the activity's menu handler directly, as a toolbar tap would.
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menuItem(id));
        host.pump();
    }

    /** Long-presses a row and chooses the entry of its context menu. */
    void chooseForTrack(int position, String entry) {
        // Scrolls the row into view; children exist only for visible rows, so the index is
        // relative to the first visible one.
        list().setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        list().getChildAt(position - list().getFirstVisiblePosition()).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        ListAdapter entries = menu.getListView().getAdapter();
        // Clicks every entry whose label matches; an absent label clicks nothing and does not
        // fail.
        for (int i = 0; i < entries.getCount(); i++) {
            if (entries.getItem(i).toString().equals(entry)) {
                shadowOf(menu).clickOnItem(i);
            }
        }
        host.pump();
    }

    AudioService player() {
        return host.service(AudioService.class);
    }

    int createdFrom(int id) {
        // The resource the button's image was created from.
        return shadowOf(((ImageButton) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    int filterColor(int id) {
        // The button must carry a PorterDuffColorFilter, or the cast fails.
        return ((PorterDuffColorFilter) ((ImageButton) activity.findViewById(id)).getColorFilter()).getColor();
    }

    @Test
    public void startShowsTheExpandedPlaylistAndTheNextStartLoadsIt() throws Exception {
        // Saved before launch, so the indicators must read these modes at start.
        host.app.getSharedPreferences("com.cyviria.spanishmo.AudioActivity", Context.MODE_PRIVATE).edit()
                .putString("REPEAT_MODE", "ONE_TRACK").putString("PLAYLIST_MODE", "SHUFFLE").commit();
        launch();
        assertEquals("Spanish Lessons", ((Toolbar) activity.findViewById(R.id.toolbar)).getTitle());
        // Before pump no service is connected, so the screen shows its defaults.
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("0:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));

        host.pump();
        assertEquals(6, list().getAdapter().getCount());
        String[] titles = {"Lesson 1: Greetings", "Lesson 2: Numbers", "Episode 3: At the market",
                "Episode 4: Travelling by train", "Episode 5: At the restaurant", "Radio Spanish Mo"};
        for (int i = 0; i < titles.length; i++) {
            assertEquals(titles[i], rowTitle(i));
        }
        assertEquals("Two more episodes.", ((TextView) row(3).findViewById(R.id.item_description)).getText().toString());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));
        assertEquals(0xFFFFFFFF, filterColor(R.id.indicator_shuffle));
        // a launch starts the first lesson
        assertEquals("Lesson 1: Greetings", text(R.id.track_title));

        // After close, item 1's saved title is changed; seeing it on the next start shows the
        // playlist was read from this file.
        close();
        File saved = host.app.getFileStreamPath("Audio315364_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_8));
        json.getJSONArray("items").getJSONObject(1).put("title", "Lesson 2: Los números");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write(json.toString().getBytes(StandardCharsets.UTF_8));
        }
        start();
        assertEquals("Lesson 2: Los números", rowTitle(1));
        assertEquals(6, list().getAdapter().getCount());
    }

    @Test
    @Config(qualifiers = "tr")
    public void aPhoneInTurkishReadsTheTrackTypes() {
        start();
        assertEquals(6, list().getAdapter().getCount());
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.setTracks(new String[] {"a.wav"}, new String[] {"a"}, new String[] {""}, new String[] {"audio"});
        assertEquals(AudioItem.Type.AUDIO, builder.build().getItem(0).type);
    }

    @Test
    public void tappedTrackPlaysAndTheNextFollowsAtItsEnd() {
        start();
        tap(1);
        // 200 ms covers the 100 ms prepare delay.
        idle(200);
        assertEquals("Lesson 2: Numbers", text(R.id.track_title));
        assertEquals("1:30", text(R.id.time_total));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertTrue(row(1).isActivated());

        // 200 + 5500 = 5700 ms of looper time, shown as 0:05.
        idle(5500);
        assertEquals("0:05", text(R.id.time_current));

        // 5700 + 85500 = 91200 ms, past the 90000 ms end, so the next row plays.
        idle(85500);
        assertEquals("Episode 3: At the market", text(R.id.track_title));
        assertTrue(row(2).isActivated());

        // Row 5 is the last one; after 91000 ms it has ended and nothing follows it.
        tap(5);
        idle(91000);
        assertEquals("No track", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertTrue(player().isStopped());
    }

    @Test
    public void reopeningTheScreenKeepsWhatIsPlaying() {
        start();
        tap(1);
        idle(5000);
        close();
        // on a phone the player's connection may come after the playlist
        ComponentName playerName = new ComponentName(host.app, AudioService.class);
        shadowOf(host.app).declareComponentUnbindable(playerName);
        start();
        shadowOf(host.app).getBoundServiceConnections().get(0).onServiceConnected(playerName, player().onBind(null));
        idle(200);
        assertEquals("Lesson 2: Numbers", text(R.id.track_title));
        // At least the 5000 ms played before close.
        assertTrue(player().getCurrentPosition() >= 5000);
        assertTrue(row(1).isActivated());
    }

    @Test
    public void aStartPositionSeeksOnlyTheTrackItStarts() {
        start();
        // Set on the service before the PLAY intent; 85000 of 90000 ms leaves 5000 ms to play.
        player().startPosition = 85000;
        host.app.startService(new Intent("com.cyviria.spanishmo.audio.action.PLAY", null, host.app, AudioService.class)
                .putExtra("com.cyviria.spanishmo.extra.TRACK_INDEX", 1));
        host.pump();
        idle(200);
        assertTrue(player().getCurrentPosition() >= 85000);
        // 6200 ms passes the remaining 5000 ms; the next track starts near 0, so the start
        // position was applied once.
        idle(6000);
        assertEquals("Episode 3: At the market", text(R.id.track_title));
        assertTrue(player().getCurrentPosition() < 5000);
    }

    @Test
    public void pauseBlinksTheTimePlayResumesAndStopResets() {
        start();
        idle(2000);
        click(R.id.pause);
        assertTrue(player().isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(View.GONE, visibility(R.id.pause));
        // While paused the time blinks, so within 500 ms its visibility must differ.
        int shown = visibility(R.id.time_current);
        idle(500);
        assertNotEquals(shown, visibility(R.id.time_current));

        click(R.id.play);
        assertTrue(player().isPlaying());
        // 1900, not 2000: the first 100 ms of the 2000 went to preparing.
        assertTrue(player().getCurrentPosition() >= 1900);
        assertEquals(View.VISIBLE, visibility(R.id.time_current));

        choose(R.id.stop);
        assertTrue(player().isStopped());
        assertEquals("No track", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));
    }

    @Test
    public void previousAndNextChangeTheTrackOrTheListsCurrentOne() {
        launch();
        // Clicked without pump, so no playlist is there yet.
        activity.findViewById(R.id.next).performClick();
        assertEquals("There is no playlist", ShadowToast.getTextOfLatestToast());

        host.pump();
        idle(200);
        click(R.id.next);
        idle(200);
        assertEquals("Lesson 2: Numbers", text(R.id.track_title));
        click(R.id.prev);
        idle(200);
        assertEquals("Lesson 1: Greetings", text(R.id.track_title));

        // Once stopped, next and prev only move the list's current row: 0 to 1, then back to 0 and
        // round to 5 of 6 rows.
        choose(R.id.stop);
        click(R.id.next);
        assertTrue(player().isStopped());
        assertTrue(row(1).isActivated());
        assertFalse(row(0).isActivated());
        click(R.id.prev);
        click(R.id.prev);
        assertTrue(row(5).isActivated());
        assertEquals("No track", text(R.id.track_title));
    }

    @Test
    public void seekBarMovesThePlayer() {
        start();
        idle(1000);
        SeekBar bar = activity.findViewById(R.id.seekbar);
        // The bar's maximum is the track length in milliseconds.
        assertEquals(90000, bar.getMax());
        // fromUser is true, as a drag would report.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 30000, true);
        host.pump();
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(player().getCurrentPosition() >= 30000);
    }

    @Test
    public void shuffleAndRepeatToggleAndAreKeptAcrossARestart() {
        start();
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
        click(R.id.indicator_shuffle);
        assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());

        // From the starting mode the repeat button cycles one track, all tracks, off.
        click(R.id.indicator_repeat);
        assertEquals("Repeating the current track", ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, createdFrom(R.id.indicator_repeat));
        click(R.id.indicator_repeat);
        assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
        click(R.id.indicator_repeat);
        assertEquals("Repeat is off", ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());

        choose(R.id.shuffle_mode_on);
        choose(R.id.repeat_mode_single);
        // Rebuilds the menu so its checked states are read again.
        activity.invalidateOptionsMenu();
        idle(0);
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());

        close();
        start();
        assertTrue(menuItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menuItem(R.id.repeat_mode_single).isChecked());
        assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    }

    @Test
    public void shareSendsWhatIsPlayingAndATracksUrl() {
        start();
        idle(200);
        choose(R.id.share);
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("text/plain", sent.getType());
        assertEquals("Listening to Lesson 1: Greetings", sent.getStringExtra(Intent.EXTRA_TEXT));

        chooseForTrack(2, "Share");
        sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Episode 3: At the market " + EPISODE3, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWithProgressMeanwhile() {
        start();
        tap(2);
        idle(200);
        // Kept to show refresh builds a new playlist object.
        Playlist before = ((PlaylistAdapter) list().getAdapter()).playlist;
        MenuItem refresh = menuItem(R.id.refresh);
        activity.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, refresh);
        // Refresh shows progress through its action view until the expansion finishes.
        assertTrue(refresh.isActionViewExpanded());

        host.pump();
        assertFalse(refresh.isActionViewExpanded());
        Playlist after = ((PlaylistAdapter) list().getAdapter()).playlist;
        assertNotSame(before, after);
        assertEquals(6, after.size());
        assertEquals(PlaylistManagerStatus.EXPANDED, Audio315364_PlaylistManager.getLastStatus(activity));

        // The current track survives the refresh: next after episode 3 is episode 4.
        click(R.id.next);
        idle(200);
        assertEquals("Episode 4: Travelling by train", text(R.id.track_title));
    }

    @Test
    public void aTrackThatCannotBePlayedShowsTheError() {
        // Every prepare of this track throws; its message takes the title's place.
        ShadowMediaPlayer.addException(DataSource.toDataSource(EPISODE3), new IOException("Episode unreachable"));
        start();
        tap(2);
        assertEquals("Episode unreachable", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertTrue(player().isStopped());
    }

    /** Chooses "Track info" for a track and waits for the info dialog. */
    Dialog trackInfo(int position) {
        chooseForTrack(position, "Track info");
        // A loading dialog shows first, so waits for one that has the title field.
        host.pumpUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        return ShadowDialog.getLatestDialog();
    }

    static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    HttpServer shoutcast(int status, String page, int[] hits) throws IOException {
        // Port 8000 is fixed, so it must be free and no two such tests can run at once.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 8000), 0);
        server.createContext("/7.html", exchange -> {
            hits[0]++;
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void trackInfoShowsAFilesTags() throws Exception {
        // An empty album tag must hide the album rows.
        host.tags("audio/lesson01_greetings.wav", "Saludos", "Ana García", "Lecciones de español", "2024")
                .tags(EPISODE3, "En el mercado", "Luis Pérez", "", "2025");
        start();
        Dialog info = trackInfo(0);
        assertEquals("Saludos", text(info, R.id.title_text));
        assertEquals("Ana García", text(info, R.id.artist_text));
        assertEquals("Lecciones de español", text(info, R.id.album_text));
        assertEquals("2024", text(info, R.id.year_text));
        assertEquals("Hola, buenos días: saying hello and goodbye.", text(info, R.id.description_text));
        assertEquals(View.GONE, info.findViewById(R.id.shoutcast_heading).getVisibility());
        info.dismiss();
        // Robolectric prepares a managed dialog only when it creates it; Android prepares it at every show
        activity.removeDialog(Audio315364.DIALOG_TRACK_INFO);

        info = trackInfo(2);
        assertEquals("En el mercado", text(info, R.id.title_text));
        assertEquals("Luis Pérez", text(info, R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_text).getVisibility());
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        assertEquals("2025", text(info, R.id.year_text));
    }

    @Test
    public void turningThePhoneWithTrackInfoShowingKeepsWhatIsPlaying() {
        start();
        tap(1);
        idle(200);
        trackInfo(1);
        // Recreating as a rotation would; activity is reassigned so the helpers look at the new
        // instance.
        activity = controller.recreate().get();
        host.pump();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Lesson 2: Numbers", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(View.GONE, visibility(R.id.play));
    }

    @Test
    public void trackInfoOfTheLiveStreamReadsItsStatusPage() throws Exception {
        HttpServer server = shoutcast(200, "<html><body>12,1,40,100,9,128,Hablemos de viajes, parte 2</body></html>", new int[1]);
        try {
            start();
            Dialog info = trackInfo(5);
            String newLine = System.getProperty("line.separator");
            // Stream name and current song are joined by two line separators of this system.
            assertEquals("Radio Spanish Mo" + newLine + newLine + "Hablemos de viajes, parte 2", text(info, R.id.title_text));
            // Fields as the expected text reads them: 12 listeners, status 1 online, peak 40, max
            // 100, 9 unique, 128 kbps, then the song.
            assertEquals(String.join(newLine, "Stream is online", "Listeners: 12 (9 unique)", "Peak listeners: 40",
                    "Max listeners: 100", "Bitrate: 128 kbps"), text(info, R.id.shoutcast_text));
            assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void aLiveStreamWhosePageFailsShowsItsOwnInfoAndIsNotAskedAgain() throws Exception {
        int[] hits = new int[1];
        HttpServer server = shoutcast(404, "not found", hits);
        try {
            start();
            Dialog info = trackInfo(5);
            assertEquals("Radio Spanish Mo", text(info, R.id.title_text));
            assertEquals("Spanish conversation, live all day.", text(info, R.id.description_text));
            assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
            info.dismiss();

            info = trackInfo(5);
            assertEquals("Radio Spanish Mo", text(info, R.id.title_text));
            // Two dialogs, one request: a failed page is not fetched again.
            assertEquals(1, hits[0]);
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void startJoinsTheCacheServiceMergesTheOldCacheOnceAndSyncs() throws Exception {
        AudioCacheService cache = host.service(AudioCacheService.class);
        String kept = "http://podcast.spanishmo.example/episodes/episode04_by_train.mp3";
        String vanished = "http://podcast.spanishmo.example/episodes/episode05_restaurant.mp3";
        // The old cache: one entry whose file exists, one whose file does not.
        AudioCacheMap old = new AudioCacheMap(null);
        File keptFile = new File(host.app.getCacheDir(), "kept.mp3");
        keptFile.createNewFile();
        old.setFilePath(kept, keptFile.getPath());
        old.setCached(kept, true);
        old.setFilePath(vanished, new File(host.app.getCacheDir(), "gone.mp3").getPath());
        old.setCached(vanished, true);
        old.write(host.app, "Audio315364_cache.dat");

        start();
        // On start the active file is audio_cache.dat; the old file is merged as it stands, then
        // deleted and marked not found.
        assertEquals("audio_cache.dat", cache.currentFile);
        assertFalse(host.app.getFileStreamPath("Audio315364_cache.dat").exists());
        assertTrue(AudioCacheService.isMarkedNotFound(host.app, "Audio315364_cache.dat"));
        assertTrue(cache.getItem(vanished).downloaded);

        idle(200);
        // The old file is written again; since it is marked not found, returning must not merge it
        // a second time, and the file stays.
        old.write(host.app, "Audio315364_cache.dat");
        leaveAndReturn();
        // Cache status follows the player, keyed by the file name.
        host.pumpUntil(() -> cache.getItem("lesson01_greetings.wav").status == CacheItem.Status.PLAYING);
        // Syncing clears entries whose file is gone and keeps the one whose file exists.
        host.pumpUntil(() -> !cache.getItem(vanished).downloaded);
        assertTrue(cache.getItem(kept).downloaded);
        assertTrue(host.app.getFileStreamPath("Audio315364_cache.dat").exists());

        click(R.id.pause);
        leaveAndReturn();
        host.pumpUntil(() -> cache.getItem("lesson01_greetings.wav").status == CacheItem.Status.PAUSED);
    }
}
