package com.zentalia.lpvr.lpvrbean.interfaces.context;

/**
 * The scope of an Alexa.Discovery report: {"type":"BearerToken","token":"..."}.
 */
public class Scope {

    private String type;
    private String token;

    /**
     * Stored as given; neither type nor token is checked.
     */
    public Scope(String type, String token) {
        this.type = type;
        this.token = token;
    }
}
