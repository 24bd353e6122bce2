/*
 * Holds an array of ads together with numeric spacing and offset settings and a long value. All
 * fields are exposed only through read-only getters, with no setters.
 */
package com.elberen.ad.module.adservice.model;

public class AdsConfig {

    private Ad[] responseList;
    private long lmt;
    private int adSpacingIdx;
    private int adOffset;
    private int firstAdSpacingIdx;

    public long getLmt() {
        return lmt;
    }

    public int getAdSpacingIdx() {
        return adSpacingIdx;
    }

    public Ad[] getResponseList() {
        return responseList;
    }

    public int getAdOffset() {
        return adOffset;
    }

    public int getFirstAdSpacingIdx() {
        return firstAdSpacingIdx;
    }


}
