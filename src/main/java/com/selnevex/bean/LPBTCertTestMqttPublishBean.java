/*
 * Describes an outgoing message as a tid and cid pair wrapping a DataBean that carries a state
 * code, a time, a duration and a description. The three DataBean constructors fill different
 * amounts. The (state, time) form keeps the default description with a zero duration, and the
 * (description, state) form stamps the current clock with a zero duration. The four-argument form
 * sets every field.
 */
package com.selnevex.bean;

public class LPBTCertTestMqttPublishBean {

    private String cid;

    private DataBean data;

    private int tid;

    /**
     * The only constructor, so every instance starts with tid, cid and data supplied by the
     * caller.
     */
    public LPBTCertTestMqttPublishBean(int tid, String cid, DataBean data) {
        this.tid = tid;
        this.cid = cid;
        this.data = data;
    }

    public String getCid() {
        return cid;
    }

    public void setCid(String cid) {
        this.cid = cid;
    }

    public DataBean getData() {
        return data;
    }

    public void setData(DataBean data) {
        this.data = data;
    }

    public int getTid() {
        return tid;
    }

    public void setTid(int tid) {
        this.tid = tid;
    }

    public static class DataBean {

        /**
         * Kept only by the (state, time) constructor, since the other two constructors overwrite
         * it.
         */
        private String description = "tunine";

        /**
         * Stays 0 unless the four-argument constructor or setDuration sets it.
         */
        private long duration;

        private int state;

        private long time;

        public DataBean(int state, long time) {
            this.state = state;
            this.time = time;
        }

        public String getDescription() {
            return description;
        }

        public void setDescription(String description) {
            this.description = description;
        }

        public long getDuration() {
            return duration;
        }

        public int getState() {
            return state;
        }

        public void setState(int state) {
            this.state = state;
        }

        public long getTime() {
            return time;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setTime(long time) {
            this.time = time;
        }

        public DataBean(String description, int state) {
            this.description = description;
            this.state = state;
            // The time is taken from the wall clock in milliseconds at construction, not when the
            // message is sent.
            this.time = System.currentTimeMillis();
        }

        public DataBean(String description, long duration, int state, long time) {
            this.description = description;
            this.duration = duration;
            this.state = state;
            this.time = time;
        }
    }
}
