package com.zentalia.lpvr.lpvrbean;

/**
 * The position that an IP lookup reply gives: {"lat":...,"lon":...}.
 */
public class IPEntity {
    /**
     * There are no setters, so both stay 0 unless filled from the reply.
     */
    private double lat;
    private double lon;

    public double getLat() {
        return lat;
    }

    public double getLon() {
        return lon;
    }
}
