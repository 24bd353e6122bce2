/*
 * Field-less marker type; receivers can react only to its class.
 */
package com.lorvalor.rainbow.event;

public final class FontSizeChangedEvent {}
