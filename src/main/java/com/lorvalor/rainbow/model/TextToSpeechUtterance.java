/*
 * Pairs an utterance id with its text, and builds span keys by joining start, end and hash with
 * double pipes.
 */
package com.lorvalor.rainbow.model;

public class TextToSpeechUtterance {
    private final String uniqueId;
    private final String itemText;

    public TextToSpeechUtterance(final String uniqueId, final String itemText){
        this.uniqueId = uniqueId;
        this.itemText = itemText;
    }

    public String getUniqueId() {
        return uniqueId;
    }

    public String getItemText() {
        return itemText;
    }

    /**
     * E.g. start 5, end 12 and hash 42 give 5||12||42.
     */
    public static String createSpanKey(final int spanStart,final int spanEnd,final int hash){
        return String.format("%d||%d||%d",spanStart,spanEnd,hash);
    }
}
