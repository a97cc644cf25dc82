/*
 * Declares an interface with no members.
 */
package com.cyviria.spanishmo;

public interface AudioCacheApi {
}
