/*
 * Final record of one super manifest: the URL it came from, its parsed SuperJson, and a size value
 * fixed at construction.
 */
package com.lorvalor.rainbow.sync2;

import com.lorvalor.rainbow.model.SuperJson;

public final class SuperJsonMeta {
    public final String url;
    public final SuperJson superJson;
    public final long size;

    public SuperJsonMeta(String url, SuperJson superJson, long size) {
        this.url = url;
        this.superJson = superJson;
        this.size = size;
    }
}
