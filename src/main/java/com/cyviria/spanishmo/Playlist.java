/*
 * Holds an ordered list of audio items with a current position, and moves that position forward or
 * back in plain or shuffled order according to the repeat setting. In shuffle mode, shuffleOrder
 * maps play positions to item indexes and is rebuilt whenever its size no longer matches items.
 * Builder collects tracks from parallel string arrays and produces a Playlist, shuffling it when
 * asked. Two playlists are the same playlist when their ids match, and equal only when their items
 * and current index match as well.
 */
package com.cyviria.spanishmo;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.Random;

public class Playlist
{
    public enum ShuffleMode
    {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode
    {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    public enum MoveReason
    {
        MANUAL, TRACK_ENDED
    }

    public enum UpdateMode
    {
        AUTOMATIC
    }

    /**
     * Created lazily by ensureInitialized and shared by every playlist.
     */
    private static Random random;

    public String id;
    public String audioFolder = "audio";
    public List<AudioItem> items = new ArrayList<>();
    public List<Integer> shuffleOrder;
    public RepeatMode repeatMode = RepeatMode.OFF;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public AudioService.State playerState = AudioService.State.Stopped;
    /**
     * -1 means no current track; setCurrentIndex stores either a valid index or -1.
     */
    private int currentIndex = -1;

    public static void ensureInitialized()
    {
        if (random == null)
        {
            random = new Random();
        }
    }

    /**
     * Tells whether the context's track list holds a playlist file that must be expanded before it can be shown.
     */
    public static boolean isExpandable(Context context)
    {
        // Looks up a string array named after the context's class, for example Foo_track_types for
        // a class Foo; an id of 0 means no such array, which gives false.
        int id = context.getResources().getIdentifier(context.getClass().getSimpleName() + "_track_types", "array",
                context.getPackageName());
        if (id != 0)
        {
            for (String type : context.getResources().getStringArray(id))
            {
                if (AudioItem.Type.PLAYLIST.name().equalsIgnoreCase(type))
                {
                    return true;
                }
            }
        }
        return false;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getUri(int index)
    {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    public void setCurrentIndex(int index)
    {
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index)
    {
        // -1 never counts as current, so no row is marked while there is no current track.
        return index != -1 && index == currentIndex;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    private List<Integer> order()
    {
        // Rebuilt when missing or out of step with items, for example after tracks were added, so
        // the order covers every item index.
        if (shuffleMode == ShuffleMode.SHUFFLE && (shuffleOrder == null || shuffleOrder.size() != items.size()))
        {
            shuffle();
        }
        // null means sequential play, and callers then use positions as item indexes directly.
        return shuffleMode == ShuffleMode.SHUFFLE ? shuffleOrder : null;
    }

    /**
     * Moves to the next track in play order; at a track's end repeat-one stays on it, and past the last track only
     * repeat-all (or a user's move) starts over. Returns false when there is no next track.
     */
    public boolean moveToNext(MoveReason reason)
    {
        if (items.isEmpty())
        {
            return false;
        }
        // Repeat-one keeps the same index only when a track ends on its own; a move by the user
        // still advances.
        if (reason == MoveReason.TRACK_ENDED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex))
        {
            return true;
        }
        List<Integer> order = order();
        // With no current track (-1, or -1 from indexOf), the position becomes 0, so the first
        // track in play order is chosen.
        int position = (order != null ? order.indexOf(currentIndex) : currentIndex) + 1;
        // For five items with the current track at position 4, position 5 wraps to 0 only with
        // repeat-all or a manual move; otherwise the method returns false and currentIndex stays
        // unchanged.
        if (position >= items.size())
        {
            if (reason == MoveReason.TRACK_ENDED && repeatMode != RepeatMode.ALL_TRACKS)
            {
                return false;
            }
            position = 0;
        }
        currentIndex = order != null ? order.get(position) : position;
        return true;
    }

    public boolean moveToPrevious()
    {
        if (items.isEmpty())
        {
            return false;
        }
        List<Integer> order = order();
        // Unlike moveToNext, this always wraps: from position 0, or with no current track (-1 - 1
        // = -2), it goes to the last track in play order.
        int position = (order != null ? order.indexOf(currentIndex) : currentIndex) - 1;
        if (position < 0)
        {
            position = items.size() - 1;
        }
        currentIndex = order != null ? order.get(position) : position;
        return true;
    }

    public void shuffle()
    {
        ensureInitialized();
        // Each call makes a fresh order. Reshuffling changes the play order but leaves
        // currentIndex on the same item.
        shuffleOrder = new ArrayList<>();
        for (int i = 0; i < items.size(); i++)
        {
            shuffleOrder.add(i);
        }
        Collections.shuffle(shuffleOrder, random);
    }

    public boolean isSamePlaylist(Playlist other)
    {
        return other != null && Objects.equals(id, other.id);
    }

    @Override
    public boolean equals(Object other)
    {
        // Stricter than isSamePlaylist, because items and current index must match too. hashCode
        // uses only id, which stays consistent because equal playlists always share an id.
        return other instanceof Playlist && isSamePlaylist((Playlist) other) && items.equals(((Playlist) other).items)
                && currentIndex == ((Playlist) other).currentIndex;
    }

    @Override
    public int hashCode()
    {
        return Objects.hashCode(id);
    }

    public static class Builder
    {
        public enum Source
        {
            RESOURCES
        }

        public String playlistId;
        public Source source;
        public UpdateMode updateMode;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String activityClassName;
        private final List<AudioItem> items = new ArrayList<>();

        public Builder(Context context)
        {
        }

        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types)
        {
            // The four arrays are parallel and each must be at least as long as files. Each type
            // must name an AudioItem.Type in any letter case, such as "playlist", or valueOf
            // throws.
            for (int i = 0; i < files.length; i++)
            {
                items.add(new AudioItem(titles[i], descriptions[i], files[i], AudioItem.Type.valueOf(types[i].toUpperCase(Locale.ROOT))));
            }
        }

        public Playlist build()
        {
            Playlist playlist = new Playlist();
            playlist.id = playlistId;
            playlist.items.addAll(items);
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            // Builds shuffleOrder at once so it is ready before the first move.
            if (shuffleMode == ShuffleMode.SHUFFLE)
            {
                playlist.shuffle();
            }
            return playlist;
        }
    }
}
