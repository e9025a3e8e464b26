package com.zentalia.mqtt.log;

import com.selnevex.LPAutoTestManagerRN;

/**
 * This phone's id: the one JS reads through getPhoneUUID, so a test rig can name it in its
 * "client" list.
 */
public class IdentifierGenerator {

    /**
     * The id is read again on each call; nothing here caches it.
     */
    public static String generate() {
        return LPAutoTestManagerRN.getPhoneID();
    }
}
