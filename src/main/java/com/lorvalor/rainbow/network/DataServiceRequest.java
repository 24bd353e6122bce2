/*
 * Marker annotation with no members, kept at run time so reflection can detect it.
 */
package com.lorvalor.rainbow.network;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.RUNTIME)
public @interface DataServiceRequest {
}
