/*
 * Embedded story item produced for "back_story" entries. It adds backup text and a backup image
 * held in the fields backupText and backupImg.
 */
package com.lorvalor.rainbow.model.nativecontent;

public class BackstoryItem extends EmbeddedItem {
    public static final String JSON_NAME = "back_story";

    private String backupText;
    private String backupImg;

    /**
     * @return the backup text
     */
    public String getBackupText() {
        return backupText;
    }

    /**
     * @return the backup image
     */
    public String getBackupImage() {
        return backupImg;
    }

}
