/*
 * Shows one audio playlist in a RecyclerView, with play, pause, previous, next, shuffle and repeat
 * controls, and drives playback by sending intents to a bound AudioService. onStart binds
 * AudioService and AudioCacheService and registers three local broadcast receivers; onStop
 * releases all of them, so every service and receiver field is valid only between those two
 * callbacks. Player broadcasts update the seek bar, title and buttons, while playlist-manager
 * broadcasts replace `playlist`, which is then synchronised with the service's own copy. Most UI
 * paths first call isCurrentPlaylistPlaying, and they reflect service state only when the service
 * holds this activity's playlist. Per-track context menus open track info dialogs, set a track as
 * ringtone, notification or alarm sound through a chain of permission checks, share text, and
 * control cache downloads.
 */
package com.cyviria.spanishmo;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Serves as the click listener for the control buttons and as the adapter's track-click and
 * context-menu listener, so rows and buttons all route through the methods below.
 */
public class Audio315364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.TrackClickListener, PlaylistAdapter.TrackContextMenuListener
{
    /**
     * Preference keys in the file returned by getAudioPreferences; the stored values are enum
     * names, and this key holds the shuffle mode.
     */
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE"; //NON-NLS
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE"; //NON-NLS

    /**
     * Request codes 1 to 3 double as runtime-permission request codes, and
     * onRequestPermissionsResult maps them to RingtoneManager types; 50 identifies the return from
     * the system write-settings screen.
     */
    private static final int REQUEST_RINGTONE = 1;
    private static final int REQUEST_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_ALARM_SOUND = 3;
    private static final int REQUEST_WRITE_SETTINGS = 50;

    /**
     * Managed dialog ids for showDialog: the load dialog shows while a loader fetches info, and
     * the info dialog then shows what showTrackInfo gathered.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOAD_TRACK_INFO = 3;

    /**
     * Static, so one resolver serves every instance; isParentReachable uses it to decide whether
     * up-navigation is possible.
     */
    private static AndromoActivity.ParentActivityResolver parentResolver = new AndromoActivity.ParentActivityResolver();
    private LocalBroadcastManager localBroadcastManager;
    private View trackInfoView;
    /**
     * Index of this class within R.array.activity_000_classes, found in onCreate; -1 means not
     * found, and ActivityNames.getTitle receives it for fallback share text.
     */
    int activityIndex = -1;
    /**
     * Carry a ringtone-type request and its track across the settings screen and the permission
     * dialogs; -1 in both means nothing is pending, and every exit path resets them to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private int toolbarColor;
    private Toast toast = null;
    /**
     * Tint colours for the control icons; applyThemeColors overwrites both from the toolbar theme
     * or swatch before they are applied.
     */
    private int accentColor = -536870913;
    private int indicatorColor = -536870913;
    /**
     * serviceBinding turns true when a bind is requested, and serviceBound turns true once the
     * connection arrives; onStop unbinds when either is set, so a bind still in flight is released
     * as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gate the context-menu actions; as initialised, only sharing is offered, and the ringtone
     * item additionally needs telephony.
     */
    private boolean ringtoneMenuEnabled = false;
    private boolean notificationMenuEnabled = false;
    private boolean alarmMenuEnabled = false;
    private boolean shareMenuEnabled = true;
    private boolean showShareAction = true;
    /**
     * Visibility the next blink tick applies to the current-time label; each tick flips it.
     */
    private boolean blinkVisible = false;
    private final Handler uiHandler = new Handler();
    /**
     * Display rotation captured in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Content of the track info dialog: showTrackInfo fills these, onPrepareDialog renders them,
     * and onSaveInstanceState/onCreate carry them across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose info is being fetched; non-null means a load is in flight, and it is saved as
     * "GettingTrackInfo" so a recreated activity shows the load dialog again.
     */
    AudioItem pendingTrackInfoItem;
    TrackInfoLoader trackInfoTask;
    /**
     * URI compared in isNewTrackHtml; when a live stream's URI equals it, no HTML fetch is made.
     * volatile makes writes from another thread visible to the UI thread.
     */
    volatile String lastFailedHtml;
    /**
     * True when the playlist goes through the playlist manager service (load, expand, save)
     * instead of being built directly from resources.
     */
    private boolean playlistExpandable;
    /**
     * Set only on a fresh launch not started from a notification; whichever of onServiceConnected
     * or refreshPlaylistView first has both a playlist and a service consumes it and clears it.
     */
    private boolean autoPlayPending;
    private boolean configChanging;
    /**
     * Last text given to setTrackTitle; it is saved across recreation and compared with the
     * no_track string to decide whether a real title is shown.
     */
    private String statusText;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action can be asked to animate before the options menu exists; refreshAnimating
     * remembers that request until onCreateOptionsMenu finds the item, and refreshActionNeeded
     * decides whether the item is kept at all.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshAnimating;

    private boolean refreshActionNeeded;
    boolean showingTrackInfo;

    /**
     * Valid only while bound; set from the binder in the connection callbacks and cleared in
     * onDestroy.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    private boolean cacheServiceBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The activity's playlist; it can be replaced by the service's instance in onServiceConnected
     * or by a manager result, so other objects must not keep an old reference.
     */
    private Playlist playlist;
    private AudioCacheApi cacheManager;
    /**
     * Started when the cache service connects and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * View references are looked up lazily; onStop and playTrack null some of them so the next use
     * looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * Track index from the launch intent's "AutoPlayTrack" extra; -1 means none, and it is cleared
     * once played.
     */
    private int autoPlayTrack = -1;

    /**
     * Player connection: on connect it takes the service instance from the binder, syncs the UI,
     * reconciles playlists and performs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            // The binder is expected to be a ServiceBinder; the service instance comes from its
            // serviceRef.
            audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
            serviceBound = true;

            // Done before the playlist checks so the seek bar and buttons match the service
            // immediately.
            refreshPlayerState();

            // A paused service that holds this playlist makes the elapsed-time label blink.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.State.Paused)
            {
                startBlinking();
            }

            // If the service has no tracks, it receives this playlist without auto-play; if it has
            // the same playlist, the activity adopts the service's instance so both share one
            // current index and state; a different playlist is left alone.
            if (playlist != null && audioService != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                }
                else
                {
                    if (playlist.isSamePlaylist(servicePlaylist))
                    {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);

                        // The adapter is pointed at the adopted instance, or rows would keep
                        // showing the replaced object.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }

                // An explicit track from the launch intent always plays; otherwise a pending
                // fresh-launch auto-play starts track 0 only when the service is stopped, or is
                // paused on another playlist, so existing playback of this list is not
                // interrupted. Example: service paused on this playlist gives no playTrack call.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylistPlaying()))
                    {
                        playTrack(0);
                    }
                    autoPlayPending = false;
                }
            }
            // Re-read modes from preferences and tint the indicators to match.
            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            serviceBound = false;
        }
    };
    /**
     * Cache connection: points the service at the shared cache file, asks for the per-activity
     * file to be merged, and then starts the cache sync.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
            cacheServiceBound = true;

            // Switch the cache service over to the shared cache file
            AudioCacheService activeService = audioCacheService;
            String cacheFilename = "audio_cache.dat";
            if (cacheFilename.length() > 0)
            {
                // With a cache loaded under a different non-empty file, the old file is saved and
                // its map unregistered before switching; an empty current name switches with the
                // flag set to true, and no loaded cache switches with the flag set to false.
                if (activeService.cache != null)
                {
                    if (!cacheFilename.equals(activeService.currentFile))
                    {
                        if (activeService.currentFile == null || activeService.currentFile.length() <= 0)
                        {
                            activeService.setActiveFile(cacheFilename, true);
                        }
                        else
                        {
                            activeService.saveCache(activeService.currentFile);
                            AudioCacheService.registerMap(activeService.currentFile, null);
                            activeService.setActiveFile(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    activeService.setActiveFile(cacheFilename, false);
                }
            }

            // Merge the activity's own cache file into the shared one
            AudioCacheService mergeService = audioCacheService;
            String oldCacheFilename = "Audio315364_cache.dat";
            // The merge is skipped when the service has marked the file as not found or when that
            // file is already the active one; AudioCacheLoader receives the name and the
            // merge-and-delete flag.
            if (oldCacheFilename.length() > 0 && !AudioCacheService.isMarkedNotFound(mergeService, oldCacheFilename)
                    && !oldCacheFilename.equals(mergeService.currentFile))
            {
                Intent loaderIntent = new Intent(mergeService, AudioCacheLoader.class);
                loaderIntent.putExtra("com.cyviria.spanishmo.extra.FILENAME", oldCacheFilename);
                loaderIntent.putExtra("com.cyviria.spanishmo.extra.MERGE_AND_DELETE", true);
                mergeService.startService(loaderIntent);
            }

            // Started only after audioCacheService is set, because the task reads that field and
            // returns early while it is null.
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio315364.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheServiceBound = false;
            // Only the bound flag and cacheManager are cleared; audioCacheService keeps its last
            // value.
            cacheManager = null;
        }
    };

    /**
     * Each tick flips the elapsed-time label between visible and invisible; startBlinking and
     * stopBlinking post and remove the task on the timer's handler.
     */
    private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service position once a second, but reposts itself only while the service reports
     * playing, so the loop ends by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int curPos = audioService.getCurrentPosition();
                    // -1 means the service has no position to report; the label then shows 0:00.
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText(TimeFormatter.format(curPos));
                    }
                    else
                    {
                        seekBar.setProgress(curPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Builds "Title (Album, Artist, Year)", leaving out empty parts and adding the URI for web
     * items; an item without a title contributes only its URI. Example: title "Song", no album,
     * artist "A", year "1999" gives "Song (A, 1999)". The text is then wrapped in the listening_to
     * format string.
     */
    private String getNowPlayingText(AudioItem currentItem)
    {
        String nowPlayingText = "";

        if (currentItem != null)
        {
            String itemTitle = currentItem.title;
            if (itemTitle != null && itemTitle.length() > 0)
            {
                String itemAlbum = currentItem.album;
                String itemArtist = currentItem.artist;
                String itemYear = currentItem.year;

                boolean hasAlbum = (itemAlbum != null && itemAlbum.length() > 0);
                boolean hasArtist = (itemArtist != null && itemArtist.length() > 0);
                boolean hasYear = (itemYear != null && itemYear.length() > 0);
                nowPlayingText = itemTitle;
                // Parentheses are added only when at least one of the three fields exists, and the
                // first present field opens the list without a leading comma.
                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlayingText += " (";
                    if (hasAlbum)
                    {
                        nowPlayingText += itemAlbum;
                        if (hasArtist)
                        {
                            nowPlayingText += ", " + itemArtist;
                        }
                        if (hasYear)
                        {
                            nowPlayingText += ", " + itemYear;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlayingText += itemArtist;
                        if (hasYear)
                        {
                            nowPlayingText += ", " + itemYear;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlayingText += itemYear;
                    }

                    nowPlayingText += ")";
                }

                // Web URLs are appended after a space so the shared text carries a link to the
                // track.
                if (currentItem.hasWebUrl())
                {
                    if (nowPlayingText.length() > 0)
                    {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += currentItem.uri;
                }
            }
            else
            {
                String itemUri = currentItem.uri;
                if (itemUri != null && itemUri.length() > 0)
                {
                    nowPlayingText = currentItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, nowPlayingText);
    }

    @Override
    public void onTrackClicked(int position)
    {
        // Negative positions are ignored, so nothing plays for a row without a valid position.
        if (position < 0)
        {
            return;
        }

        playTrack(position);

        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Items use the group id for the action and the item id for the track index, which is how
     * onContextItemSelected decodes them; nothing is added for an invalid index.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackNum)
    {
        if (playlist != null && playlist.isValidIndex(trackNum))
        {
            AudioItem currentItem = playlist.getItem(trackNum);
            // The info item appears only when the item could be fetched; otherwise a generic
            // header is shown and only the action items remain.
            if (currentItem != null)
            {
                menu.setHeaderTitle(currentItem.title);
                menu.add(6, trackNum, 0, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone item also needs telephony, checked through isPhoneAvailable.
            if (ringtoneMenuEnabled && isPhoneAvailable())
            {
                menu.add(1, trackNum, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
                menu.add(2, trackNum, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
                menu.add(3, trackNum, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled)
            {
                menu.add(4, trackNum, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio315364_activity_title);
    }

    /**
     * Gets the name of the the activity type (e.g. Feed, Location, Audio)
     *
     * @return the activity type
     */
    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio"; //NON-NLS
    }

    /**
     * Each control sends an intent to the service instead of calling it directly; starting the
     * service this way keeps it running on its own, so playback can continue after onStop unbinds.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            int viewID = view.getId();
            if (viewID == R.id.play)
            {
                if (audioService != null)
                {
                    // The service gets this playlist first, so the play action's index refers to
                    // this list; with no playlist the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    playerIntent.putExtra("com.cyviria.spanishmo.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playerIntent.putExtra("com.cyviria.spanishmo.extra.PLAYER_TYPE", 0);
                    startService(playerIntent);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            }
            else if (viewID == R.id.pause)
            {
                if (audioService != null)
                {
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (viewID == R.id.stop)
            {
                if (audioService != null)
                {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
            }
            else if (viewID == R.id.prev)
            {
                // When the service plays this list, previous and next go to the service; otherwise
                // only the local cursor moves and the list is redrawn to show the new current row.
                if (isCurrentPlaylistPlaying())
                {
                    Intent playerIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToPrevious();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.next)
            {
                if (isCurrentPlaylistPlaying())
                {
                    Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                else if (playlist != null)
                {
                    playlist.moveToNext(Playlist.MoveReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
            else if (viewID == R.id.indicator_shuffle)
            {
                // Any mode other than sequential counts as shuffled, so a click toggles between
                // the two modes.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
                {
                    // Turn shuffle on
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                }
                else
                {
                    // Turn shuffle off
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            }
            else if (viewID == R.id.indicator_repeat)
            {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a
                // toast naming each new mode.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode)
                {
                case OFF:
                    // Turn repeat on (repeat current song)
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    // Turn repeat on (repeat all songs)
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    // Turn repeat off
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
                }
            }
        }
    }

    /**
     * The item id holds the track index and the group id selects the action; -1 or an unhandled
     * group falls through to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int trackNum = item.getItemId();
        if (trackNum != -1)
        {
            switch (item.getGroupId())
            {
            // Setting a sound first needs WRITE_SETTINGS (a runtime check from Android M onward)
            // and then storage permission; when settings cannot be written, the request is
            // remembered and resumed from onActivityResult.
            case 1:
                if (ringtoneMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(REQUEST_RINGTONE, trackNum);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_RINGTONE, trackNum);
                    }
                }
                return true;
            case 2:
                if (notificationMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(REQUEST_NOTIFICATION_SOUND, trackNum);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_NOTIFICATION_SOUND, trackNum);
                    }
                }
                return true;
            case 3:
                if (alarmMenuEnabled)
                {
                    if (canWriteSettings())
                    {
                        requestStoragePermissionAndSet(REQUEST_ALARM_SOUND, trackNum);
                    }
                    else
                    {
                        requestWriteSettingsPermission(REQUEST_ALARM_SOUND, trackNum);
                    }
                }
                return true;
            case 4:
                if (shareMenuEnabled)
                {
                    Intent sendIntent = null;
                    if (playlist != null)
                    {
                        AudioItem currentItem = playlist.getItem(trackNum);
                        if (currentItem != null)
                        {
                            String nowPlayingText = getNowPlayingText(currentItem);

                            // Falls back to naming this activity when the built text is empty.
                            if (nowPlayingText.length() == 0)
                            {
                                nowPlayingText = getString(R.string.listening_to,
                                        ActivityNames.getTitle(this, activityIndex));
                            }

                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain"); //NON-NLS
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null)
                    {
                        startActivity(sendIntent);
                    }
                }
                return true;
            case 6:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        // The item must be stored before showDialog, because onPrepareDialog reads
                        // pendingTrackInfoItem to choose and start a loader.
                        pendingTrackInfoItem = audioItem;
                        showDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
                return true;
            // Download-then-play: a PLAY intent for this track is wrapped in a PendingIntent and
            // given to the cache service to fire after the download; live streams and
            // non-downloadable items are skipped.
            case 11:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        // Each PendingIntent gets its own request code from IdGenerator, so the
                        // system does not merge it with an earlier PendingIntent and reuse stale
                        // extras.
                        int requestCode = IdGenerator.nextId();

                        Playlist playlistToSet = playlist;
                        String title = audioItem.title;

                        Intent playerIntent = new Intent("com.cyviria.spanishmo.audio.action.PLAY", null, this, AudioService.class);
                        playerIntent.putExtra("com.cyviria.spanishmo.extra.TRACK_INDEX", trackNum);
                        playerIntent.putExtra("com.cyviria.spanishmo.extra.PLAYER_TYPE", 0);
                        // The playlist id, the manager prefix and a PendingIntent that loads the
                        // saved playlist file travel with the play request, so the service gets
                        // them when the intent fires.
                        if (playlistToSet != null)
                        {
                            playerIntent.putExtra("com.cyviria.spanishmo.extra.PLAYLIST_ID", playlistToSet.id);
                        }
                        playerIntent.putExtra("com.cyviria.spanishmo.extra.PLAYLIST_MANAGER_PREFIX", Audio315364_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty())
                        {
                            playerIntent.putExtra("com.cyviria.spanishmo.extra.TITLE", title);
                        }
                        Intent playlistIntent = Audio315364_PlaylistManager.createLoadIntent(this, "Audio315364_playlist.json");
                        PendingIntent pendingPlaylistIntent = PendingIntent.getService(this,
                                IdGenerator.nextId(), playlistIntent, 0);
                        playerIntent.putExtra("com.cyviria.spanishmo.extra.PLAYLIST_LOAD_INTENT", pendingPlaylistIntent);

                        PendingIntent pendingPlayerIntent = PendingIntent.getService(this,
                                requestCode, playerIntent, 0);
                        if (pendingPlayerIntent != null)
                        {
                            // Uses the bound cache service directly when available, otherwise
                            // starts it with a DOWNLOAD intent that carries the same autoplay
                            // intent.
                            AudioCacheService cacheService = audioCacheService;
                            if (cacheService != null)
                            {
                                cacheService.download(audioItem.uri, false, true, pendingPlayerIntent);
                            }
                            else
                            {
                                Intent downloadIntent = new Intent(
                                        "com.cyviria.spanishmo.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY_INTENT",
                                        pendingPlayerIntent);
                                startService(downloadIntent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                return true;
            // Plain download with no playback afterwards; the same live-stream and downloadable
            // checks apply.
            case 12:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream())
                    {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null)
                        {
                            cacheService.downloadDefault(audioItem.uri);
                        }
                        else
                        {
                            Intent downloadIntent = new Intent("com.cyviria.spanishmo.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.cyviria.spanishmo.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;
            case 13:
                // Cancellation needs the bound cache service, because only queued or downloading
                // items are cancelled and their status comes from its cache; the request goes to
                // FileDownloader with the URI, the current time and the active cache file name.
                if (playlist != null && audioCacheService != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        String uri = audioItem.uri;
                        if (cacheService.cache != null && uri != null && uri.length() > 0)
                        {
                            CacheItem.Status status = cacheService.cache.getStatus(uri);
                            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING)
                            {
                                // Cancel the running or queued download
                                Intent cancelIntent = new Intent("com.cyviria.spanishmo.FileDownloader.action.CANCEL",
                                        null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.cyviria.spanishmo.extra.TIMESTAMP",
                                        System.currentTimeMillis());
                                cancelIntent.putExtra("com.cyviria.spanishmo.extra.AUDIO_CACHE_FILENAME",
                                        cacheService.currentFile);
                                cacheService.startService(cancelIntent);
                            }
                        }
                    }
                }
                return true;
            // Both groups simply play the track.
            case 14:
            case 15:
                playTrack(trackNum);

                getEventName();
                getActivityTitleForAnalytics();
                return true;
            // Pause and stop act only when the service plays this playlist and the chosen row is
            // its current track; other rows do nothing.
            case 16:
            {
                boolean isAudioServiceStarted = false;
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistAvailable = isCurrentPlaylistPlaying();
                    if (isPlaylistAvailable && playlist.isCurrentIndex(trackNum))
                    {
                        isAudioServiceStarted = true;
                    }
                }
                if (isAudioServiceStarted)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                return true;
            }
            case 17:
            {
                boolean isAudioServiceStarted = false;
                if (audioService != null && playlist != null)
                {
                    boolean isPlaylistAvailable = isCurrentPlaylistPlaying();
                    if (isPlaylistAvailable && playlist.isCurrentIndex(trackNum))
                    {
                        isAudioServiceStarted = true;
                    }
                }
                if (isAudioServiceStarted)
                {
                    audioService.startPosition = 0;
                    audioService.setAutoPlay(false);
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                return true;
            }
            // Restart from the beginning: for the current track the service seeks to 0 and the
            // stored progress is reset; for other tracks only the cache's stored progress goes to
            // 0; the list is redrawn when either happened.
            case 18:
                if (audioService != null && playlist != null)
                {
                    boolean changed = false;
                    boolean isPlaylistAvailable = (isCurrentPlaylistPlaying() && playlist.isCurrentIndex(trackNum));
                    if (isPlaylistAvailable)
                    {
                        audioService.startPosition = 0;
                        audioService.setAutoPlay(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null)
                        {
                            audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null)
                    {
                        audioCacheService.setProgress(playlist.getUri(trackNum), 0);
                        changed = true;
                    }

                    if (changed)
                    {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;
            // Delete a cached file, directly through the bound service or by starting it with a
            // DELETE intent.
            case 19:
                if (playlist != null)
                {
                    AudioItem audioItem = playlist.getItem(trackNum);
                    if (audioItem != null)
                    {
                        AudioCacheService cacheService = audioCacheService;
                        if (cacheService != null)
                        {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                        else
                        {
                            Intent deleteIntent = new Intent("com.cyviria.spanishmo.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.cyviria.spanishmo.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                        }
                    }
                }
                return true;
            default:
                break;
            }
        }
        return super.onContextItemSelected(item);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Passes "material" to the resolver when deciding whether up-navigation is shown.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentResolver.canNavigateUp(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * On return from the write-settings screen the permission is checked again instead of trusting
     * resultCode; if granted and a request is pending, it continues with the storage permission
     * step, otherwise the pending request is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent inputIntent)
    {
        if (requestCode == REQUEST_WRITE_SETTINGS)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                {
                    requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, inputIntent);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Builds the controls, finds this activity's index, restores saved state and picks how the
     * playlist is obtained: a saved or expanded list through the manager, a list built directly
     * from resources, or a manager run already in progress.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio315364_activity_title);

        ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
        // The controls layout is inflated into the stub; if inflation yields nothing, the stub is
        // hidden.
        if (musicControlsStub != null)
        {
            musicControlsStub.setLayoutResource(R.layout.music_controls);
            musicControlsStub.setInflatedId(View.NO_ID);
            if (musicControlsStub.inflate() == null)
            {
                musicControlsStub.setVisibility(View.GONE);
            }
        }

        // The null checks let these fields keep views already found before this point.
        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null)
        {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null)
        {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Use this setting to improve performance if you know that changes
        // in content do not change the layout size of the RecyclerView
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean fromNotification = false;

        // The class name is matched against each array entry prefixed with the package name.
        // Example: package "com.cyviria.spanishmo" and entry "Audio315364" form the full name of
        // this class, giving that entry's index.
        if (activityIndex == -1)
        {
            String[] classnames = getResources().getStringArray(R.array.activity_000_classes);
            String thisClassName = getClass().getName();
            String packagePrefix = this.getPackageName() + ".";
            activityIndex = -1;
            for (int i = 0, classnamesCount = classnames.length; i < classnamesCount; i++)
            {
                String nextClassName = classnames[i];
                if (thisClassName.equals(packagePrefix + nextClassName))
                {
                    activityIndex = i;
                    break;
                }
            }
        }

        // showingInfo is also true when a track info load was in progress, which affects the
        // playlist age chosen below.
        boolean showingInfo;
        if (savedInstanceState != null)
        {
            showingInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = showingInfo;

            lastFailedHtml = savedInstanceState.getString("LastBad7Html");

            pendingTrackInfoItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
            {
                showingInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
            {
                // The restored status text is shown immediately, before any service connection.
                setTrackTitle(statusText);
            }

            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        else
        {
            showingInfo = false;
        }

        Intent inputIntent = getIntent();
        if (inputIntent != null)
        {
            autoPlayTrack = inputIntent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = inputIntent.getBooleanExtra("fromNotification", false);
        }

        // Auto-play is armed only on a first creation, not on recreation and not when opened from
        // a notification.
        autoPlayPending = (savedInstanceState == null) && !fromNotification;

        // With no manager run in progress, an expandable playlist is loaded from its saved file,
        // accepting one a day old, or passing 0 when a track info dialog is shown or restored; a
        // non-expandable one is built from the four resource arrays and shown at once.
        if (!Audio315364_PlaylistManager.isRunning(this))
        {
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                refreshActionNeeded = true;
                long maxAge;
                if (!showingTrackInfo && !showingInfo)
                {
                    maxAge = DateUtils.DAY_IN_MILLIS;
                }
                else
                {
                    maxAge = 0L;
                }

                loadPlaylist(maxAge);
            }
            else
            {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.playlistId = "Audio315364/playlist_795767_389039_315364";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio315364_track_files),
                        resources.getStringArray(R.array.Audio315364_track_titles),
                        resources.getStringArray(R.array.Audio315364_track_descriptions),
                        resources.getStringArray(R.array.Audio315364_track_types));
                builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.activityClassName = getClass().getName();

                playlist = builder.build();
                refreshPlaylistView();
            }
        }
        else
        {
            // A manager run is already active, so its broadcast will deliver the playlist; only
            // the flags and a running refresh animation are restored here.
            if (savedInstanceState == null)
            {
                playlistExpandable = Playlist.isExpandable(this);
                refreshActionNeeded = playlistExpandable;
            }

            if (Audio315364_PlaylistManager.isExpanding(this))
            {
                startRefreshAnimation();
            }
        }

        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
        {
            lastRotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the colours from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Managed dialogs are created once here and filled in onPrepareDialog each time they are
     * shown.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;
        LayoutInflater factory = null;

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            factory = LayoutInflater.from(this);
            // The inflated view is kept because onPrepareDialog fills it and onSaveInstanceState
            // reads its scroll position.
            trackInfoView = factory.inflate(R.layout.audio_track_info, null);

            AlertDialog.Builder trackInfoBuilder = new AlertDialog.Builder(this);
            trackInfoBuilder.setTitle(R.string.track_info_dialog_title);
            trackInfoBuilder.setView(trackInfoView);
            trackInfoBuilder.setPositiveButton(android.R.string.ok,
                    new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dlg, int which)
                        {
                            // Both dismissal paths clear the flag so a recreated activity does not
                            // reopen the dialog.
                            showingTrackInfo = false;
                        }
                    });
            trackInfoBuilder.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialogInterface)
                {
                    showingTrackInfo = false;
                }
            });

            dialog = trackInfoBuilder.create();
            break;

        case DIALOG_LOAD_TRACK_INFO:
            ProgressDialog progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.getting_track_info));
            progressDialog.setIndeterminate(true);
            progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    // Cancelling the progress dialog stops the loader and removes the dialog, so
                    // the next showDialog builds a fresh one.
                    if (trackInfoTask != null)
                    {
                        trackInfoTask.cancel(true);
                        trackInfoTask = null;
                        pendingTrackInfoItem = null;
                        removeDialog(DIALOG_LOAD_TRACK_INFO);
                    }
                }
            });

            dialog = progressDialog;
            break;

        default:
            dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);

        // Sharing is promoted to an always-visible action with its own icon, or removed entirely.
        if (showShareAction)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        // It is impossible to animate action bar items before the action bar
        // is created.  So we have to make sure it is created before we set
        // a flag to start the animation.
        if (refreshActionNeeded)
        {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating)
            {
                startRefreshAnimation();
            }
        }
        else
        {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadAd(this, adLayout);
    }

    @Override
    protected void onDestroy()
    {
        // The loader is cancelled so it stops working for a destroyed activity, and the service
        // reference is dropped.
        if (trackInfoTask != null)
        {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        Intent startIntent;
        boolean handled = true;

        int itemId = item.getItemId();
        switch (itemId)
        {
        case R.id.stop:
            if (audioService != null)
            {
                startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(startIntent);
            }
            break;

        // handled stays false, so the base class also sees these items after the mode is applied.
        case R.id.shuffle_mode_on:
        case R.id.shuffle_mode_off:
            {
                Playlist.ShuffleMode shuffleMode = (itemId == R.id.shuffle_mode_on) ? Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, null);
                handled = false;
            }
            break;

        // Repeat items need a playlist; without one they are passed to the base class.
        case R.id.repeat_mode_all:
        case R.id.repeat_mode_off:
        case R.id.repeat_mode_single:
            if (playlist != null)
            {
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                switch (itemId)
                {
                case R.id.repeat_mode_all:
                    repeatMode = Playlist.RepeatMode.ALL_TRACKS;
                    break;

                case R.id.repeat_mode_single:
                    repeatMode = Playlist.RepeatMode.ONE_TRACK;
                    break;

                default:
                    break;
                }

                setRepeatMode(repeatMode, null);
            }
            else
            {
                handled = false;
            }
            break;

        // Prefers the title of the track the service has prepared, skipping the no_track
        // placeholder, and adds a web URL; otherwise it describes the playlist's current item; it
        // falls back to naming this activity.
        case R.id.share:
            {
                String nowPlayingText = "";
                if (audioService != null && audioService.isPrepared())
                {
                    String currentTitle = audioService.getTrackTitle();
                    if (currentTitle != null && currentTitle.length() > 0 && !currentTitle.equals(getString(R.string.no_track)))
                    {
                        nowPlayingText = getString(R.string.listening_to, currentTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUrl())
                    {
                        if (nowPlayingText.length() > 0)
                        {
                            nowPlayingText += " ";
                        }
                        nowPlayingText += currentItem.uri;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    AudioItem currentItem = playlist.getCurrentItem();

                    nowPlayingText = getNowPlayingText(currentItem);
                }

                if (nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.listening_to,
                            ActivityNames.getTitle(this, activityIndex));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain"); //NON-NLS
                sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                startActivity(sendIntent);
            }
            break;

        case R.id.goto_current_track:
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            break;

        // The list position is saved before expanding so the refreshed list can scroll back to it.
        case R.id.refresh:
            savePlaybackState();
            expandPlaylist();

            getEventName();
            getActivityTitleForAnalytics();
            break;

        default:
            handled = false;
        }

        if (!handled)
        {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        // Saves the scroll position and playback state whenever the activity leaves the
        // foreground; configChanging is then cleared.
        savePlaybackState();

        configChanging = false;
    }

    /**
     * For the info dialog, each optional field shows its heading, divider and text only when
     * non-empty and hides all three otherwise; for the load dialog, it starts the loader that fits
     * the pending item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        switch (id)
        {
        case DIALOG_TRACK_INFO:
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    String titleToShow;
                    // An empty or missing title falls back to the track_has_no_title string.
                    if (trackInfoTitle == null || trackInfoTitle.length() <= 0)
                    {
                        titleToShow = getString(R.string.track_has_no_title);
                    }
                    else
                    {
                        titleToShow = trackInfoTitle;
                    }
                    titleText.setText(titleToShow);
                }

                TextView artistText;
                View artistLine;
                View artistTextView;
                artistTextView = trackInfoView.findViewById(R.id.artist_heading);
                artistLine = trackInfoView.findViewById(R.id.artist_line);
                artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistTextView != null)
                    {
                        artistTextView.setVisibility(View.GONE);
                    }
                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                TextView albumText;
                View albumLine;
                View albumTextView;
                albumTextView = trackInfoView.findViewById(R.id.album_heading);
                albumLine = trackInfoView.findViewById(R.id.album_line);
                albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumTextView != null)
                    {
                        albumTextView.setVisibility(View.GONE);
                    }
                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                TextView yearText;
                View yearLine;
                View yearTextView;
                yearTextView = trackInfoView.findViewById(R.id.year_heading);
                yearLine = trackInfoView.findViewById(R.id.year_line);
                yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearTextView != null)
                    {
                        yearTextView.setVisibility(View.GONE);
                    }
                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                TextView shoutcastText;
                View shoutcastLine;
                View shoutcastTextView;
                shoutcastTextView = trackInfoView.findViewById(R.id.shoutcast_heading);
                shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastTextView != null)
                    {
                        shoutcastTextView.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                TextView descriptionText;
                View descriptionLine;
                View descriptionTextView;
                descriptionTextView = trackInfoView.findViewById(R.id.description_heading);
                descriptionLine = trackInfoView.findViewById(R.id.description_line);
                descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            // The scroll is posted so it runs after the dialog has laid out the
                            // text; an immediate scrollTo would act on unmeasured content.
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionTextView != null)
                    {
                        descriptionTextView.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
            break;

        case DIALOG_LOAD_TRACK_INFO:
            final AudioItem itemForTrackInfo = pendingTrackInfoItem;
            if (itemForTrackInfo != null)
            {
                // Live streams fetch HTML status unless this URI equals lastFailedHtml, in which
                // case the dialog opens at once with empty info.
                if (itemForTrackInfo.type.isLiveStream())
                {
                    if (isNewTrackHtml(itemForTrackInfo.uri))
                    {
                        pendingTrackInfoItem = itemForTrackInfo;
                        LiveStreamInfoListener listener = new LiveStreamInfoListener(this, itemForTrackInfo);

                        HtmlTrackInfoLoader htmlTrackInfoLoader = new HtmlTrackInfoLoader(listener);
                        trackInfoTask = htmlTrackInfoLoader;
                        htmlTrackInfoLoader.execute(itemForTrackInfo.uri);
                    }
                    else
                    {
                        showTrackInfo(itemForTrackInfo, TrackInfo.empty());
                    }
                }
                else
                {
                    pendingTrackInfoItem = itemForTrackInfo;
                    TrackTagsListener listener = new TrackTagsListener(this, itemForTrackInfo);

                    // Assets are opened as file descriptors, with the playlist's audio folder
                    // prefixed when set. Example: folder "audio" and URI "a.mp3" open
                    // "audio/a.mp3".
                    if (itemForTrackInfo.isAsset())
                    {
                        AssetTrackInfoLoader assetTrackInfoLoader = new AssetTrackInfoLoader(listener);
                        trackInfoTask = assetTrackInfoLoader;
                        try
                        {
                            String filename = itemForTrackInfo.uri;
                            String audioFolder = playlist.audioFolder;
                            if (audioFolder != null && !"".equals(audioFolder))
                            {
                                filename = audioFolder + "/" + filename;
                            }
                            assetTrackInfoLoader.execute(getAssets().openFd(filename));
                        }
                        catch (IOException e)
                        {
                            e.printStackTrace();

                            trackInfoTask = null;
                            pendingTrackInfoItem = null;

                            if (uiHandler != null)
                            {
                                uiHandler.post(new AssetFailureDialogRemover(this, itemForTrackInfo));
                            }
                        }
                    }
                    else
                    {
                        StreamTrackInfoLoader streamTrackInfoLoader = new StreamTrackInfoLoader(listener);
                        trackInfoTask = streamTrackInfoLoader;
                        streamTrackInfoLoader.execute(itemForTrackInfo.uri);
                    }
                }
            }
            else
            {
                // With no pending item, as after a restore without one, the load dialog is removed
                // in a posted task because this method runs while the dialog is being prepared.
                if (uiHandler != null)
                {
                    uiHandler.post(new LoadTrackInfoDialogRemover(this));
                }
            }
            break;

        default:
            break;
        }
    }

    /**
     * Marks the submenu radio items that match the shuffle and repeat modes stored in preferences.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        MenuItem shuffleMode = menu.findItem(R.id.shuffle_mode);
        if (shuffleMode != null)
        {
            SubMenu shuffleModeMenu = shuffleMode.getSubMenu();
            if (shuffleModeMenu != null)
            {
                Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
                int id = R.id.shuffle_mode_off;
                if (currentShuffleMode != Playlist.ShuffleMode.SEQUENTIAL)
                {
                    id = R.id.shuffle_mode_on;
                }
                MenuItem currentShuffleModeItem = shuffleModeMenu.findItem(id);
                if (currentShuffleModeItem != null)
                {
                    currentShuffleModeItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMode = menu.findItem(R.id.repeat_mode);
        if (repeatMode != null)
        {
            SubMenu repeatModeMenu = repeatMode.getSubMenu();
            if (repeatModeMenu != null)
            {
                Playlist.RepeatMode currentRepeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (currentRepeatMode)
                {
                case ONE_TRACK:
                    id = R.id.repeat_mode_single;
                    break;
                case ALL_TRACKS:
                    id = R.id.repeat_mode_all;
                    break;
                default:
                    break;
                }

                MenuItem currentRepeatModeItem = repeatModeMenu.findItem(id);
                if (currentRepeatModeItem != null)
                {
                    currentRepeatModeItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * A grant runs startSetRingtone for the remembered track with the type matching the request
     * code; the pending request is cleared afterwards on every path, including denial and unknown
     * codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults)
    {
        switch (requestCode)
        {
        case REQUEST_RINGTONE:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_RINGTONE);
            }
            break;

        case REQUEST_NOTIFICATION_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_NOTIFICATION);
            }
            break;

        case REQUEST_ALARM_SOUND:
            // If request is cancelled, the result arrays are empty.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED)
            {
                startSetRingtone(pendingTrackIndex, android.media.RingtoneManager.TYPE_ALARM);
            }
            break;

        default:
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * If expandable, the manager's last status decides: after an expansion the playlist is
     * expanded again, and after a save it is reloaded, accepting a copy up to one day old.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            AdManager.onActivityRestart();

            PlaylistManagerStatus lastStatus = Audio315364_PlaylistManager.getLastStatus(this);
            if (lastStatus == PlaylistManagerStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (lastStatus == PlaylistManagerStatus.SAVED)
            {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Called by the framework during a configuration change, so configChanging marks recreation
     * until the next onPause.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        configChanging = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // The pending item is saved only while a load is in flight, and its presence on restore is
        // what reopens the load dialog.
        if (pendingTrackInfoItem != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastFailedHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll position is read from the live view only while the dialog is shown; otherwise
        // the previous value is not saved.
        if (showingTrackInfo && trackInfoView != null)
        {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        outState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service unless bound or already binding, binds the cache service, registers
     * the three receivers once (their fields are null after onStop), and syncs the player UI.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;
            Intent playerIntent = new Intent("com.cyviria.spanishmo.audio.action.START", null, this, AudioService.class);
            playerIntent.putExtra("com.cyviria.spanishmo.extra.PLAYER_TYPE", 0);
            bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound)
        {
            Intent cacheIntent = new Intent("com.cyviria.spanishmo.AudioCache.action.START", null, this, AudioCacheService.class);
            // The bind result is stored directly, so a failed bind leaves the flag false and the
            // next onStart tries again.
            cacheServiceBound = bindService(cacheIntent, cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter actionFilter = new IntentFilter("com.cyviria.spanishmo.broadcast.STATE_CHANGED");
            actionFilter.addAction("com.cyviria.spanishmo.broadcast.NOW_PLAYING_TEXT_CHANGED");
            actionFilter.addAction("com.cyviria.spanishmo.broadcast.POSITION_CHANGED");
            actionFilter.addAction("com.cyviria.spanishmo.broadcast.TRACK_CHANGED");
            actionFilter.addAction("com.cyviria.spanishmo.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                localBroadcastManager.registerReceiver(audioServiceReceiver, actionFilter);
            }
        }
        if (setRingtoneReceiver == null)
        {
            IntentFilter actionFilter = new IntentFilter("com.cyviria.spanishmo.SetRingtoneService.RINGTONE_SET");
            actionFilter.addAction("com.cyviria.spanishmo.SetRingtoneService.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
            {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, actionFilter);
            }
        }
        if (playlistManagerReceiver == null)
        {
            IntentFilter actionFilter = new IntentFilter("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            actionFilter.addAction("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            actionFilter.addAction("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            actionFilter.addAction("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            actionFilter.addAction("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.ERROR");
            actionFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
            {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, actionFilter);
            }
        }

        refreshPlayerState();
    }

    @Override
    protected void onStop()
    {
        super.onStop();

        // An expandable playlist is saved on stop unless a save is already running.
        if (playlistExpandable)
        {
            if (!Audio315364_PlaylistManager.isSaving(this))
            {
                savePlaylist();
            }
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinding here is paired with binding in onStart; the flags are reset so onStart binds
        // again.
        if (serviceBound || serviceBinding)
        {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheServiceBound)
        {
            unbindService(cacheConnection);
            cacheServiceBound = false;
        }

        // Receivers are unregistered and their fields nulled, which is what lets onStart register
        // fresh ones.
        if (audioServiceReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (setRingtoneReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        if (playlistManagerReceiver != null)
        {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Cached views are dropped so the next update looks them up again.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTitleColor)
    {
        // -1 means the swatch provided no background colour; the colours are reapplied in either
        // case.
        if (swatchColor != -1)
        {
            toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null)
            {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchTitleColor);
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    /**
     * One Toast is reused, so quick repeated toggles replace the shown text instead of queueing
     * several toasts; empty messages are ignored.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * With -1, the accent comes from the toolbar theme's title colour, if the theme attribute
     * resolves; otherwise the swatch title colour is used. The indicator colour is derived from
     * the theme and the accent, and the buttons and time labels take the accent.
     */
    private void applyThemeColors(int swatchTitleColor)
    {
        if (swatchTitleColor == -1)
        {
            int currentTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (currentTheme != 0)
            {
                swatchTitleColor = ThemeUtils.getTitleTextColor(ThemeUtils.obtainThemeAttributes(this, currentTheme));
                accentColor = swatchTitleColor;
            }
        }
        else
        {
            accentColor = swatchTitleColor;
        }

        indicatorColor = accentColor;
        int currentTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (currentTheme != 0)
        {
            indicatorColor = ThemeUtils.getIndicatorColor(ThemeUtils.obtainThemeAttributes(this, currentTheme), accentColor);
        }

        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null)
        {
            playIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null)
        {
            pauseIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(accentColor);
        }

        TextView trackTime = (TextView) findViewById(R.id.time_current);
        if (trackTime != null)
        {
            trackTime.setTextColor(accentColor);
        }

        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null)
        {
            prevIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null)
        {
            nextIcon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView shuffleIcon = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIcon != null)
        {
            shuffleIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatIcon = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIcon != null)
        {
            repeatIcon.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
        }

        TextView playTime = (TextView) findViewById(R.id.time_total);
        if (playTime != null)
        {
            playTime.setTextColor(accentColor);
        }
    }

    private void setCurrentTimeText(String newValue)
    {
        if (currentTimeView == null)
        {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(newValue);
        }
    }

    /**
     * Sets the playlist's current index and, if the adapter's playlist has an item there and the
     * service exists, hands the playlist to the service and sends a play intent for the index;
     * nothing is sent when the service is missing.
     */
    private void playTrack(int position)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(position);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (adapter.playlist != null ? adapter.playlist.getItem(position) : null) : null;
        if (item != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setAutoPlay(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null,
                    this, audioService.getClass());
            playerIntent.putExtra("com.cyviria.spanishmo.extra.TRACK_INDEX", position);
            startService(playerIntent);
            // Nulling the view forces setTrackTitle to look it up again, and refreshPlayerState
            // replaces the title while the view is null.
            trackTitleView = null; //force reacquisition of title view

            // When not yet bound, the play intent is also used to bind, and the UI refresh waits
            // for onServiceConnected.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }

            refreshPlayerState();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Sequential shows the plain shuffle icon in the indicator colour; shuffle keeps the current
     * icon and switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode)
    {
        int filterColor;
        ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null)
        {
            switch (shuffleMode)
            {
            case SEQUENTIAL:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                filterColor = indicatorColor;
                break;

            case SHUFFLE:
                filterColor = accentColor;
                break;

            default:
                shuffleIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                shuffleIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            shuffleIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK shows the repeat-one icon and ALL_TRACKS the plain repeat icon, both in the accent
     * colour; the primary-colour filter set for ALL_TRACKS is replaced by the accent filter
     * applied after the switch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode)
    {
        int filterColor;
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null)
        {
            switch (repeatMode)
            {
            case OFF:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                filterColor = indicatorColor;
                break;

            case ONE_TRACK:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                filterColor = accentColor;
                break;

            case ALL_TRACKS:
                repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(ThemeUtils.getAttributeColor(
                        this, R.attr.colorPrimary));
                filterColor = accentColor;
                break;

            default:
                repeatIndicator.setImageDrawable(
                        getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                repeatIndicator.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
                return;
            }

            repeatIndicator.setColorFilter(filterColor, PorterDuff.Mode.SRC_IN);
        }
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Stores the request, explains the need in a dialog and, on OK, opens the system
     * write-settings screen for this package; the result comes back to onActivityResult with
     * REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        switch (which)
                        {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.cyviria.spanishmo")); //NON-NLS
                            startActivityForResult(intent, Audio315364.REQUEST_WRITE_SETTINGS);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Declining or cancelling drops the stored request, so a later
                            // settings result does nothing.
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            return;
                        }
                    }
                },
                new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

    }

    /**
     * A file counts as present only while the cache service is bound and the path is non-empty.
     */
    private boolean cachedFileExists(String filename)
    {
        return audioCacheService != null && filename != null && filename.length() > 0
                && new File(filename).exists();
    }

    /**
     * Runs on a background thread and reconciles cache entries for this playlist with the files on
     * external storage and with the player's current track, returning whether anything changed so
     * the list is redrawn.
     */
    final class CacheSyncTask extends AsyncTask
    {
        Audio315364 activity;

        @Override
        protected Object doInBackground(Object[] params)
        {
            boolean changed = false;

            Playlist currentPlaylist = activity.playlist;
            if (currentPlaylist != null && activity.audioCacheService != null)
            {
                String mediaState = Environment.getExternalStorageState();
                boolean externalStorageAvailable =
                        (Environment.MEDIA_MOUNTED.equals(mediaState) ||
                                Environment.MEDIA_MOUNTED_READ_ONLY.equals(mediaState));
                boolean networkAvailable = ConnectivityUtils.isNetworkAvailable();

                if (activity.audioService != null)
                {
                    // When the service plays another playlist, AudioItem.none() stands in for its
                    // current item, so no row here can match it.
                    boolean isCurrentList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem;
                    if (isCurrentList)
                    {
                        currentItem = activity.audioService.getCurrentItem();
                    }
                    else
                    {
                        currentItem = AudioItem.none();
                    }

                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;
                            boolean canBeCurrent = false;

                            if (currentItem != null && item.uri != null
                                    && currentItem.uri != null)
                            {
                                // URIs are compared without their query strings and ignoring case.
                                // Example: "a.mp3?t=1" and "A.MP3" match.
                                String baseItemUri = AudioItem.stripQueryString(item.uri);
                                String baseCurrentUri = AudioItem.stripQueryString(currentItem.uri);
                                canBeCurrent = baseItemUri.equalsIgnoreCase(baseCurrentUri);
                            }

                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A downloaded entry whose file is missing, or whose storage is
                                // unmounted, is marked unsaved; a DOWNLOADED status without the
                                // flag is confirmed as saved if the file exists, or reset to NONE.
                                if (cacheItem.downloaded)
                                {
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }

                                CacheItem.Status status = cacheItem.status;
                                // Queued downloadable, non-live items have their download
                                // restarted when the network is available.
                                if (networkAvailable && status == CacheItem.Status.QUEUED)
                                {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                    {
                                        activity.audioCacheService.downloadDefault(item.uri);
                                    }
                                }
                                else if ((status == CacheItem.Status.PLAYING
                                        || status == CacheItem.Status.STREAMING)
                                        && (!isCurrentList || !canBeCurrent))
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's status follows the service: streaming or playing
                            // while playing, paused while paused.
                            if (isCurrentList && canBeCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.PLAYING);
                                    }
                                    changed = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setStatus(uri, CacheItem.Status.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a player service only the file checks run, since no track can be
                    // current.
                    int count = activity.playlist.size();

                    for (int i = 0; i < count && !isCancelled(); i++)
                    {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null)
                        {
                            String uri = item.uri;

                            if (activity.audioCacheService.isCached(uri))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.downloaded)
                                {
                                    if (!(externalStorageAvailable && activity.cachedFileExists(cacheItem.filename)))
                                    {
                                        activity.audioCacheService.setSaved(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.Status.DOWNLOADED)
                                {
                                    if (externalStorageAvailable && activity.cachedFileExists(cacheItem.filename))
                                    {
                                        activity.audioCacheService.setSaved(uri, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setStatus(uri, CacheItem.Status.NONE);
                                    }
                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onCancelled()
        {
        }

        /**
         * Redraws only when the task was not cancelled and reported a change.
         */
        @Override
        protected void onPostExecute(Object result)
        {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed)
            {
                if (activity.recyclerView != null)
                {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null)
                    {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            String action = intent.getAction();
            if ("com.cyviria.spanishmo.SetRingtoneService.RINGTONE_SET".equals(action))
            {
            }
            else if ("com.cyviria.spanishmo.SetRingtoneService.ERROR".equals(action))
            {
            }
        }
    }

    /**
     * BroadcastReceiver to handle state change messages from the AudioService.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        /**
         * Broadcasts are ignored while the service holds a different playlist, so they cannot
         * change this activity's controls.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if (!isCurrentPlaylistPlaying())
            {
                return;
            }

            if ("com.cyviria.spanishmo.broadcast.STATE_CHANGED".equals(action))
            {
                String stateString = intent.getStringExtra("com.cyviria.spanishmo.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateString);
                switch (state)
                {
                // Preparing shows the new title and the pause button and resets the time; Stopped
                // resets progress and clears a real title; Playing refreshes everything, which
                // restarts the progress poll; Paused starts the blink.
                case Preparing:
                    if (audioService != null)
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    if (seekBar != null)
                    {
                        seekBar.setProgress(0);
                    }
                    setCurrentTimeText("0:00");
                    break;

                case Stopped:
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();

                    if (statusText != null
                            && !statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle("");
                    }
                    break;

                case Playing:
                    refreshPlayerState();
                    updatePlayPauseButtons(true);
                    stopBlinking();
                    break;

                case Paused:
                    updatePlayPauseButtons(false);
                    startBlinking();
                    break;

                default:
                    break;
                }

                // Every state change redraws the list so per-row playback state stays current.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.cyviria.spanishmo.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    int position = intent.getIntExtra("com.cyviria.spanishmo.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            }
            else if ("com.cyviria.spanishmo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                // An empty text shows no_track; a non-empty text that arrives while stopped, with
                // a real title shown, blanks the title.
                String nowPlaying = intent.getStringExtra("com.cyviria.spanishmo.extra.NOW_PLAYING_TEXT");
                if (nowPlaying == null || nowPlaying.length() == 0)
                {
                    nowPlaying = getString(R.string.no_track);
                }
                else if (audioService != null &&
                        audioService.getState() == AudioService.State.Stopped
                        && statusText != null
                        && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlaying = "";
                }
                setTrackTitle(nowPlaying);
            }
            else if ("com.cyviria.spanishmo.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.cyviria.spanishmo.broadcast.ERROR".equals(action))
            {
                String message = intent.getStringExtra("com.cyviria.spanishmo.extra.ERROR_MESSAGE");
                if (message != null)
                {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Applies results from the playlist manager: loaded or expanded playlists replace the current
     * one, a missing saved list triggers an expansion, and an expansion error stops the refresh
     * animation.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // isCurrentList is computed before `playlist` is replaced, because it compares the
                // service with the old list; a service without a playlist also counts as current.
                boolean isCurrentList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio315364_PlaylistManager.getPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    // Modes come from preferences, not from the loaded file, so the user's
                    // settings survive a reload.
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    onSyncPlaylists(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    // The loaded list is saved back through the manager right away.
                    savePlaylist();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerState();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.State.Paused)
                    {
                        startBlinking();
                    }
                }
            }
            else if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // There is no saved playlist
                expandPlaylist();
            }
            else if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                // Same handling as a load, except no save follows here and the refresh animation
                // stops.
                boolean isCurrentList = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist))
                {
                    isCurrentList = false;
                }

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist newList = Audio315364_PlaylistManager.getPlaylist();
                if (newList != null)
                {
                    playlist = newList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    onSyncPlaylists(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (isCurrentList)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    refreshPlayerState();
                }

                stopRefreshAnimation();
            }
            else if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.cyviria.spanishmo.Audio315364.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.cyviria.spanishmo.PlaylistManager.extra.STATUS");
                if (statusString != null)
                {
                    PlaylistManagerStatus playlistStatus = PlaylistManagerStatus.valueOf(statusString);
                    switch (playlistStatus)
                    {
                    case ERROR_EXPANDING:
                        stopRefreshAnimation();
                        break;
                    case ERROR_LOADING:
                    case ERROR_SAVING:
                        break;
                    default:
                        break;
                    }
                }
            }
        }
    }

    /**
     * Compares playlist identity only; it does not check whether audio is actually playing.
     */
    private boolean isCurrentPlaylistPlaying()
    {
        boolean rc = (audioService != null && playlist != null);

        if (rc)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            rc = playlist.isSamePlaylist(servicePlaylist);
        }

        return rc;
    }

    /**
     * The pause button shows only while playing this playlist and the play button otherwise, so
     * exactly one of them is visible.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        playing = playing && isCurrentPlaylistPlaying();

        if (playButton == null)
        {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null)
        {
            if (playing)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null)
        {
            if (playing)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Loader listeners report here; the load state is cleared at once, and the dialog work is
     * posted to uiHandler, which was created on the UI thread with the activity.
     */
    void showTrackInfo(final AudioItem item,
                               final TrackInfo trackInfo)
    {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (uiHandler != null)
        {
            uiHandler.post(new Runnable()
            {
                public void run()
                {
                    removeDialog(DIALOG_LOAD_TRACK_INFO);

                    String shoutcastInfo = "";
                    // TrackInfo.empty() is compared by identity; for real info, the song title
                    // follows the item title after a blank line, and the status lines follow.
                    if (trackInfo != null && trackInfo != TrackInfo.empty())
                    {
                        String newLine = System.getProperty("line.separator"); //NON-NLS
                        if (trackInfo.getSongTitle().length() > 0)
                        {
                            trackInfoTitle = item.title + newLine
                                    + newLine + trackInfo.getSongTitle();
                        }
                        else
                        {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero stream status reads as online and zero as offline, followed
                        // by listener, peak, maximum and bitrate lines.
                        shoutcastInfo = getString((trackInfo.streamStatus != 0) ?
                                R.string.metadata_status_online : R.string.metadata_status_offline);
                        shoutcastInfo += (newLine +
                                getString(R.string.metadata_current_listeners,
                                        trackInfo.currentListeners, trackInfo.uniqueListeners)) +
                                (newLine +
                                        getString(R.string.metadata_peak_listeners, trackInfo.peakListeners)) +
                                (newLine +
                                        getString(R.string.metadata_max_listeners, trackInfo.maxListeners)) +
                                (newLine +
                                        (getString(R.string.metadata_bitrate, trackInfo.bitrate)));
                    }
                    else
                    {
                        trackInfoTitle = item.title;
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    // Artist, album and year are blanked, so only the title, stream status and
                    // description appear.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";

                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * True for any non-null URI other than the one stored as failed.
     */
    private boolean isNewTrackHtml(String failedURI)
    {
        return failedURI != null && !failedURI.equals(lastFailedHtml);
    }

    /**
     * Needs writable external storage (a read-only mount is not enough), refuses live streams, and
     * refuses the ringtone type without telephony; otherwise it starts SetRingtoneService with the
     * item, its folder and the type.
     */
    private void startSetRingtone(int position, int type)
    {
        boolean externalStorageAvailable = false;
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            // We can read and write the media
            externalStorageAvailable = true;
        }

        if (externalStorageAvailable)
        {
            if (playlist != null)
            {
                AudioItem currentItem = null;
                if (playlist.isValidIndex(position))
                {
                    currentItem = playlist.getItem(position);
                }

                if (currentItem != null)
                {
                    boolean serviceAvailable = true;
                    if (currentItem.type.isLiveStream())
                    {
                        serviceAvailable = false;
                    }

                    if (!serviceAvailable)
                    {
                        String typeString = getRingtoneTypeName(type);
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, typeString),
                                Toast.LENGTH_LONG).show();
                    }
                    else
                    {
                        boolean phoneAvailable = isPhoneAvailable();
                        if (!phoneAvailable && type == android.media.RingtoneManager.TYPE_RINGTONE)
                        {
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
                        else
                        {
                            Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                            ringtoneService.putExtra("com.cyviria.spanishmo.SetRingtoneService.AUDIO_ITEM", currentItem);
                            ringtoneService.putExtra("com.cyviria.spanishmo.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                            ringtoneService.putExtra("com.cyviria.spanishmo.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(ringtoneService);
                        }
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            String typeString = getRingtoneTypeName(type);
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, typeString),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Only the three RingtoneManager types used in this activity are accepted; any other value
     * throws.
     */
    private String getRingtoneTypeName(int type)
    {
        int resId;
        switch (type)
        {
        case android.media.RingtoneManager.TYPE_RINGTONE:
            resId = R.string.ringtone;
            break;

        case android.media.RingtoneManager.TYPE_NOTIFICATION:
            resId = R.string.notification_sound;
            break;

        case android.media.RingtoneManager.TYPE_ALARM:
            resId = R.string.alarm_sound;
            break;

        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }

        return getString(resId);
    }

    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    /**
     * The running flag keeps repeated Paused broadcasts from posting the blink task more than
     * once.
     */
    private void startBlinking()
    {
        if (progressBlinker != null)
        {
            BlinkTimer blinker = progressBlinker;
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the blink task and leaves the label visible; it does nothing while the label has not
     * been looked up.
     */
    private void stopBlinking()
    {
        if (progressBlinker != null && currentTimeView != null)
        {
            BlinkTimer blinker = progressBlinker;
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * A missing telephony manager is treated as a phone being present; only PHONE_TYPE_NONE counts
     * as no phone.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Before Android M, WRITE_SETTINGS needs no runtime check, so true is returned.
     */
    private boolean canWriteSettings()
    {
        boolean rc = true;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            rc = Settings.System.canWrite(this);
        }

        return rc;
    }

    /**
     * Stores the request first, because the permission callback reads pendingTrackIndex; then
     * shows a rationale dialog, requests the permission directly, or acts at once when it is
     * already granted.
     */
    private void requestStoragePermissionAndSet(final int requestCode, final int index)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = index;

        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED)
        {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE))
            {
                // Show an explanation first; the permission is requested once the user confirms.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int which)
                            {
                                switch (which)
                                {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // The request code comes from the stored field, so
                                    // onRequestPermissionsResult can map it back to a ringtone
                                    // type.
                                    ActivityCompat.requestPermissions(Audio315364.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    return;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
                return;
            }
            else
            {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
                return;
            }
        }
        else
        {
            // Permission has already been granted
            switch (requestCode)
            {
            case REQUEST_RINGTONE:
                startSetRingtone(index, android.media.RingtoneManager.TYPE_RINGTONE);
                break;

            case REQUEST_NOTIFICATION_SOUND:
                startSetRingtone(index, android.media.RingtoneManager.TYPE_NOTIFICATION);
                break;

            case REQUEST_ALARM_SOUND:
                startSetRingtone(index, android.media.RingtoneManager.TYPE_ALARM);
                break;

            default:
                break;
            }
            // When acting at once, the pending request is cleared here, because no permission
            // callback will arrive.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Saves the first fully visible row (-1 for none becomes 0), the player state and the current
     * track into this activity's private preferences; refreshPlaylistView reads listIndex to
     * scroll back.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int itemPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemPosition == -1)
            {
                itemPosition = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", itemPosition); //NON-NLS

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Applies the mode to the service and the playlist, updates the indicator, persists the name,
     * and shows the toast only when text is given.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Preferences hold the mode, with OFF as the default name; the playlist and service are
     * consulted only when no preferences object is returned.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode rc = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            rc = Playlist.RepeatMode.valueOf(
                    prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
        }

        if (rc == null)
        {
            if (playlist != null)
            {
                rc = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                rc = audioService.getRepeatMode();
            }
            else
            {
                rc = Playlist.RepeatMode.OFF;
            }
        }

        return rc;
    }

    /**
     * Sets the mode on both playlists; when shuffling, the service's list copies this list's
     * shuffle order if the service list is empty or the order size matches, and otherwise
     * reshuffles itself. Example: an order of 10 with 10 service items is copied; 12 service items
     * means a reshuffle.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = null;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
            {
                boolean copiedList = false;

                // Reuse the activity's shuffle order when it fits the service's playlist
                if (playlist != null)
                {
                    if (playlist.shuffleOrder != null
                            && (servicePlaylist.items == null || servicePlaylist.items
                            .size() == 0 || (playlist.shuffleOrder.size()
                            == servicePlaylist.items.size())))
                    {
                        servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                        copiedList = true;
                    }
                }

                if (!copiedList)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0)
        {
            showToast(toastText);
        }
    }

    /**
     * Mirrors getRepeatMode: preferences first, defaulting to SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode rc = null;

        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null)
        {
            rc = Playlist.ShuffleMode.valueOf(prefs.getString(PREF_PLAYLIST_MODE,
                    Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        if (rc == null)
        {
            if (playlist != null)
            {
                rc = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                rc = audioService.getShuffleMode();
            }
            else
            {
                rc = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return rc;
    }

    /**
     * A named file, separate from the per-activity file of getPreferences, holds the shuffle and
     * repeat modes.
     */
    private SharedPreferences getAudioPreferences()
    {
        return getSharedPreferences("com.cyviria.spanishmo.AudioActivity", Context.MODE_PRIVATE);
    }

    private void stopRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.collapseActionView();
        }
        refreshAnimating = false;
    }

    /**
     * If the menu item does not exist yet, the request is recorded and onCreateOptionsMenu starts
     * the animation later.
     */
    private void startRefreshAnimation()
    {
        if (refreshMenuItem != null)
        {
            refreshMenuItem.expandActionView();
            refreshAnimating = false;
        }
        else
        {
            refreshAnimating = true;
        }
    }

    /**
     * The same listener handles OK and Cancel and tells them apart by the button constant;
     * dismissing without a button goes to the cancel listener.
     */
    private void showConfirmDialog(
            String confirmText,
            DialogInterface.OnClickListener dialogButtonListener,
            DialogInterface.OnCancelListener dialogCancelListener)
    {
        new AlertDialog.Builder(this)
                .setMessage(confirmText)
                .setPositiveButton(android.R.string.ok, dialogButtonListener)
                .setNegativeButton(android.R.string.cancel, dialogButtonListener)
                .setOnCancelListener(dialogCancelListener)
                .create().show();
    }

    /**
     * Looks up the seek bar again each time; with no service or another playlist it shows an idle
     * state, otherwise it takes duration, position and title from the service and restarts the
     * poll while playing.
     */
    private void refreshPlayerState()
    {
        seekBar = (SeekBar) findViewById(R.id.seekbar);

        if (seekBar != null)
        {
            if (audioService == null || !isCurrentPlaylistPlaying())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);
                if (audioService.isPrepared())
                {
                    seekBar.setMax(audioService.getDuration());

                    // The title is taken from the service only when the view has not been looked
                    // up yet or no real title is shown, so other text, such as an error, is not
                    // replaced.
                    if (trackTitleView == null
                            || (statusText == null || statusText.equals(
                            getString(R.string.no_track))))
                    {
                        setTrackTitle(audioService.getTrackTitle());
                    }

                    int curPos = audioService.getCurrentPosition();
                    String curPosString;
                    if (curPos != -1)
                    {
                        seekBar.setProgress(curPos);
                        curPosString = TimeFormatter.format(curPos);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        curPosString = "0:00";
                    }
                    setCurrentTimeText(curPosString);

                    int totalTime = audioService.getDuration();
                    String totalTimeString;
                    // A duration of -1 means unknown and is shown as 0:00.
                    if (totalTime != -1)
                    {
                        totalTimeString = TimeFormatter.format(totalTime);
                    }
                    else
                    {
                        totalTimeString = "0:00";
                    }
                    setTotalTimeText(totalTimeString);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // The listener is installed on every refresh; user drags seek only while the
                // service holds this playlist, but the time label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isCurrentPlaylistPlaying())
                            {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormatter.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar)
                    {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar)
                    {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    private void setTotalTimeText(String newValue)
    {
        if (totalTimeView == null)
        {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null)
        {
            totalTimeView.setText(newValue);
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so it still survives recreation.
     */
    private void setTrackTitle(String newValue)
    {
        statusText = newValue;

        if (trackTitleView == null)
        {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null)
        {
            trackTitleView.setText(newValue);
        }
    }

    /**
     * Creates the adapter on first use or gives it the new playlist, scrolls back to the saved
     * row, then performs any pending auto-play.
     */
    private void refreshPlaylistView()
    {
        if (recyclerView == null)
        {
            return;
        }

        if (recyclerView.getAdapter() == null)
        {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null)
            {
                adapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0); //NON-NLS
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            // An intent track plays only when the service is stopped, or paused on another
            // playlist; the flags are cleared either way, so auto-play is tried once.
            if (autoPlayTrack >= 0)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Seeds the manager with a playlist that has only an id, modes and class name, then asks it to
     * expand from the four resource arrays and save to the JSON file; the result arrives as
     * PLAYLIST_EXPANDED.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent(
                "com.cyviria.spanishmo.Audio315364.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(),
                Audio315364_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.playlistId = "Audio315364/playlist_795767_389039_315364";
        builder.updateMode = Playlist.UpdateMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.activityClassName = this.getClass().getName();
        // The playlist goes through a static setter before the intent is sent, so the service
        // finds it when the intent is handled.
        Audio315364_PlaylistManager.setPlaylist(builder.build());

        expandIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILES_RES_ID", R.array.Audio315364_track_files);
        expandIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio315364_track_titles);
        expandIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio315364_track_descriptions);
        expandIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio315364_track_types);
        expandIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILENAME", "Audio315364_playlist.json");
        expandIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Hands over the current playlist through the static setter first, then asks the manager to
     * save it to the JSON file.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent(
                "com.cyviria.spanishmo.Audio315364.PlaylistManager.action.SAVE",
                null,
                this,
                Audio315364_PlaylistManager.class);
        saveIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILENAME", "Audio315364_playlist.json");
        Audio315364_PlaylistManager.setPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * maxAge is in milliseconds; the answer arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAge)
    {
        Intent playlistIntent = new Intent("com.cyviria.spanishmo.Audio315364.PlaylistManager.action.LOAD",
                null, this, Audio315364_PlaylistManager.class);
        playlistIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.FILENAME", "Audio315364_playlist.json");
        playlistIntent.putExtra("com.cyviria.spanishmo.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(playlistIntent);
    }

    /**
     * Before the service receives a new list, the service's current track is located in it so
     * playback position is kept; a service holding a different playlist is left untouched.
     */
    private void onSyncPlaylists(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null)
            {
                Playlist.ensureInitialized();
                boolean same = (playlist == servicePlaylist) || servicePlaylist.equals(playlist);

                if (!same)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // Find the service's current track in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.isSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
                    {
                        AudioItem currentItem = audioService.getCurrentItem();
                        index = -1;
                        if (currentItem != null)
                        {
                            if (newPlaylist.items != null)
                            {
                                for (int i = 0, itemCount = newPlaylist.items.size(); i < itemCount; i++)
                                {
                                    AudioItem listItem = newPlaylist.items.get(i);
                                    if (currentItem.equals(listItem))
                                    {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (index == -1)
                            {
                                String currentURL = currentItem.uri;
                                if (newPlaylist.items != null && currentURL != null)
                                {
                                    for (int i = 0, itemCount = newPlaylist.items.size(); i < itemCount; i++)
                                    {
                                        AudioItem listItem = newPlaylist.items.get(i);
                                        if (currentURL.equalsIgnoreCase(listItem.uri))
                                        {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The index is set only when valid, so a track missing from the new list
                    // leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(index))
                    {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // The new list records the service's state before being handed over.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Lowercases the type name and appends a suffix, giving "audio_event".
     */
    private static String getEventName()
    {
        return ("Audio").toLowerCase() + "_event"; //NON-NLS
    }
}
