package com.lorvalor.rainbow.cache;

import com.android.volley.Cache;

/** Volley cache entry for asset contents that never expires or needs a refresh. */
final class AssetCacheEntry extends Cache.Entry {
  /** Constructor. @param contents Byte contents of the cache item. */
  public AssetCacheEntry(final byte[] contents) {
    data = contents;
  }

  @Override
  public boolean refreshNeeded() {
    // Always false, so Volley serves this entry from cache and never goes to the network for it.
    return false;
  }

  @Override
  public boolean isExpired() {
    return false;
  }
}
