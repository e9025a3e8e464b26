/*
 * Groups a phone number with per-day opening hours: a MetadataBean holds a list of
 * HoursOfOperationBean, each holding a day, a status and a list of HoursBean open and close pairs.
 * All are plain mutable beans whose getters return null until set, and no value is checked or
 * parsed.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.templateruntime;

import java.util.List;

public class MetadataBean {

    private List<HoursOfOperationBean> hoursOfOperation;

    private String phoneNumber;

    public List<HoursOfOperationBean> getHoursOfOperation() {
        return hoursOfOperation;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setHoursOfOperation(List<HoursOfOperationBean> hoursOfOperation) {
        this.hoursOfOperation = hoursOfOperation;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * Static nested classes, so entries can be built on their own, as new
     * MetadataBean.HoursOfOperationBean(), without an outer instance.
     */
    public static class HoursOfOperationBean {

        private String dayOfWeek;
        /**
         * A list, so one day can hold several open and close ranges; the setter stores the given
         * list reference, not a copy.
         */
        private List<HoursBean> hours;
        private String status;

        public String getDayOfWeek() {
            return dayOfWeek;
        }

        public List<HoursBean> getHours() {
            return hours;
        }

        public String getStatus() {
            return status;
        }

        public void setDayOfWeek(String dayOfWeek) {
            this.dayOfWeek = dayOfWeek;
        }

        public void setHours(List<HoursBean> hours) {
            this.hours = hours;
        }

        public void setStatus(String status) {
            this.status = status;
        }

        public static class HoursBean {

            private String close;
            private String open;

            public String getClose() {
                return close;
            }

            public String getOpen() {
                return open;
            }

            public void setClose(String close) {
                this.close = close;
            }

            public void setOpen(String open) {
                this.open = open;
            }
        }
    }


}
