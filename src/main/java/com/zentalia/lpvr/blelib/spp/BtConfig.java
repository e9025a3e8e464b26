package com.zentalia.lpvr.blelib.spp;

import java.util.UUID;

public class BtConfig {

    public static final UUID sppUuid;

    static {
        // The other UUIDs are parsed here but not kept.
        UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
        // The split string joins to the same value as the line above: the standard Serial Port
        // Profile UUID, used here for the RFCOMM socket.
        sppUuid = UUID.fromString("00001101-0000-1000-8000" +
                "-00805F9B34FB");
        UUID.fromString("931C7E8A-540F-4686-B798-E8DF0A2AD9F7");
        UUID.fromString("941D7F8B-5510-4787-B899-E9E00B2BDAF8");
    }

}
