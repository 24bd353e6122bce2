/*
 * Serializable holder for one ad set zone string, set and read through plain accessors.
 */
package com.lorvalor.rainbow.model.nativecontent;

import java.io.Serializable;

public class AdSetConfig implements Serializable {

    private String adSetZone;

    public String getAdSetZone() {
        return adSetZone;
    }

    public void setAdSetZone(String adSetZone) {
        this.adSetZone = adSetZone;
    }

}
