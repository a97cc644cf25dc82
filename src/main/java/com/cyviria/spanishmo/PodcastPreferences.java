/*
 * Reads the player type stored under PLAYER_TYPE in private preferences and falls back to STREAM;
 * a stored name that is not a PlayerType makes valueOf throw.
 */
package com.cyviria.spanishmo;

import android.content.Context;

public class PodcastPreferences
{
    public static PlayerType getPlayerType(Context context)
    {
        return PlayerType.valueOf(context.getSharedPreferences("com.cyviria.spanishmo.AudioActivity", Context.MODE_PRIVATE)
                .getString("PLAYER_TYPE", PlayerType.STREAM.name()));
    }
}
