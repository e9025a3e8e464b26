/*
 * Queue entry pairing an event string with a header name and a numeric offset, plus an optional
 * token and an AvsSendEventCallback. The constructors set only event, header and offset, so token
 * and callback stay null until setToken or setCallback is called.
 */
package com.zentalia.lpvr.lpvrbean;

import com.zentalia.lpvr.lpvrcallback.AvsSendEventCallback;

public class EventQueueEntity {
    private String event;
    private String headName;
    private String token;
    private long offset;
    private AvsSendEventCallback callback;

    public EventQueueEntity(String event, String headName, long offset) {
        this.event = event;
        this.headName = headName;
        this.offset = offset;
    }

    /**
     * Delegates with offset 0, so entries built this way report getOffset() == 0.
     */
    public EventQueueEntity(String event, String headName) {
        this(event, headName,0);
    }

    public AvsSendEventCallback getCallback() {
        return callback;
    }

    public String getEvent() {
        return event;
    }

    public String getHeadName() {
        return headName;
    }

    public long getOffset() {
        return offset;
    }

    public String getToken() {
        return token;
    }

    public void setCallback(AvsSendEventCallback callback) {
        this.callback = callback;
    }

    public void setEvent(String event) {
        this.event = event;
    }

    public void setHeadName(String headName) {
        this.headName = headName;
    }

    public void setOffset(long offset) {
        this.offset = offset;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
