/*
 * Checked exception that wraps another throwable as its cause.
 */
package com.lorvalor.rainbow.util;

public final class EncryptionException extends Exception {
  public EncryptionException(Throwable throwable) {
    super(throwable);
  }
}
