/*
 * Location context entry whose payload nests an altitude bean, a coordinate bean and a timestamp
 * string. The constructors create both nested beans up front, so ContextPool.updateStates can
 * chain getAltitude() and getCoordinate() straight into the setters. The timestamp stays null
 * until set, and all numeric values are doubles that start at 0.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class Geolocation extends LPAVSContext {

    private PayloadBean payload;

    public Geolocation() {
        payload = new Geolocation.PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }


    public static class PayloadBean {

        /**
         * Replacing this with null through setAltitude would make the chained calls in
         * ContextPool.updateStates throw a NullPointerException; the same holds for coordinate.
         */
        private AltitudeBean altitude;

        private CoordinateBean coordinate;
        /**
         * Kept as text in the form produced by ContextPool's formatter and not parsed here.
         */
        private String timestamp;

        public PayloadBean() {
            altitude = new PayloadBean.AltitudeBean();
            coordinate = new PayloadBean.CoordinateBean();
        }

        public AltitudeBean getAltitude() {
            return altitude;
        }

        public CoordinateBean getCoordinate() {
            return coordinate;
        }

        public String getTimestamp() {
            return timestamp;
        }

        public void setAltitude(AltitudeBean altitude) {
            this.altitude = altitude;
        }

        public void setCoordinate(CoordinateBean coordinate) {
            this.coordinate = coordinate;
        }

        public void setTimestamp(String timestamp) {
            this.timestamp = timestamp;
        }


        public static class AltitudeBean {
            /**
             * In meters; ContextPool always writes an accuracy of 0.0 here.
             */
            private double altitudeInMeters;
            private double accuracyInMeters;

            public double getAccuracyInMeters() {
                return accuracyInMeters;
            }

            public double getAltitudeInMeters() {
                return altitudeInMeters;
            }

            public void setAccuracyInMeters(double accuracyInMeters) {
                this.accuracyInMeters = accuracyInMeters;
            }

            public void setAltitudeInMeters(double altitudeInMeters) {
                this.altitudeInMeters = altitudeInMeters;
            }
        }


        public static class CoordinateBean {
            /**
             * In degrees; ContextPool treats a position of exactly 0,0 as unknown.
             */
            private double longitudeInDegrees;
            private double latitudeInDegrees;
            /**
             * Taken from the device fix, or 0 when manual coordinates are used.
             */
            private double accuracyInMeters;

            public double getAccuracyInMeters() {
                return accuracyInMeters;
            }

            public double getLatitudeInDegrees() {
                return latitudeInDegrees;
            }

            public double getLongitudeInDegrees() {
                return longitudeInDegrees;
            }

            public void setAccuracyInMeters(double accuracyInMeters) {
                this.accuracyInMeters = accuracyInMeters;
            }

            public void setLatitudeInDegrees(double latitudeInDegrees) {
                this.latitudeInDegrees = latitudeInDegrees;
            }

            public void setLongitudeInDegrees(double longitudeInDegrees) {
                this.longitudeInDegrees = longitudeInDegrees;
            }
        }
    }
}
