/*
 * Stand-in for the phone's WiFi (android.net.wifi.WifiManager), as a Robolectric shadow. Its scan
 * lists the stand-in access points (AccessPoint) that are on; a network the app adds and enables
 * joins its access point when the key is right. Joined, getConnectionInfo reports the network,
 * ConnectivityManager's active network is a connected WIFI one, and the app gets
 * android.net.conn.CONNECTIVITY_CHANGE; so it does again when the phone is dropped. The phone has
 * one WiFi, so the state is kept once for every WifiManager instance (one per context).
 */
package host;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(WifiManager.class)
public class ShadowPhoneWifi extends ShadowWifiManager {
    private static final Map<Integer, WifiConfiguration> networks = new LinkedHashMap<>();
    private static int nextId;
    private static boolean enabled = true;
    private static boolean blocked;
    private static AccessPoint joined;
    private static int joinedId = -1;
    private static int lastEnabledId = -1;

    @Resetter
    public static synchronized void reset() {
        networks.clear();
        nextId = 0;
        enabled = true;
        blocked = false;
        joined = null;
        joinedId = -1;
        lastEnabledId = -1;
    }

    /** The access point the phone is joined to, or null. */
    public static synchronized AccessPoint joined() {
        return joined;
    }

    private static synchronized void join(AccessPoint ap, int id) {
        joined = ap;
        joinedId = id;
        NetworkInfo wifi = wifi(NetworkInfo.DetailedState.CONNECTED, NetworkInfo.State.CONNECTED);
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        connectivity().setActiveNetworkInfo(wifi);
        broadcast();
    }

    /** Drops the phone from its access point (out of range, switched off, restarted). */
    public static synchronized void drop() {
        if (joined == null) {
            return;
        }
        joined = null;
        joinedId = -1;
        mobile();
        broadcast();
    }

    /** The phone off WiFi: its WiFi disconnected, its active network the mobile one. */
    public static synchronized void mobile() {
        NetworkInfo wifi = wifi(NetworkInfo.DetailedState.DISCONNECTED, NetworkInfo.State.DISCONNECTED);
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        NetworkInfo mobile = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        ReflectionHelpers.setField(mobile, "mTypeName", "MOBILE");
        connectivity().setNetworkInfo(ConnectivityManager.TYPE_MOBILE, mobile);
        connectivity().setActiveNetworkInfo(mobile);
    }

    private static NetworkInfo wifi(NetworkInfo.DetailedState detailed, NetworkInfo.State state) {
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(detailed, ConnectivityManager.TYPE_WIFI, 0, true, state);
        ReflectionHelpers.setField(wifi, "mTypeName", "WIFI");
        return wifi;
    }

    private static ShadowConnectivityManager connectivity() {
        return Shadow.extract(RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    private static void broadcast() {
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /** WiFi that cannot come on (blocked or disallowed): switching it on fails. */
    public static synchronized void block(boolean block) {
        blocked = block;
    }

    @Implementation
    protected boolean setWifiEnabled(boolean enable) {
        synchronized (ShadowPhoneWifi.class) {
            if (enable && blocked) {
                return false;
            }
            enabled = enable;
            if (!enable) {
                drop();
            }
        }
        return true;
    }

    @Implementation
    protected boolean isWifiEnabled() {
        return enabled;
    }

    @Implementation
    protected int getWifiState() {
        return enabled ? WifiManager.WIFI_STATE_ENABLED : WifiManager.WIFI_STATE_DISABLED;
    }

    @Implementation
    protected boolean startScan() {
        // No scan is started and no SCAN_RESULTS_AVAILABLE broadcast follows, as it would on a
        // device. getScanResults reads the access points that are on at the moment it is called.
        return enabled;
    }

    @Implementation
    protected List<ScanResult> getScanResults() {
        List<ScanResult> results = new ArrayList<>();
        if (!enabled) {
            return results;
        }
        synchronized (AccessPoint.class) {
            for (AccessPoint ap : AccessPoint.all) {
                if (ap.isOn()) {
                    ScanResult result = new ScanResult();
                    result.SSID = ap.getSsid();
                    result.BSSID = bssid(ap);
                    result.capabilities = ap.capabilities();
                    // Every access point reports the same level (-50 dBm) and 2412 MHz (2.4 GHz
                    // channel 1). Real scans give each network its measured signal and its own
                    // channel.
                    result.level = -50;
                    result.frequency = 2412;
                    results.add(result);
                }
            }
        }
        return results;
    }

    private static String bssid(AccessPoint ap) {
        return String.format("02:00:00:00:%02x:%02x", AccessPoint.all.indexOf(ap) / 256,
                AccessPoint.all.indexOf(ap) % 256);
    }

    @Implementation
    protected List<WifiConfiguration> getConfiguredNetworks() {
        synchronized (ShadowPhoneWifi.class) {
            return new ArrayList<>(networks.values());
        }
    }

    @Implementation
    protected int addNetwork(WifiConfiguration config) {
        synchronized (ShadowPhoneWifi.class) {
            // Adding never fails here. The configuration is not checked, and the -1 that
            // WifiManager returns when adding fails never comes back.
            config.networkId = nextId++;
            config.creatorName = RuntimeEnvironment.getApplication().getPackageName();
            networks.put(config.networkId, config);
            return config.networkId;
        }
    }

    @Implementation
    protected boolean removeNetwork(int netId) {
        synchronized (ShadowPhoneWifi.class) {
            if (netId == joinedId) {
                drop();
            }
            return networks.remove(netId) != null;
        }
    }

    @Implementation
    protected boolean saveConfiguration() {
        return true;
    }

    /** Joins the network's access point if it is on and the key is right. */
    @Implementation
    protected boolean enableNetwork(int netId, boolean attemptConnect) {
        synchronized (ShadowPhoneWifi.class) {
            WifiConfiguration config = networks.get(netId);
            if (config == null) {
                return false;
            }
            lastEnabledId = netId;
            if (!attemptConnect || !enabled || netId == joinedId) {
                return true;
            }
            // The join and its CONNECTIVITY_ACTION broadcast both happen inside this call. On a
            // device, enableNetwork only starts the connection, and it completes later.
            drop();
            AccessPoint ap = AccessPoint.find(config.SSID.replace("\"", ""));
            if (ap != null && ap.accepts(config.preSharedKey, config.wepKeys[0])) {
                join(ap, netId);
            }
            return true;
        }
    }

    @Implementation
    protected boolean disableNetwork(int netId) {
        synchronized (ShadowPhoneWifi.class) {
            if (netId == joinedId) {
                drop();
            }
            return networks.containsKey(netId);
        }
    }

    @Implementation
    protected boolean disconnect() {
        drop();
        return true;
    }

    @Implementation
    protected boolean reconnect() {
        return lastEnabledId >= 0 && enableNetwork(lastEnabledId, true);
    }

    @Implementation
    protected WifiInfo getConnectionInfo() {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = Shadow.extract(info);
        synchronized (ShadowPhoneWifi.class) {
            if (joined == null) {
                shadow.setNetworkId(-1);
                shadow.setSupplicantState(SupplicantState.DISCONNECTED);
                return info;
            }
            shadow.setSSID(joined.getSsid());
            shadow.setBSSID(bssid(joined));
            shadow.setNetworkId(joinedId);
            shadow.setRssi(-50);
            shadow.setSupplicantState(SupplicantState.COMPLETED);
        }
        try {
            // The address is always loopback, not one handed out by the access point as on a
            // device.
            shadow.setInetAddress(InetAddress.getByName("127.0.0.1"));
        } catch (java.net.UnknownHostException e) {
            throw new IllegalStateException(e);
        }
        return info;
    }
}
