/*
 * Unit checks, run under Robolectric, on playlist navigation, time formatting, AudioItem
 * comparison and the playlist manager's failure broadcasts. playlist() builds n audio tracks named
 * track0.wav upward, passing the same name array as the first three setTracks arguments. The
 * navigation test changes one playlist through the repeat and shuffle modes in sequence, so each
 * assertion depends on the index left by the one before. The manager test sends start intents,
 * pumps the host, and reads the recorded answers by position.
 */
package com.cyviria.spanishmo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {

    private static Playlist playlist(int size) {
        Playlist.Builder builder = new Playlist.Builder(null);
        builder.playlistId = "test";
        String[] names = new String[size];
        String[] types = new String[size];
        for (int i = 0; i < size; i++) {
            names[i] = "track" + i + ".wav";
            types[i] = "audio";
        }
        builder.setTracks(names, names, names, types);
        return builder.build();
    }

    @Test
    public void nextTrackFollowsTheRepeatAndShuffleModes() {
        Playlist list = playlist(3);
        list.setCurrentIndex(2);
        // At the last of three tracks with repeat off, a natural track end returns false, while a
        // MANUAL move still wraps round to 0.
        assertFalse("repeat off stops after the last track", list.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertTrue(list.moveToNext(Playlist.MoveReason.MANUAL));
        assertEquals(0, list.getCurrentIndex());

        // ONE_TRACK only holds the index on TRACK_ENDED: it stays 0, but a MANUAL move goes on to
        // 1.
        list.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        assertTrue(list.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals("repeat one replays at a track's end", 0, list.getCurrentIndex());
        list.moveToNext(Playlist.MoveReason.MANUAL);
        assertEquals("a user's move leaves the track", 1, list.getCurrentIndex());

        // ALL_TRACKS wraps both ways: next from 2 gives 0, and previous from 0 gives 2.
        list.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        list.setCurrentIndex(2);
        assertTrue(list.moveToNext(Playlist.MoveReason.TRACK_ENDED));
        assertEquals("repeat all wraps", 0, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(2, list.getCurrentIndex());

        // Shuffle walks shuffleOrder [2, 0, 1] instead of index order: from 2 the next track is 0,
        // then 1, and previous goes back to 0.
        list.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        list.shuffleOrder = new ArrayList<>(Arrays.asList(2, 0, 1));
        list.moveToNext(Playlist.MoveReason.TRACK_ENDED);
        assertEquals(0, list.getCurrentIndex());
        list.moveToNext(Playlist.MoveReason.TRACK_ENDED);
        assertEquals(1, list.getCurrentIndex());
        list.moveToPrevious();
        assertEquals(0, list.getCurrentIndex());
    }

    @Test
    public void timesAreMinutesAndSeconds() {
        // Milliseconds are cut down to whole seconds: 9999 ms is 9 s, 725000 ms is 725 s, or 12
        // min 5 s, and 3725000 ms is 1 h 2 min 5 s, shown with an hours field.
        assertEquals("0:09", TimeFormatter.format(9999));
        assertEquals("12:05", TimeFormatter.format(725000));
        assertEquals("1:02:05", TimeFormatter.format(3725000));
    }

    @Test
    public void itemsTellAssetsFromWebTracks() {
        AudioItem asset = new AudioItem("a", "", "lesson.wav", AudioItem.Type.AUDIO);
        AudioItem web = new AudioItem("b", "", "https://audio.spanishmo.example/a.mp3?token=1", AudioItem.Type.AUDIO);
        // isSame is expected to ignore the scheme's case and the ?token=1 query, yet tell a web
        // URL from a plain asset name.
        assertTrue(AudioItem.isSame(web, new AudioItem("c", "", "HTTPS://audio.spanishmo.example/a.mp3", AudioItem.Type.AUDIO)));
        assertFalse(AudioItem.isSame(web, asset));
    }

    @Test
    public void playlistManagerAnswersStaleFilesAndFailures() throws Exception {
        AndroidHost host = new AndroidHost();
        List<Intent> answers = new ArrayList<>();
        // Only the manager's PLAYLIST_NOT_LOADED and ERROR actions are recorded, so answers holds
        // just these failures, in order.
        IntentFilter filter = new IntentFilter("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                answers.add(intent);
            }
        }, filter);

        File saved = host.app.getFileStreamPath("old.json");
        try (FileOutputStream out = new FileOutputStream(saved)) {
            out.write("{}".getBytes());
        }
        // Dated two days back, against a MAX_AGE of one day (86400000 ms), the file counts as too
        // old, so the load answers PLAYLIST_NOT_LOADED.
        saved.setLastModified(System.currentTimeMillis() - 2 * 86400000L);
        host.app.startService(Audio315364_PlaylistManager.createLoadIntent(host.app, "old.json")
                .putExtra("com.cyviria.spanishmo.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L));
        host.pump();
        assertTrue(answers.get(0).getAction().endsWith("PLAYLIST_NOT_LOADED"));

        // With a current date, the content {} still fails to load, giving ERROR_LOADING, and
        // EXPAND on a one-track playlist gives ERROR_EXPANDING; reading them by position assumes
        // the load answers before the expand.
        saved.setLastModified(System.currentTimeMillis());
        host.app.startService(Audio315364_PlaylistManager.createLoadIntent(host.app, "old.json"));
        Audio315364_PlaylistManager.setPlaylist(playlist(1));
        host.app.startService(new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.action.EXPAND", null, host.app,
                Audio315364_PlaylistManager.class));
        host.pump();
        assertEquals("ERROR_LOADING", answers.get(1).getStringExtra("com.cyviria.spanishmo.PlaylistManager.extra.STATUS"));
        assertEquals("ERROR_EXPANDING", answers.get(2).getStringExtra("com.cyviria.spanishmo.PlaylistManager.extra.STATUS"));
        assertEquals(PlaylistManagerStatus.ERROR_EXPANDING, Audio315364_PlaylistManager.getLastStatus(host.app));
    }
}
