/*
 * Data holder listing media streams, each a pair of direction and type strings. The list is stored
 * and returned by reference and is null until set.
 */
package com.zentalia.comms;

import java.util.List;

public class CommsOffer {


    private List<MediaStreamsBean> mediaStreams;

    public List<MediaStreamsBean> getMediaStreams() {
        return mediaStreams;
    }

    public void setMediaStreams(List<MediaStreamsBean> mediaStreams) {
        this.mediaStreams = mediaStreams;
    }

    /**
     * Both strings stay null until their setters run, and no values are checked.
     */
    public static class MediaStreamsBean {

        private String direction;
        private String type;

        public String getDirection() {
            return direction;
        }

        public String getType() {
            return type;
        }

        public void setDirection(String direction) {
            this.direction = direction;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
