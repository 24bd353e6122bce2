/*
 * Holds one public, mutable content URL string and has no behaviour.
 */
package com.lorvalor.rainbow.model;

public class NativeFourNineteen {
    public String contenturl;
}
