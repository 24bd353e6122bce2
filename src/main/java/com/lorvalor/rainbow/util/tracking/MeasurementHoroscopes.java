/*
 * Holds two public boolean flags, firstScroll and completeScroll, both starting true.
 */
package com.lorvalor.rainbow.util.tracking;

public final class MeasurementHoroscopes {
	public boolean firstScroll = true, completeScroll = true;
}
