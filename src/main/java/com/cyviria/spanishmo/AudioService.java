/*
 * Service that plays a Playlist's tracks one at a time through a MediaPlayer and reports progress
 * as local broadcasts. Start intents carry play, pause, stop, previous and next actions, while
 * bound clients use the public getters and setters through ServiceBinder. playCurrent releases the
 * old player, creates a new one, opens an asset or URI and prepares asynchronously. onPrepared
 * starts playback and onCompletion advances the playlist. Every state change goes through
 * setState, which mirrors it into the playlist and broadcasts it.
 */
package com.cyviria.spanishmo;

import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

public class AudioService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State
    {
        Preparing, Playing, Paused, Stopped
    }

    /**
     * Offset in milliseconds applied to the next prepared track only, then reset to 0.
     */
    public int startPosition;
    private boolean autoPlay;
    private State state = State.Stopped;
    private Playlist playlist;
    private MediaPlayer player;
    /**
     * True only between onPrepared and the next release; the position and duration getters and
     * seekTo check it before touching the player.
     */
    private boolean prepared;
    private AudioItem currentItem;

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<AudioService>(this);
    }

    public String getPlayAction()
    {
        return "com.cyviria.spanishmo.audio.action.PLAY";
    }

    public String getPauseAction()
    {
        return "com.cyviria.spanishmo.audio.action.PAUSE";
    }

    public String getStopAction()
    {
        return "com.cyviria.spanishmo.audio.action.STOP";
    }

    public String getPreviousAction()
    {
        return "com.cyviria.spanishmo.audio.action.PREVIOUS";
    }

    public String getNextAction()
    {
        return "com.cyviria.spanishmo.audio.action.NEXT";
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = intent.getAction();
        if (getPlayAction().equals(action))
        {
            int index = intent.getIntExtra("com.cyviria.spanishmo.extra.TRACK_INDEX", -1);
            // Resuming a paused track needs either no index (-1) or the index already current; any
            // other index restarts playback at that track.
            if (state == State.Paused && (index == -1 || playlist.isCurrentIndex(index)))
            {
                player.start();
                setState(State.Playing);
            }
            else if (playlist != null)
            {
                playlist.setCurrentIndex(index);
                // If the playlist reports -1 after taking the index, playback starts from the
                // first track.
                if (playlist.getCurrentIndex() == -1)
                {
                    playlist.setCurrentIndex(0);
                }
                playCurrent();
            }
        }
        else if (getPauseAction().equals(action))
        {
            if (state == State.Playing)
            {
                player.pause();
                setState(State.Paused);
            }
        }
        else if (getStopAction().equals(action))
        {
            stop();
        }
        else if (playlist != null && (getPreviousAction().equals(action) || getNextAction().equals(action)))
        {
            // The playlist decides whether a move is possible; a manual next is tagged MANUAL,
            // unlike the TRACK_ENDED move in onCompletion.
            boolean moved = getPreviousAction().equals(action) ? playlist.moveToPrevious() : playlist.moveToNext(Playlist.MoveReason.MANUAL);
            if (moved && state != State.Stopped)
            {
                playCurrent();
            }
            else
            {
                // A stopped player only moves the playlist's current track
                setState(state);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        releasePlayer();
        super.onDestroy();
    }

    private void playCurrent()
    {
        // The old player is released before the next item is fetched, so at most one MediaPlayer
        // exists at a time.
        releasePlayer();
        currentItem = playlist.getCurrentItem();
        if (currentItem == null)
        {
            // A playlist with no current item ends playback as a stop.
            stop();
            return;
        }
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try
        {
            if (currentItem.isAsset())
            {
                String fileName = currentItem.uri;
                // Asset URIs are relative to the playlist's audio folder when one is set: folder
                // "audio" and uri "a.mp3" open "audio/a.mp3".
                if (playlist.audioFolder != null && playlist.audioFolder.length() > 0)
                {
                    fileName = playlist.audioFolder + "/" + fileName;
                }
                try (AssetFileDescriptor descriptor = getAssets().openFd(fileName))
                {
                    player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
                }
            }
            else
            {
                player.setDataSource(currentItem.uri);
            }
            // The track-changed and now-playing broadcasts go out before preparation, so listeners
            // see the new title while the state is Preparing.
            setState(State.Preparing);
            broadcast(new Intent("com.cyviria.spanishmo.broadcast.TRACK_CHANGED"));
            broadcastNowPlaying(currentItem.title);
            player.prepareAsync();
        }
        catch (Exception ex)
        {
            // Some exceptions carry no message, so the exception's string form is used instead.
            fail(ex.getMessage() != null ? ex.getMessage() : ex.toString());
        }
    }

    private void stop()
    {
        releasePlayer();
        setState(State.Stopped);
        broadcastNowPlaying("");
    }

    private void releasePlayer()
    {
        // Cleared first so the getters treat the player as unusable before it is released.
        prepared = false;
        if (player != null)
        {
            player.release();
            player = null;
        }
    }

    private void fail(String message)
    {
        // Stops before reporting, so the error broadcast follows a STATE_CHANGED to Stopped.
        stop();
        Intent intent = new Intent("com.cyviria.spanishmo.broadcast.ERROR");
        intent.putExtra("com.cyviria.spanishmo.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void setState(State newState)
    {
        state = newState;
        if (playlist != null)
        {
            playlist.playerState = newState;
        }
        Intent intent = new Intent("com.cyviria.spanishmo.broadcast.STATE_CHANGED");
        intent.putExtra("com.cyviria.spanishmo.extra.STATE", newState.name());
        broadcast(intent);
    }

    private void broadcastNowPlaying(String text)
    {
        Intent intent = new Intent("com.cyviria.spanishmo.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("com.cyviria.spanishmo.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent)
    {
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer)
    {
        prepared = true;
        // The offset is consumed once and cleared after seeking, so later tracks start at the
        // beginning.
        if (startPosition > 0)
        {
            mediaPlayer.seekTo(startPosition);
            startPosition = 0;
        }
        mediaPlayer.start();
        setState(State.Playing);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer)
    {
        // Whether a finished track leads to another is left to the playlist's TRACK_ENDED move;
        // when that move fails, playback stops.
        if (playlist != null && playlist.moveToNext(Playlist.MoveReason.TRACK_ENDED))
        {
            playCurrent();
        }
        else
        {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra)
    {
        fail(getString(R.string.error_playing_track, what, extra));
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion, which would advance the playlist.
        return true;
    }

    public State getState()
    {
        return state;
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
    }

    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public int getCurrentPosition()
    {
        // -1 means no prepared player is available.
        return prepared ? player.getCurrentPosition() : -1;
    }

    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return state == State.Playing;
    }

    public boolean isPaused()
    {
        return state == State.Paused;
    }

    public boolean isStopped()
    {
        return state == State.Stopped;
    }

    public boolean isStreaming()
    {
        // Any non-asset URI counts as streaming, web URLs and other schemes alike.
        return currentItem != null && !currentItem.isAsset();
    }

    public String getTrackTitle()
    {
        // Once stopped, the title falls back to the no_track string even though currentItem still
        // holds the last track.
        return currentItem != null && state != State.Stopped ? currentItem.title : getString(R.string.no_track);
    }

    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public void seekTo(int position)
    {
        // Seeks before preparation are ignored and broadcast nothing.
        if (prepared)
        {
            player.seekTo(position);
            Intent intent = new Intent("com.cyviria.spanishmo.broadcast.POSITION_CHANGED");
            intent.putExtra("com.cyviria.spanishmo.extra.SEEK_POSITION", position);
            broadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode)
    {
        // Without a playlist the mode is dropped, and getRepeatMode reports OFF.
        if (playlist != null)
        {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }
}
