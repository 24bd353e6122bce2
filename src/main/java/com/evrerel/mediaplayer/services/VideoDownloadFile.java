/*
 * Serializable pair of a video's remote URL and its local destination path.
 */
package com.evrerel.mediaplayer.services;

import java.io.Serializable;

public final class VideoDownloadFile implements Serializable {
    String remoteFilePath;
    String localFilePath;
}
