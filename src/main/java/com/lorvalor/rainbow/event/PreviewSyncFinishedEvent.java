package com.lorvalor.rainbow.event;

/** a simple event indicating the preview sync has finished
 */

public final class PreviewSyncFinishedEvent {

}
