/*
 * Declares no methods, so implementers have nothing to provide.
 */
package com.lorvalor.android.paywall;

public interface LwaResultListener {
}
