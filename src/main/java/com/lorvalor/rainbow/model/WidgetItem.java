package com.lorvalor.rainbow.model;

/**
 * Wrapper for data associated with a single Today's Horoscope Widget
 *
 */
public class WidgetItem {
    /**
     * Public and mutable; the text is stored exactly as given, null included.
     */
    public String text;

    public WidgetItem(String text) {
        this.text = text;
    }
}
