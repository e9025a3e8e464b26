/*
 * Holds one keying string, which is null until setKeying is called.
 */
package com.zentalia.comms;

public class CommsSrtp {


    private String keying;

    public String getKeying() {
        return keying;
    }

    public void setKeying(String keying) {
        this.keying = keying;
    }
}
