/*
 * Callback that receives a new cache status for a file, identified by its file name.
 */
package com.cyviria.spanishmo;

public interface StatusListener {

    void setStatus(String fileName, CacheItem.Status status);
}
