package com.zentalia.lpvr.utils;

import com.google.gson.reflect.TypeToken;
import com.zentalia.lpvr.lpvrbean.LPDeviceConfiguration;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class GsonCoreTest {

    @Test
    public void parsesTheDeviceListAndLeavesNullsOut() {
        List<LPDeviceConfiguration> list = GsonCore.fromModelJson("[{\"id\":1,\"clientid\":\"c\",\"devicename\":\"Speaker\"}]",
                new TypeToken<List<LPDeviceConfiguration>>() {
                });
        assertEquals("c", list.get(0).getClientid());
        assertEquals("{\"id\":1,\"devicename\":\"Speaker\"}", GsonCore.toJson(GsonCore.fromJson("{\"id\":1,\"devicename\":\"Speaker\"}", LPDeviceConfiguration.class)));
    }

    @Test
    public void answersNullForTextThatIsNotTheModel() {
        assertNull(GsonCore.fromJson("<html>", LPDeviceConfiguration.class));
        assertNull(GsonCore.fromModelJson("{\"id\":1}", new TypeToken<List<LPDeviceConfiguration>>() {
        }));
    }
}
