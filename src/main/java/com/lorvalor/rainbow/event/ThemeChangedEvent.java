/*
 * No fields; the event's type alone is the signal.
 */
package com.lorvalor.rainbow.event;

public final class ThemeChangedEvent {}
