/*
 * Playback-style context entry whose payload holds a player activity string, a token and an offset
 * in milliseconds. ContextPool uses it for both its audio player entry and its speech synthesizer
 * entry.
 */
package com.zentalia.lpvr.lpvrbean.interfaces.context;

public class PlayState extends LPAVSContext {

    private PayloadBean payload;


    public PlayState() {
        payload = new PayloadBean();
    }

    public PayloadBean getPayload() {
        return payload;
    }

    public void setPayload(PayloadBean payload) {
        this.payload = payload;
    }


    /**
     * An inner class, not static, so each payload belongs to an enclosing PlayState and outside
     * code has to create one as playState.new PayloadBean().
     */
    public class PayloadBean {
        private String playerActivity;
        private String token; //当前的音频流token
        /**
         * Starts at 0; for the playback entry, ContextPool.updateStates overwrites it on every
         * call.
         */
        private long offsetInMilliseconds;


        public long getOffsetInMilliseconds() {
            return offsetInMilliseconds;
        }

        public String getPlayerActivity() {
            return playerActivity;
        }

        public String getToken() {
            return token;
        }

        public void setOffsetInMilliseconds(long offsetInMilliseconds) {
            this.offsetInMilliseconds = offsetInMilliseconds;
        }

        public void setPlayerActivity(String playerActivity) {
            this.playerActivity = playerActivity;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
