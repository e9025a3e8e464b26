/*
 * Carries a communications directive as a token-bearing item and keeps its header and payload
 * exactly as given; the getters return those same references, with nothing validated or copied.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.comms;

import com.zentalia.lpvr.lpvrbean.LPAVSDirective;
import com.zentalia.lpvr.lpvrbean.interfaces.AvsItem;

public class CommsDirective extends AvsItem {
    LPAVSDirective.Header mHeader;
    LPAVSDirective.Payload mPayload;

    public CommsDirective(String token, LPAVSDirective.Header header, LPAVSDirective.Payload payload) {
        super(token);
        this.mHeader = header;
        this.mPayload = payload;
    }

    public LPAVSDirective.Header getHeader() {
        return this.mHeader;
    }

    public LPAVSDirective.Payload getPayload() {
        return this.mPayload;
    }
}
