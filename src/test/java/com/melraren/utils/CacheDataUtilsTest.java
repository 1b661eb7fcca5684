/*
 * Round-trips saved cameras through CacheDataUtils. Entries written with cacheConnectData and
 * cacheLastConnectData must come back after the static connectList and lastConnect are cleared, as
 * on a fresh start. The name and MAC lookups must return list indices, or -1 once an entry is
 * gone.
 */
package com.melraren.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheDataUtilsTest {

    @Test
    public void savedCamerasAreReadBackFoundAndForgotten() {
        Context context = RuntimeEnvironment.getApplication();
        CacheDataUtils cache = CacheDataUtils.getInstance();
        // connectList is static, so it is cleared before saving to keep entries from earlier tests
        // out of the two expected here.
        CacheDataUtils.connectList = null;
        cache.cacheConnectData(context, Keys.snapType, "Snap A", "AA:BB:CC:DD:EE:01");
        cache.cacheConnectData(context, Keys.ap1Type, "ION B", "");
        cache.cacheLastConnectData(context, Keys.ap1Type, "ION B", null);

        CacheDataUtils.connectList = null;
        CacheDataUtils.lastConnect = null;
        cache.getConnectedCacheData(context);
        cache.getLastConnectedCacheData(context);
        assertEquals(2, CacheDataUtils.connectList.size());
        assertEquals("ION B", CacheDataUtils.lastConnect.getName());
        // The second entry was saved with an empty MAC and is expected back as null, not as an
        // empty string.
        assertNull(CacheDataUtils.connectList.get(1).getBleMac());
        assertEquals(1, cache.checkSameNameCache("ION B"));
        assertEquals(0, cache.checkDataPositionByMac("AA:BB:CC:DD:EE:01"));

        CacheDataUtils.connectList = null; // reloaded from the cache when missing
        assertEquals(1, cache.checkDataPositionByName("ION B"));

        cache.removeConnectedCache(0, context);
        CacheDataUtils.connectList = null;
        cache.getConnectedCacheData(context);
        cache.getLastConnectedCacheData(context);
        assertEquals(1, CacheDataUtils.connectList.size());
        assertEquals(-1, cache.checkDataPositionByMac("AA:BB:CC:DD:EE:01"));
        assertEquals("ION B", CacheDataUtils.lastConnect.getName());

        // Removing the only remaining entry, which is also the last-connected one, is expected to
        // clear lastConnect as well, while removing entry 0 earlier left it.
        cache.removeConnectedCache(0, context);
        cache.getLastConnectedCacheData(context);
        assertNull(CacheDataUtils.lastConnect);
    }
}
