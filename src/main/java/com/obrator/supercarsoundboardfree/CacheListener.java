/*
 * Callback through which a cache item's uri and new status are reported.
 */
package com.obrator.supercarsoundboardfree;

/**
 * Told of every change of a cache item's status.
 */
public interface CacheListener {
    void onStatusChanged(String uri, CacheItem.CacheState status);
}
