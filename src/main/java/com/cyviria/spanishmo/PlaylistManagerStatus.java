/*
 * Outcomes of loading, expanding and saving a playlist, each with an error value, plus NOT_LOADED.
 */
package com.cyviria.spanishmo;

public enum PlaylistManagerStatus
{
    LOADED, NOT_LOADED, EXPANDED, SAVED, ERROR_LOADING, ERROR_EXPANDING, ERROR_SAVING
}
