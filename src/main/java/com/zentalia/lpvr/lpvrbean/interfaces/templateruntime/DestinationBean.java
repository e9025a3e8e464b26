/*
 * Mutable bean for a named destination with an optional nested coordinate and two address strings,
 * filled through setters after the implicit no-argument constructor. Every field starts null until
 * it is set, and the nested CoordinateBean holds latitude and longitude as doubles that start at
 * 0.0.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

public class DestinationBean {

    /**
     * coordinate : {"latitudeInDegrees":0,"longitudeInDegrees":0}
     * multipleLineDisplayAddress : null
     * name : 222
     * singleLineDisplayAddress : null
     */

    private CoordinateBean coordinate;
    /**
     * The sample above shows both address strings can arrive null, so readers must allow for that.
     */
    private String multipleLineDisplayAddress;
    private String name;
    private String singleLineDisplayAddress;

    /**
     * Returns null until setCoordinate is called, so check for null before reading the degrees.
     */
    public CoordinateBean getCoordinate() {
        return coordinate;
    }

    public String getMultipleLineDisplayAddress() {
        return multipleLineDisplayAddress;
    }

    public String getName() {
        return name;
    }

    public String getSingleLineDisplayAddress() {
        return singleLineDisplayAddress;
    }

    public void setCoordinate(CoordinateBean coordinate) {
        this.coordinate = coordinate;
    }

    public void setMultipleLineDisplayAddress(String multipleLineDisplayAddress) {
        this.multipleLineDisplayAddress = multipleLineDisplayAddress;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSingleLineDisplayAddress(String singleLineDisplayAddress) {
        this.singleLineDisplayAddress = singleLineDisplayAddress;
    }

    /**
     * Static, so it can be created without an enclosing DestinationBean; a fresh instance reads
     * 0.0 and 0.0, which cannot be told apart from a real point at those degrees.
     */
    public static class CoordinateBean {
        /**
         * latitudeInDegrees : 0.0
         * longitudeInDegrees : 0.0
         */

        private double latitudeInDegrees;
        private double longitudeInDegrees;

        public double getLatitudeInDegrees() {
            return latitudeInDegrees;
        }

        public double getLongitudeInDegrees() {
            return longitudeInDegrees;
        }

        public void setLatitudeInDegrees(double latitudeInDegrees) {
            this.latitudeInDegrees = latitudeInDegrees;
        }

        public void setLongitudeInDegrees(double longitudeInDegrees) {
            this.longitudeInDegrees = longitudeInDegrees;
        }
    }
}
