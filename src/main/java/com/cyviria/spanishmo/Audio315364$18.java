package com.cyviria.spanishmo;

/**
 * Ends the track info progress dialog when the track's asset could not be opened.
 */
class Audio315364$18 extends Audio315364$19
{
    Audio315364$18(Audio315364 activity, AudioItem item)
    {
        super(activity);
    }
}
