/*
 * In-memory LRU cache of NativeContent keyed by string; without a sizeOf override, LruCache counts
 * each entry as one, so size is an entry count.
 */
package com.lorvalor.rainbow.cache;

import android.util.LruCache;

import com.lorvalor.rainbow.model.nativecontent.NativeContent;

public final class ArticleLRUCache extends LruCache<String, NativeContent> {
  public ArticleLRUCache(final int size) {
    super(size);
  }
}
