package com.mivorio.dev742675.app874712;

/** The type under which the screens hold the cache service (AudioCacheService implements it). */
public interface CacheServiceHandle {
}
