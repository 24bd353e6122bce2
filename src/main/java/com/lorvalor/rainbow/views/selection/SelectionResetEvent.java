package com.lorvalor.rainbow.views.selection;

/**
 * An event signalling that selections on any text should be cleared.
 */
public final class SelectionResetEvent {}
