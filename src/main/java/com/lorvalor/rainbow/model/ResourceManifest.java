/*
 * A serializable bean describing one resource, with plain getters and setters and a readable
 * toString.
 */
package com.lorvalor.rainbow.model;

import java.io.Serializable;
import java.util.Date;

/** A resource of a bundle or section: its url, last-modified date, size and path inside the zip. */
public class ResourceManifest implements Serializable {
    /**
     * A fixed serialVersionUID keeps stored instances readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    private String url;
    private Date lmt;
    /**
     * Boxed Long, so the size can be null when not set.
     */
    private Long size;
    private String filePath;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public Date getLmt() {
        return lmt;
    }

    public void setLmt(Date lmt) {
        this.lmt = lmt;
    }

    public Long getSize() {
        return size;
    }

    public void setSize(Long size) {
        this.size = size;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    @Override
    public String toString() {
        // Quotes url and filePath; null fields print as "null".
        return "ResourceManifest{url='" + url + "', lmt=" + lmt + ", size=" + size + ", filePath='" + filePath + "'}";
    }
}
