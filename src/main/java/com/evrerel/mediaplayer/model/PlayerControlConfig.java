/*
 * Mutable flags for the player controls: only the title and the controls are on by default, every
 * other option is off, and rotateIconState starts at 0.
 */
package com.evrerel.mediaplayer.model;

public final class PlayerControlConfig {
    public boolean showCustomTimes = false;
    public boolean showClosedCaptionsButton = false;
    public boolean showShareButton = false;
    public boolean showRotateButton = false;
    public boolean showTitle = true;
    public boolean showControls = true;
    public boolean showMute = false;
    public int rotateIconState = 0;

    public PlayerControlConfig() {
    }
}
