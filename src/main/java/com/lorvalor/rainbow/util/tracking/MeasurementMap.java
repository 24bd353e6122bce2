/*
 * A generic HashMap subtype that adds no members of its own.
 */
package com.lorvalor.rainbow.util.tracking;

import java.util.HashMap;

public final class MeasurementMap<K, V> extends HashMap<K, V> {
}
