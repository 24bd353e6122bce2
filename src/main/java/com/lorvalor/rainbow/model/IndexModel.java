/*
 * Serializable holder for an lmt value, a content URL and an index, with plain getters and
 * setters; the boxed Long fields stay null until set.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;

public class IndexModel implements Serializable {

    private Long lmt;
    private String contenturl;
    private Long index;

    public Long getLmt() {
        return lmt;
    }

    public void setLmt(Long lmt) {
        this.lmt = lmt;
    }

    public String getContenturl() {
        return contenturl;
    }

    public void setContenturl(String contenturl) {
        this.contenturl = contenturl;
    }

    public Long getIndex() {
        return index;
    }

    public void setIndex(Long index) {
        this.index = index;
    }
}
