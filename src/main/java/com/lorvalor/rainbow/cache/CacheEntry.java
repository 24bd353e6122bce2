package com.lorvalor.rainbow.cache;

import com.android.volley.Cache;
import com.lorvalor.rainbow.database.FileEntry;

import java.util.HashMap;

/**
 * This module extends volley Cache to support rainbow specific features, such as storing the type
 * of file and its deserialized binary.
 */
public final class CacheEntry extends Cache.Entry {
  private int fileEntryType;
  /** This is a generic catch-all for any type of binary that we know how to deserialize. */
  public Object binary;

  public CacheEntry(final FileEntry entry) {
    fileEntryType = entry.getType();
    binary = entry.getBinary();

    // The LOCAL_FILE header is set only for a non-empty path; otherwise responseHeaders stays
    // unset.
    if (entry.getLocalFilePath() != null && !entry.getLocalFilePath().isEmpty()) {
      responseHeaders = new HashMap<String, String>();
      responseHeaders.put("LOCAL_FILE", entry.getLocalFilePath());
    }

    // Hard expiry is six hours after the server date, i.e. lmt plus 21,600,000 ms.
    this.serverDate = entry.lmt.getTime();
    ttl = serverDate + 1000 * 60 * 60 * 6; // six hours

    // Soft expiry counts from the last touch, not from lmt: touched at T means a refresh is due
    // after T + 10,800,000 ms.
    softTtl = (entry.getLastTouched().getTime() + 1000 * 60 * 60 * 3); // three hours
  }

  public CacheEntry(final Cache.Entry entry) {
    // Copying a plain Volley entry leaves fileEntryType 0 and binary null, so the copy never
    // expires or needs a refresh.
    if (entry instanceof CacheEntry) {
      final CacheEntry cacheEntry = (CacheEntry) entry;
      this.fileEntryType = cacheEntry.fileEntryType;
      this.binary = cacheEntry.binary;
    }
    this.responseHeaders = entry.responseHeaders;
    this.data = entry.data;

    this.serverDate = entry.serverDate;
    this.ttl = entry.ttl;
    this.softTtl = entry.softTtl;
    this.etag = entry.etag;
  }

  // Only entries of file type 10 ever need a refresh or expire.
  @Override
  public boolean refreshNeeded() {
    if (fileEntryType == 10) return softTtl < System.currentTimeMillis();
    return false;
  }

  @Override
  public boolean isExpired() {
    if (fileEntryType == 10) return ttl < System.currentTimeMillis();
    return false;
  }

  public void setBinary(Object binary) {
    this.binary = binary;
  }

  public Object getBinary() {
    return binary;
  }
}
