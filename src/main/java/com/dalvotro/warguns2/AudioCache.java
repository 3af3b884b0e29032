/*
 * Per-URI cache bookkeeping keyed by the source URI: a status with progress, a file path and a
 * finished flag, plus a listener for changes. In AudioCacheMap, the one implementation here,
 * contains is true for any stored item, while isCached needs the finished flag.
 */
package com.dalvotro.warguns2;

/**
 * The audio cache: an item per URI with its status, progress, file path and finished flag.
 */
public interface AudioCache {
    CacheItem getItem(String fromUri);

    void setListener(CacheListener listener);

    boolean contains(String fromUri);

    boolean isCached(String fromUri);

    CacheStatus getStatus(String fromUri);

    void setStatus(String fromUri, CacheStatus status);

    String getFilePath(String fromUri);

    String createFilePath(String fromUri);

    String getDirectory(String fromUri);

    String getCachePath();

    void setFilePath(String fromUri, String filePath);

    void setProgress(String fromUri, int progress);

    void setProgressStatus(String fromUri, int progress, CacheStatus status);

    void setFinished(String fromUri, boolean finished);
}
