package com.lorvalor.rainbow.event;

/**
 * Used to reset the voice engine.
 */
public final class TTSResetEvent {

}
