package com.zentalia.lpvr.lpvrbean.interfaces.context;

import com.zentalia.lpvr.lpvrbean.event.LPAVSEvent;

/**
 * Base of every context state: {"header":{"namespace":...,"name":...},"payload":{...}}. The
 * header is the event header type; fields left null are not written.
 */
public abstract class LPAVSContext {

    /**
     * Created with the object and never replaced, so getHeader never returns null.
     */
    private LPAVSEvent.Header header = new LPAVSEvent.Header();

    public LPAVSEvent.Header getHeader() {
        return header;
    }
}
