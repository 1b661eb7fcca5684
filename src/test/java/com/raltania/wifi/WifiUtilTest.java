/*
 * Drives WifiUtil against the host package's ShadowPhoneWifi and AccessPoint. It covers switching
 * WiFi on with and without an access point in range, switching on while the radio is blocked, and
 * joining WEP and WPA networks, once from WiFi off. Each call goes through within, which gives it
 * a deadline.
 */
package com.raltania.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import host.AccessPoint;
import host.ShadowPhoneWifi;

/** The phone's WiFi switched on and joined, on the phone's stand-in WiFi, off the main thread as the app calls it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WifiUtilTest {
    private Application app;
    private WifiUtil wifi;

    @Before
    public void up() {
        // The host WiFi state is reset before WifiUtil is built, so each test starts with no
        // access points.
        AccessPoint.reset();
        ShadowPhoneWifi.mobile();
        app = RuntimeEnvironment.getApplication();
        wifi = new WifiUtil(app);
    }

    /** The call's result, or a failure when it has not returned within the time. */
    private static <T> T within(int seconds, Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread t = new Thread(task);
        // As a daemon, a call that never returns cannot keep the JVM alive after get throws
        // TimeoutException.
        t.setDaemon(true);
        t.start();
        return task.get(seconds, TimeUnit.SECONDS);
    }

    @Test
    public void switchingTheWifiOnReturnsWithNoAccessPointInRangeAndWhenItCannotComeOn() throws Exception {
        wifi.CloseWifi();
        assertTrue(within(40, wifi::OpenWifi));
        assertTrue(wifi.checkWifiEnabled());

        AccessPoint.add("CAM", "secret99", AccessPoint.WPA);
        assertTrue(within(60, wifi::openWifiAgain));

        wifi.CloseWifi();
        ShadowPhoneWifi.block(true);
        // With the radio blocked, openWifi is expected to give up and return false within 30
        // seconds.
        assertFalse(within(30, wifi::openWifi));
    }

    @Test
    public void joinsAWepNetworkAndOneWhileTheWifiIsOff() throws Exception {
        AccessPoint wep = AccessPoint.add("CAM-WEP", "abcde", AccessPoint.WEP);
        within(60, () -> {
            wifi.connectWifi(app, "CAM-WEP", "abcde", null);
            return null;
        });
        assertTrue(wep.isJoined());
        // connectWifi is expected to set the static WiFiConst.isConnectionWifi to 1 after joining.
        assertEquals(1, WiFiConst.isConnectionWifi);

        AccessPoint wpa = AccessPoint.add("CAM", "secret99", AccessPoint.WPA);
        wifi.CloseWifi();
        assertTrue(within(60, () -> wifi.connectionWifi(app, "CAM", "secret99")));
        assertTrue(wpa.isJoined());
    }
}
