package com.cyviria.spanishmo;

/**
 * Takes a file's tags to the track info dialog's title, artist, album and year rows.
 */
class TrackTagsListener implements TrackInfoLoader.Listener
{
    private final Audio315364 activity;
    private final AudioItem item;

    TrackTagsListener(Audio315364 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        // Clears the pending load and closes the loading dialog before the info dialog is filled
        // in.
        activity.trackInfoTask = null;
        activity.pendingTrackInfoItem = null;
        activity.removeDialog(Audio315364.DIALOG_LOAD_TRACK_INFO);

        // An empty title tag falls back to the item's own title.
        activity.trackInfoTitle = trackInfo.getSongTitle().length() > 0 ? trackInfo.getSongTitle() : item.title;
        activity.trackInfoArtist = trackInfo.artist;
        activity.trackInfoAlbum = trackInfo.album;
        activity.trackInfoYear = trackInfo.year;
        // A file has no stream status, so the stream text is emptied.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.trackInfoScrollY = 0;

        activity.showingTrackInfo = true;
        activity.showDialog(Audio315364.DIALOG_TRACK_INFO);
    }

    @Override
    public void onTrackInfoFailed()
    {
        // A failed read still shows the info, with empty tags.
        activity.showTrackInfo(item, TrackInfo.empty());
    }
}
