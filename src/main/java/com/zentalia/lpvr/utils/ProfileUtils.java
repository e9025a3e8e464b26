package com.zentalia.lpvr.utils;

/**
 * Packet and CRC block sizes of the BES OTA image transfer. Every packet carries one prefix byte
 * before its payload; each CRC block is followed by one CRC packet.
 */
public class ProfileUtils {
    /**
     * Payload bytes of one SPP packet.
     */
    private static final int SPP_PACKET_LEN = 256;
    /**
     * Image bytes covered by one SPP CRC block.
     */
    private static final int SPP_CRC_BLOCK_LEN = 4096;
    /**
     * BLE CRC blocks are about one percent of the image, a multiple of this, at most MAX_CRC_BLOCK_LEN.
     */
    private static final int CRC_BLOCK_UNIT = 256;
    private static final int MAX_CRC_BLOCK_LEN = 4096;
    /**
     * ATT header bytes that a BLE write takes from the MTU.
     */
    private static final int ATT_HEADER_LEN = 3;

    /**
     * The packet payload: the negotiated size less the prefix byte, and less the ATT header when
     * the size is a BLE MTU. Never more than the image, never less than 1.
     */
    public static int calculateBLESinglePacketLen(int imageSize, int mtu, boolean isBle) {
        // Takes off the prefix byte that every packet carries.
        int len = mtu - 1;
        if (isBle) {
            len -= ATT_HEADER_LEN;
        }
        // A BLE MTU of 247 gives 247 - 1 - 3 = 243 bytes. A 100-byte image gives 100. A BLE MTU of
        // 4 or less gives 1.
        return Math.max(1, Math.min(len, imageSize));
    }

    /**
     * One percent of the image rounded up to a multiple of CRC_BLOCK_UNIT, capped at
     * MAX_CRC_BLOCK_LEN. For 1 000 000 bytes: 10 000, capped to 4096.
     */
    public static int calculateBLEOnePercentBytes(int imageSize) {
        int onePercent = (imageSize + 99) / 100;
        // Rounds up to a multiple of 256. A 10 000-byte image gives 100, rounded to 256.
        int bytes = (onePercent + CRC_BLOCK_UNIT - 1) / CRC_BLOCK_UNIT * CRC_BLOCK_UNIT;
        // A zero-size image still gets one 256-byte block.
        return Math.max(CRC_BLOCK_UNIT, Math.min(bytes, MAX_CRC_BLOCK_LEN));
    }

    public static int calculateSppSinglePacketLen(int imageSize) {
        return Math.max(1, Math.min(SPP_PACKET_LEN, imageSize));
    }

    public static int calculateSppTotalPacketCount(int imageSize) {
        int packetLen = calculateSppSinglePacketLen(imageSize);
        // Ceiling division: 1000 bytes make 4 packets of 256, and size 0 makes 0 packets.
        return (imageSize + packetLen - 1) / packetLen;
    }

    public static int calculateSppTotalCrcCount(int imageSize) {
        // A 10 000-byte image makes 3 CRC blocks, and so 3 CRC packets.
        return (imageSize + SPP_CRC_BLOCK_LEN - 1) / SPP_CRC_BLOCK_LEN;
    }
}
