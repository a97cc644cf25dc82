package com.cyviria.spanishmo;

/**
 * Ends the track info progress dialog when there is no track to load the info of.
 */
class LoadTrackInfoDialogRemover implements Runnable
{
    private final Audio315364 activity;

    LoadTrackInfoDialogRemover(Audio315364 activity)
    {
        this.activity = activity;
    }

    @Override
    public void run()
    {
        activity.removeDialog(Audio315364.DIALOG_LOAD_TRACK_INFO);
    }
}
