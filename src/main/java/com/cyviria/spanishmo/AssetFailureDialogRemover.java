package com.cyviria.spanishmo;

/**
 * Ends the track info progress dialog when the track's asset could not be opened.
 */
class AssetFailureDialogRemover extends LoadTrackInfoDialogRemover
{
    AssetFailureDialogRemover(Audio315364 activity, AudioItem item)
    {
        super(activity);
    }
}
