/*
 * Kinds of player; STREAM is the only one and the fallback in PodcastPreferences.
 */
package com.cyviria.spanishmo;

public enum PlayerType
{
    STREAM
}
