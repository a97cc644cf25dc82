package com.cyviria.spanishmo;

/**
 * Takes a live stream's loaded info to the track info dialog; when the stream's page can't be had, it is not asked
 * again and the track's own info shows.
 */
class LiveStreamInfoListener implements TrackInfoLoader.Listener
{
    private final Audio315364 activity;
    private final AudioItem item;

    LiveStreamInfoListener(Audio315364 activity, AudioItem item)
    {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public void onTrackInfoLoaded(TrackInfo trackInfo)
    {
        activity.showTrackInfo(item, trackInfo);
    }

    @Override
    public void onTrackInfoFailed()
    {
        activity.lastFailedHtml = item.uri;
        activity.showTrackInfo(item, TrackInfo.empty());
    }
}
