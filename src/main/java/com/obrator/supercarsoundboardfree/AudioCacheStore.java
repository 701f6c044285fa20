/*
 * The contract AudioCacheMap implements: lookups by uri, setters that record progress, status,
 * path and download state, helpers that name cache files, and one listener slot for status
 * changes.
 */
package com.obrator.supercarsoundboardfree;

/**
 * A store of cache items keyed by the uri they were (or will be) downloaded from.
 */
public interface AudioCacheStore {
    CacheItem getCacheItem(String fromUri);

    String getCachePath();

    void setListener(CacheListener listener);

    void setItemProgress(String fromUri, int progress);

    void setStatusWithProgress(String fromUri, int progress, CacheItem.CacheState status);

    void setStatus(String fromUri, CacheItem.CacheState status);

    void setFilePath(String fromUri, String filePath);

    void setDownloaded(String fromUri, boolean downloaded);

    boolean hasItem(String fromUri);

    boolean isCached(String fromUri);

    CacheItem.CacheState getStatus(String fromUri);

    String getFilePath(String fromUri);

    String getItemName(String fromUri);

    String generateFilePath(String fromUri);
}
