/*
 * Mutable record per URI with package-visible fields and no setters: status starts at NONE,
 * progress at 0, filePath empty and finished false.
 */
package com.dalvotro.warguns2;

/**
 * One entry of the audio cache: the download state of a URI and the file it is stored in.
 */
public final class CacheItem {
    CacheStatus status = CacheStatus.NONE;
    int progress;
    String filePath = "";
    // true once the file has been downloaded completely
    boolean finished;

    /**
     * An item with no status, no file and nothing downloaded.
     */
    static CacheItem empty() {
        return new CacheItem();
    }
}
