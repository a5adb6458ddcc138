/*
 * Callback for each change event a local cache publishes.
 */
package com.ez.keeper.client.cache;

/**
 * Receives the changes of a {@link LocalCache}.
 */
public interface CacheListener
{
    void onCacheChanged(CacheEvent event);
}
