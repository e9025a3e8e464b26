/*
 * Checks three utilities against values the test works out itself: GsonCore parsing JSON into
 * LPDeviceConfiguration and writing it back, ArrayUtil.contains on signed bytes, and
 * NetworkUtils.getMachineHardwareAddress against an address built from the host's own interfaces.
 */
package com.zentalia.lpvr.utils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;

import org.junit.Test;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GsonCoreTest {

    @Test
    public void parsesTheDeviceListAndLeavesNullsOut() {
        List<LPDeviceConfiguration> list = GsonCore.fromModelJson("[{\"id\":1,\"clientid\":\"c\",\"devicename\":\"Speaker\"}]",
                new TypeToken<List<LPDeviceConfiguration>>() {
                });
        assertEquals("c", list.get(0).getClientid());
        // The expected text has no clientid key, so the object parsed without one must be written
        // with that null field dropped.
        assertEquals("{\"id\":1,\"devicename\":\"Speaker\"}", GsonCore.toJson(GsonCore.fromJson("{\"id\":1,\"devicename\":\"Speaker\"}", LPDeviceConfiguration.class)));
    }

    @Test
    public void answersNullForTextThatIsNotTheModel() {
        // Input that is not JSON for the model must give null rather than throw; a single object
        // where a list is asked for must do the same.
        assertNull(GsonCore.fromJson("<html>", LPDeviceConfiguration.class));
        assertNull(GsonCore.fromModelJson("{\"id\":1}", new TypeToken<List<LPDeviceConfiguration>>() {
        }));
    }

    @Test
    public void containsFindsOnlyTheBytesThemselves() {
        // (byte) 0xFF is -1, so the match must compare the signed bytes as they are; 0xFE occurs
        // nowhere and must not match.
        assertTrue(ArrayUtil.contains(new byte[]{0x41, (byte) 0xFF, 0x42}, new byte[]{(byte) 0xFF, 0x42}));
        assertFalse(ArrayUtil.contains(new byte[]{0x41, (byte) 0xFF, 0x42}, new byte[]{(byte) 0xFE}));
    }

    /**
     * wlan0's address is preferred; without one (as on these hosts) it is the first interface's
     * that has one.
     */
    @Test
    public void theHardwareAddressFallsBackToAnotherInterface() throws Exception {
        String first = null;
        String wlan = null;
        for (NetworkInterface i : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            byte[] address = i.getHardwareAddress();
            if (address != null && address.length > 0) {
                StringBuilder text = new StringBuilder();
                for (byte b : address) {
                    // %02X formats a byte through its unsigned value, so bytes 0x0A and 0xFF give
                    // ":0A:FF", and substring(1) then leaves "0A:FF".
                    text.append(String.format(":%02X", b));
                }
                // first keeps the earliest interface with a non-empty address, while wlan takes
                // wlan0's value whenever that interface is reached.
                first = first == null ? text.substring(1) : first;
                wlan = "wlan0".equals(i.getName()) ? text.substring(1) : wlan;
            }
        }
        assertEquals(wlan != null ? wlan : first, NetworkUtils.getMachineHardwareAddress());
    }
}
