/*
 * Drives the device's Wi-Fi through Android's WifiManager, ConnectivityManager and
 * TelephonyManager: it turns the radio on and off, scans, lists nearby networks, builds saved
 * network profiles and connects to them. An instance takes the WifiManager and a connection-info
 * snapshot from its Context at construction. Scan results and saved configurations are cached in
 * fields, so list and index methods see whatever the last refresh stored. Most connect paths look
 * up a saved profile by quoted SSID, remove it, build a fresh one with CreateWifiInfo, add it and
 * enable it, and some then poll getSSID until the name matches. Many methods call Thread.sleep in
 * loops, which blocks the calling thread for seconds at a time.
 */
package com.raltania.wifi;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class WifiUtil {

    /**
     * Stays null until CreateWifiLock runs, so CreateWifiLock must come before AcquireWifiLock,
     * ReleaseWifiLock or unLockWifi.
     */
    WifiManager.WifiLock mWifiLock;
    private WifiManager mWifiManager;
    /**
     * Snapshot of the current connection, taken in the constructor. getSSID, isWifiConnectION and
     * the 3-argument connectWifi replace it, and disconnectWifi sets it to null. The Get*
     * accessors read it as it stands and report "NULL" or 0 while it is null.
     */
    private WifiInfo mWifiInfo;
    /**
     * Scan results from the last refresh. Stays null until OpenWifi, startScan, StartScan or
     * getWifiCipherType stores a list.
     */
    private List<ScanResult> mWifiList;
    /**
     * Saved networks as of the last startScan or StartScan. ConnectConfiguration, hiddenSSID and
     * displaySSID take positions in this list.
     */
    private List<WifiConfiguration> mWifiConfiguration;
    /**
     * Kept so that getSSID, isWifiConnectION and isSimExist can reach system services after
     * construction.
     */
    Context context;

    public WifiManager getmWifiManager() {
        return mWifiManager;
    }

    public WifiUtil(Context context) {
        mWifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        mWifiInfo = mWifiManager.getConnectionInfo();
        this.context = context;
    }

    /**
     * If Wi-Fi is already on, returns true at once without scanning. Otherwise it requests
     * enabling, then runs up to 10 passes of a 2 s sleep followed by a scan read, stopping once
     * results appear, so it can wait about 20 s. The result is only setWifiEnabled's answer, not
     * whether a scan found anything.
     */
    public boolean OpenWifi() {
        boolean bRet = true;

        if (!mWifiManager.isWifiEnabled()) {
            bRet = mWifiManager.setWifiEnabled(true);
        } else {
            return bRet;
        }
        int count = 0;
        while (count < 10) {
            // This test runs before the sleep, so results cached by an earlier scan end the loop
            // on its first pass.
            if (mWifiList != null && mWifiList.size() != 0) {
                break;
            }
            try {
                // An interrupt skips this pass's scan read, but count still rises below, so the
                // bound of 10 passes holds.
                Thread.currentThread().sleep(2000);
                mWifiManager.startScan();
                mWifiList = mWifiManager.getScanResults();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            count++;
        }
        return bRet;
    }

    /**
     * startScan only requests a scan, and it finishes asynchronously. getScanResults returns
     * whatever the system holds right now, which may come from an earlier scan.
     */
    public void startScan() {
        mWifiManager.startScan();
        mWifiList = mWifiManager.getScanResults();
        mWifiConfiguration = mWifiManager.getConfiguredNetworks();
    }

    public void CloseWifi() {
        if (mWifiManager.isWifiEnabled()) {
            mWifiManager.setWifiEnabled(false);
        }
    }

    public void AcquireWifiLock() {
        mWifiLock.acquire();
    }

    /**
     * Checks isHeld first so that a lock which is not held is never released.
     */
    public void ReleaseWifiLock() {
        if (mWifiLock.isHeld() == true) {
            mWifiLock.release();
        }
    }

    /**
     * Same behaviour as ReleaseWifiLock.
     */
    public void unLockWifi() {
        if (mWifiLock.isHeld() == true) {
            mWifiLock.release();
        }
    }

    public android.net.wifi.WifiManager.WifiLock getmWifiLock() {
        return mWifiLock;
    }

    public void CreateWifiLock(String Name) {
        mWifiLock = mWifiManager.createWifiLock(Name);
    }

    public List<WifiConfiguration> GetConfiguration() {
        return mWifiConfiguration;
    }

    /**
     * Indexes the list cached by the last startScan or StartScan. An index at or past its size
     * returns quietly. Passing true to enableNetwork asks the system to connect to this network.
     */
    public void ConnectConfiguration(int index) {
        if (index >= mWifiConfiguration.size()) {
            return;
        }

        mWifiManager.enableNetwork(
                mWifiConfiguration.get(index).networkId,
                true);
    }

    public void StartScan() {
        mWifiManager.startScan();
        mWifiList = mWifiManager.getScanResults();
        mWifiConfiguration = mWifiManager.getConfiguredNetworks();
    }

    public List<ScanResult> GetWifiList() {
        return mWifiList;
    }

    /**
     * Entries are numbered from 1, so the first scan result is preceded by "Index_1:". The
     * trailing empty append adds no separator, so entries run on directly. Needs a cached scan
     * list.
     */
    public StringBuilder LookUpScan() {
        StringBuilder stringBuilder = new StringBuilder();
        for (int i = 0; i < mWifiList.size(); i++) {
            stringBuilder.append("Index_" + new Integer(i + 1).toString() + ":");

            stringBuilder.append((mWifiList.get(i)).toString());

            stringBuilder.append("");
        }
        return stringBuilder;
    }

    /**
     * Builds one map per cached scan result, with the SSID under "wifiname" and getSecurity's code
     * under "capabilities". Networks with the same name appear once per access point. Returns an
     * empty list before any scan.
     */
    public List<Map<String, Object>> wifilist() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        if (mWifiList != null) {
            for (int i = 0; i < mWifiList.size(); i++) {
                Map<String, Object> listItem = new HashMap<String, Object>();
                ScanResult sr = mWifiList.get(i);
                listItem.put("wifiname", sr.SSID);
                listItem.put("capabilities", getSecurity(sr));
                list.add(listItem);
            }
        }
        return list;
    }

    /**
     * Matches the unquoted scan-result SSID exactly and returns the cipher of the first match.
     * Returns null when the name is not in the cached results or no scan has been cached, and
     * connectionWifiNet treats null as "not found".
     */
    public WifiCipherType wifimap(String wifiname) {
        Map<String, Object> map = new HashMap<String, Object>();
        if (mWifiList != null) {
            for (int i = 0; i < mWifiList.size(); i++) {
                ScanResult sr = mWifiList.get(i);
                if (sr.SSID.equals(wifiname)) {
                    return getCipherType(sr);
                }
            }
        }
        return null;
    }

    /**
     * Keyed by SSID. When several access points share a name, a later entry overwrites an earlier
     * one, so the last one in scan order decides the type that connectionWifi uses.
     */
    public Map<String, Object> wifimap() {
        Map<String, Object> map = new HashMap<String, Object>();
        if (mWifiList != null) {
            for (int i = 0; i < mWifiList.size(); i++) {
                ScanResult sr = mWifiList.get(i);
                System.out.println("sr.SSID===" + sr.SSID);
                map.put(sr.SSID, getCipherType(sr));
            }
        }
        return map;
    }

    /**
     * Reports saved-network names exactly as stored. Profiles made by CreateWifiInfo keep their
     * surrounding double quotes, unlike scan-result names.
     */
    public List<Map<String, Object>> configuredwifilist() {
        List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();

        if (mWifiConfiguration != null) {
            for (int i = 0; i < mWifiConfiguration.size(); i++) {
                Map<String, Object> listItem = new HashMap<String, Object>();
                listItem.put("wifiname", mWifiConfiguration.get(i).SSID);
                list.add(listItem);
            }
        }
        return list;
    }

    /**
     * Returns the raw signal strength of the cached scan result at this position. getWifiList
     * instead buckets this value into 5 levels.
     */
    public int getLevel(int index) {
        return mWifiList.get(index).level;
    }

    /**
     * These getters read the stored snapshot and do not re-query the system.
     */
    public String GetMacAddress() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getMacAddress();
    }

    public String GetBSSID() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.getBSSID();
    }

    /**
     * Re-reads the connection info, then returns "" unless the active network is Wi-Fi and
     * connected. WifiInfo reports a text name wrapped in double quotes; the quotes are stripped so
     * the result can be compared with scan-result names. For example, "\"Home\"" becomes Home.
     */
    public String getSSID() {
        mWifiInfo = mWifiManager.getConnectionInfo();
        String ssid = "";
        if (isWiFiActive(context)) {
            if (mWifiInfo != null) {
                ssid = mWifiInfo.getSSID();
                if (ssid != null && ssid.equals("")) {
                    ssid = "";
                } else if (ssid != null && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        return ssid;
    }

    /**
     * The integer holds the first octet in its lowest byte; intToIp turns it into dotted text.
     */
    public int GetIPAddress() {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getIpAddress();
    }

    /**
     * Returns 0 when the snapshot is null, and disconnectWifi passes that value straight to
     * disableNetwork.
     */
    public int GetNetworkId() {
        return (mWifiInfo == null) ? 0 : mWifiInfo.getNetworkId();
    }

    public String GetWifiInfo() {
        return (mWifiInfo == null) ? "NULL" : mWifiInfo.toString();
    }

    /**
     * Sleeps in 100 ms steps for as long as the state stays WIFI_STATE_ENABLING, then adds the
     * profile and enables it. addNetwork returns -1 when it rejects a profile, and enableNetwork's
     * result is not returned here.
     */
    public void AddNetwork(WifiConfiguration wcg) {

        while (true) {
            if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                break;
            }
            try {
                Thread.currentThread().sleep(100);
            } catch (InterruptedException e) {
            }
        }

        int wcgID = mWifiManager.addNetwork(wcg);

        System.out.println("SSID->" + wcg.SSID);
        mWifiManager.enableNetwork(wcgID, true);
    }

    /**
     * Disables the profile before disconnecting so the system does not pick that network again on
     * its own right away.
     */
    public void DisconnectWifi(int netId) {
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
    }

    public boolean removeNetworkLink(int netId) {
        return mWifiManager.removeNetwork(netId);
    }

    /**
     * Changes only the cached configuration object at this position in the list from the last
     * startScan or StartScan.
     */
    public void hiddenSSID(int index) {
        mWifiConfiguration.get(index).hiddenSSID = true;
    }

    public void displaySSID(int index) {
        mWifiConfiguration.get(index).hiddenSSID = false;
    }

    public void checkNetWorkState() {
        if (mWifiInfo != null) {
            Log.i("System", "");
        } else {
            Log.i("System", "");
        }
    }

    public WifiInfo getmWifiInfo() {
        return mWifiInfo;
    }

    /**
     * Takes the network id from the stored snapshot, so a stale snapshot targets the network that
     * was current when it was taken. Clearing mWifiInfo afterwards makes the Get* accessors report
     * "NULL" or 0 until something refreshes it.
     */
    public void disconnectWifi() {
        int netId = GetNetworkId();
        mWifiManager.disableNetwork(netId);
        mWifiManager.disconnect();
        mWifiInfo = null;

    }

    /**
     * The order of the tests decides the code: 1 for WEP, 2 for WPA, 3 for EAP and 0 otherwise. A
     * capabilities string such as "[WPA2-EAP-CCMP]" contains "WPA" and so yields 2. Code 3 is
     * reached only when neither "WEP" nor "WPA" appears, and an open network such as "[ESS]"
     * yields 0.
     */
    public static int getSecurity(ScanResult result) {

        if (result.capabilities.contains("WEP")) {
            return 1;
        } else if (result.capabilities.contains("WPA")) {
            return 2;
        } else if (result.capabilities.contains("EAP")) {
            return 3;
        }

        return 0;

    }

    /**
     * Uses the same test order as getSecurity and returns the enum instead of an int, with NONE
     * for an open network.
     */
    public static WifiCipherType getCipherType(ScanResult result) {

        if (result.capabilities.contains("WEP")) {
            return WifiCipherType.WEP;
        } else if (result.capabilities.contains("WPA")) {
            return WifiCipherType.WPA;
        } else if (result.capabilities.contains("EAP")) {
            return WifiCipherType.EAP;
        }

        return WifiCipherType.NONE;

    }

    /**
     * Replaces any saved profile of the same name with a fresh one and enables it. A true result
     * means only that enableNetwork accepted the request, not that the device has associated.
     */
    public boolean connectIon(String SSID, String Password, WifiCipherType Type) {
        WifiConfiguration tempConfig = this.IsExists(SSID);
        if (tempConfig != null) {
            mWifiManager.removeNetwork(tempConfig.networkId);
        }
        WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password,
                Type);
        int netID = mWifiManager.addNetwork(wifiConfig);
        return mWifiManager.enableNetwork(netID, true);
    }

    /**
     * Behaves the same as connectIon.
     */
    public boolean connectNet(String SSID, String Password, WifiCipherType Type) {
        WifiConfiguration tempConfig = this.IsExists(SSID);
        if (tempConfig != null) {
            mWifiManager.removeNetwork(tempConfig.networkId);
        }
        WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password,
                Type);
        int netID = mWifiManager.addNetwork(wifiConfig);
        return mWifiManager.enableNetwork(netID, true);
    }

    /**
     * OpenWifi can wait about 20 s, and this method returns false without touching profiles when
     * enabling is refused. It then waits out WIFI_STATE_ENABLING in 100 ms steps before replacing
     * the profile, so addNetwork runs with the radio past that state.
     */
    public boolean Connect(String SSID, String Password, WifiCipherType Type) {
        boolean bRet = false;
        if (OpenWifi()) {
            while (true) {
                if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING) {
                    break;
                }
                try {
                    Thread.currentThread().sleep(100);
                } catch (InterruptedException e) {
                }
            }

            WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password,
                    Type);
            if (wifiConfig != null) {
                WifiConfiguration tempConfig = this.IsExists(SSID);
                if (tempConfig != null) {
                    mWifiManager.removeNetwork(tempConfig.networkId);
                }
                int netID = mWifiManager.addNetwork(wifiConfig);
                System.out.println("SSID->" + netID);
                bRet = mWifiManager.enableNetwork(netID, true);
                System.out.println("" + bRet);
            }
        }
        return bRet;
    }

    /**
     * Saved names carry double quotes, so "Home" matches a stored "\"Home\"". Returns the first
     * match, or null when nothing matches or getConfiguredNetworks returns null.
     */
    private WifiConfiguration IsExists(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();
        if (existingConfigs != null) {

            for (WifiConfiguration existingConfig : existingConfigs) {

                if (existingConfig.SSID.equals("\"" + SSID + "\"")) {

                    return existingConfig;
                }
            }
        }
        return null;
    }

    /**
     * Clears every allowed-set bitset, then fills the profile by type. A null Type matches no
     * branch and leaves only the quoted SSID set.
     */
    private WifiConfiguration CreateWifiInfo(String SSID, String Password,
                                             WifiCipherType Type) {
        WifiConfiguration config = new WifiConfiguration();
        config.allowedAuthAlgorithms.clear();
        config.allowedGroupCiphers.clear();
        config.allowedKeyManagement.clear();
        config.allowedPairwiseCiphers.clear();
        config.allowedProtocols.clear();
        // WifiConfiguration expects a text SSID wrapped in double quotes.
        config.SSID = "\"" + SSID + "\"";

        // Treats the network as open: no key management is allowed.
        if (Type == WifiCipherType.NONE) {
            config.wepKeys[0] = "";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        // A quoted key is taken as a text WEP key. Shared-key authentication is allowed, with
        // WEP40, WEP104, TKIP and CCMP as group ciphers.
        if (Type == WifiCipherType.WEP) {
            config.wepKeys[0] = "\"" + Password + "\"";
            config.hiddenSSID = true;
            config.allowedAuthAlgorithms
                    .set(WifiConfiguration.AuthAlgorithm.SHARED);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP40);
            config.allowedGroupCiphers
                    .set(WifiConfiguration.GroupCipher.WEP104);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            config.wepTxKeyIndex = 0;
        }
        // The quoted preSharedKey is read as a text passphrase. TKIP and CCMP are allowed for both
        // group and pairwise ciphers, and both the WPA and RSN protocols are allowed.
        // hiddenSSID=true makes the system probe for the network by name.
        if (Type == WifiCipherType.WPA) {
            config.preSharedKey = "\"" + Password + "\"";
            config.hiddenSSID = true;
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.TKIP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);

            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.TKIP);
            config.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.CCMP);
            config.allowedPairwiseCiphers
                    .set(WifiConfiguration.PairwiseCipher.CCMP);

            config.allowedProtocols.set(WifiConfiguration.Protocol.WPA);
            config.allowedProtocols.set(WifiConfiguration.Protocol.RSN);
            config.status = WifiConfiguration.Status.ENABLED;
        }
        // Allows the WPA_EAP and IEEE8021X key-management schemes, and also fills preSharedKey
        // from the password.
        if (Type == WifiCipherType.EAP) {
            config.preSharedKey = "\"" + Password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_EAP);
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.IEEE8021X);
        }
        return config;
    }

    /**
     * Returns true when Wi-Fi is on and holds a nonzero IP address, and prints that address.
     * Otherwise it returns true when the active network of any type is CONNECTED, and prints the
     * type name. Returns false when there is no available active network.
     */
    public boolean detect(Activity act) {
        boolean detect = false;
        ConnectivityManager manager = (ConnectivityManager) act.getApplicationContext().
                getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager != null) {
            NetworkInfo networkinfo = manager.getActiveNetworkInfo();
            if (networkinfo != null && networkinfo.isAvailable()) {
                WifiManager wifiManager = (WifiManager) act.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
                if (wifiManager.isWifiEnabled() && ipAddress != 0) {
                    System.out.println("" + intToIp(ipAddress));
                    detect = true;
                } else {
                    if (networkinfo.getState() == NetworkInfo.State.CONNECTED) {
                        System.out.println("" + networkinfo.getTypeName());
                        detect = true;
                    }
                }
            }
        }
        return detect;
    }

    /**
     * Prints the lowest byte first: bits 0–7 give the first octet and bits 24–31 give the last.
     */
    private String intToIp(int paramInt) {
        return (paramInt & 0xFF) + "." + (0xFF & paramInt >> 8) + "."
                + (0xFF & paramInt >> 16) + "." + (0xFF & paramInt >> 24);
    }

    /**
     * Always connects as WPA, whatever the scan reports.
     */
    public boolean connectionIONWifi(Context context, String SSID, String Password) {
        return connectIon(SSID, Password, WifiCipherType.WPA);
    }

    /**
     * Refreshes the caches, then tries to connect only if the name appears in the scan results;
     * otherwise it returns false without any attempt.
     */
    public boolean connectionWifiNet(Context context, String SSID, String Password) {
        boolean wifiFlag = false;
        this.StartScan();
        WifiCipherType type = wifimap(SSID);
        if (type != null)
            wifiFlag = connectNet(SSID, Password, type);
        return wifiFlag;
    }

    /**
     * Requests enabling only when Wi-Fi is off and not already enabling. The scan read that
     * follows can come back empty while the radio is still starting, and then the SSID is not
     * found and the method returns false. Connect performs its own enable wait.
     */
    public boolean connectionWifi(Context context, String SSID, String Password) {
        boolean wifiFlag = false;
        if (!mWifiManager.isWifiEnabled()) {
            if (mWifiManager.getWifiState() != WifiManager.WIFI_STATE_ENABLING)
                mWifiManager.setWifiEnabled(true);
        }
        this.StartScan();
        Map<String, Object> map = wifimap();
        WifiCipherType type = (WifiCipherType) map.get(SSID);
        if (type != null) {
            wifiFlag = Connect(SSID, Password, type);
        }
        return wifiFlag;
    }

    /**
     * Reads the Wi-Fi network's state directly, whether or not Wi-Fi is the active network.
     */
    public boolean isWifiConnect(Context context) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiNetwork = connManager
                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (wifiNetwork.getState() == NetworkInfo.State.CONNECTED) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Polls getSSID up to 3 more times, 2 s apart, for about 6 s in total. An interrupted sleep
     * skips count++, so that pass is repeated. Once the name matches, it waits in 200 ms steps for
     * as long as the Wi-Fi network info is not CONNECTED.
     */
    public boolean isWifiConnectION(String ssid) {
        ConnectivityManager connManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connManager != null) {
            mWifiInfo = mWifiManager.getConnectionInfo();
            String connectedSsid = getSSID();
            int count = 0;
            while (!ssid.equals(connectedSsid) && count < 3) {
                try {
                    Thread.sleep(2000);
                    Log.e("", "");
                    mWifiInfo = mWifiManager.getConnectionInfo();
                    connectedSsid = getSSID();
                    count++;
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            if (ssid.equals(connectedSsid)) {
                ConnectivityManager connManager1 = (ConnectivityManager) context
                        .getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo wifiNetwork = connManager1
                        .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                while (wifiNetwork.getState() != NetworkInfo.State.CONNECTED) {
                    try {
                        Thread.sleep(200);
                        wifiNetwork = connManager1
                                .getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                return true;
            }
        }
        return false;
    }

    /**
     * True only when the active network is cellular.
     */
    public static boolean isConnectMobile(Context context) {
        ConnectivityManager cManager;
        cManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cManager != null) {
            NetworkInfo networkInfo = cManager.getActiveNetworkInfo();
            if (networkInfo != null && networkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                return true;
            }
        }
        return false;
    }


    /**
     * Reads fresh results instead of the cache and compares the unquoted scan name exactly. The
     * cached mWifiList is left unchanged.
     */
    public boolean checkWifiSSID(String ssid) {
        boolean flag = false;
        mWifiManager.startScan();
        List<ScanResult> wifiList = mWifiManager.getScanResults();
        if (wifiList != null && wifiList.size() != 0) {
            for (ScanResult scanResult : wifiList) {
                if (scanResult.SSID.equals(ssid)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    /**
     * Turns Wi-Fi off, pauses 500 ms and turns it back on. If enabling is accepted, it waits 10 s,
     * then reads scans up to 10 times, 3 s apart, so it can take about 40 s. It returns true as
     * soon as any result appears, and an interrupt ends the wait, returning whatever has been
     * found so far.
     */
    public boolean openWifiAgain() {
        boolean flag = false;
        boolean scanFlag = true;
        mWifiManager.setWifiEnabled(false);
        try {
            Thread.currentThread().sleep(500);
        } catch (InterruptedException e1) {
            e1.printStackTrace();
        }
        boolean bRet = mWifiManager.setWifiEnabled(true);
        if (bRet) {
            try {
                Thread.currentThread().sleep(10000);
                int count = 0;
                while (scanFlag && count++ < 10) {
                    mWifiManager.startScan();
                    List<ScanResult> wifiList = mWifiManager.getScanResults();
                    if (wifiList != null && wifiList.size() != 0) {
                        scanFlag = false;
                        flag = true;
                    } else {
                        Thread.currentThread().sleep(3000);
                    }
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return flag;
    }

    /**
     * Requires the active network's type name to be "WIFI" and the network to be both connected
     * and available.
     */
    public static boolean isWiFiActive(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity != null) {
            NetworkInfo info = connectivity.getActiveNetworkInfo();
            if (info != null) {
                if (info.getTypeName().equals("WIFI")
                        && info.isConnected() && info.isAvailable()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * getCipherType maps capabilities to these values, and NONE stands for an open network.
     */
    public enum WifiCipherType {
        NONE, WEP, WPA, EAP
    }

    /**
     * Any SIM state other than SIM_STATE_ABSENT counts as present, including unknown or locked
     * states.
     */
    public boolean isSimExist() {
        final TelephonyManager mTelephonyManager = (TelephonyManager) context
                .getSystemService(Context.TELEPHONY_SERVICE);
        int simState = mTelephonyManager.getSimState();
        return simState != TelephonyManager.SIM_STATE_ABSENT;
    }



    /**
     * Returns nothing; success shows only in WiFiConst.isConnectionWifi, which is reset to 0 here
     * and set to 1 by connectSourceWifi when the SSID matches. A null type is resolved from the
     * last scan results, falling back to WPA.
     */
    public void connectWifi(Context context, final String SSID, final String Password, final WifiCipherType type) {
        WiFiConst.isConnectionWifi = 0;
        WifiCipherType cipherType = type;
        if (cipherType == null) {
            cipherType = getWifiCipherType(context, SSID);
        }
        WifiConfiguration wifiConfiguration = IsExists(SSID);
        if (wifiConfiguration != null) {
            // Above API 22 an app may modify or remove only the networks it created. Whether this
            // app owns a profile is judged by whether the profile's text form contains the app's
            // package name.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                // a saved network not created by this app is only enabled, not replaced
                if (wifiConfiguration.toString().contains(context.getPackageName())) {
                    connectWifi(context, SSID, Password, cipherType, wifiConfiguration);
                } else {
                    connectSourceWifi(wifiConfiguration);
                }
            } else {
                connectWifi(context, SSID, Password, cipherType, wifiConfiguration);
            }
        } else {
            connectWifi(context, SSID, Password, cipherType, null);
        }
    }

    /**
     * After a successful removal, saveConfiguration persists the change before the fresh profile
     * is added. If removal is refused, the old profile id is enabled as it is, and the password
     * and type go unused.
     */
    private void connectWifi(Context context, final String SSID, final String Password, final WifiCipherType type, WifiConfiguration wifiConfiguration) {
        int netWorkId;
        if (wifiConfiguration != null) {
            boolean removed = mWifiManager.removeNetwork(wifiConfiguration.networkId);
            if (removed) {
                mWifiManager.saveConfiguration();
                WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, type);
                netWorkId = mWifiManager.addNetwork(wifiConfig);
                connectSourceWifi(SSID, netWorkId);
            } else {
                System.out.println("");
                connectSourceWifi(SSID, wifiConfiguration.networkId);
            }
        } else {
            WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, type);
            netWorkId = mWifiManager.addNetwork(wifiConfig);
            connectSourceWifi(SSID, netWorkId);
        }
    }

    /**
     * The stored name loses its quotes so it can be compared with getSSID's unquoted result. Empty
     * readings raise count, up to 20, and readings of another network raise hasConnect. Each
     * mismatch re-enables the profile; the loop gives up on the 5th mismatch or when re-enabling
     * is refused, so it runs at most about 25 one-second passes.
     */
    private void connectSourceWifi(WifiConfiguration wifiConfiguration) {
        String source = wifiConfiguration.SSID.replaceAll("\"", "");
        boolean bRet = mWifiManager
                .enableNetwork(wifiConfiguration.networkId, true);
        if (bRet) {
            String ssid;
            int count = 0, hasConnect = 0;
            while (count < 20) {
                ssid = getSSID();
                System.out.println(ssid);
                if (ssid.equals("")) count++;
                else {
                    hasConnect++;
                    if (source.equals(ssid)) {
                        WiFiConst.isConnectionWifi = 1;
                        break;
                    } else {
                        if (mWifiManager
                                .enableNetwork(wifiConfiguration.networkId, true)) {
                            if (hasConnect > 4) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Uses the same loop as the configuration overload, but compares against the name passed in
     * and enables by id.
     */
    private void connectSourceWifi(String source, int netWorkId) {
        boolean bRet = mWifiManager
                .enableNetwork(netWorkId, true);
        if (bRet) {
            String ssid;
            int count = 0, hasConnect = 0;
            while (count < 20) {
                ssid = getSSID();
                System.out.println(ssid);
                if (ssid.equals("")) count++;
                else {
                    hasConnect++;
                    if (source.equals(ssid)) {
                        WiFiConst.isConnectionWifi = 1;
                        break;
                    } else {
                        if (mWifiManager
                                .enableNetwork(netWorkId, true)) {
                            if (hasConnect > 4) {
                                break;
                            }
                        } else {
                            break;
                        }
                    }
                }
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Applies fixed pauses between steps: 1 s, 0.5 s and 2 s for a replaced profile, and 0.5 s,
     * 0.5 s and 2 s for a new one. The removal result is not checked. Unlike connectWifi, it
     * neither checks profile ownership nor polls the SSID, and it returns enableNetwork's answer.
     */
    public boolean connectWifiWithSetting(Context context, final String SSID, final String Password, final WifiCipherType type) {
        boolean bRet = false;
        int netWorkId;
        WifiCipherType cipherType = type;
        if (cipherType == null) {
            cipherType = getWifiCipherType(context, SSID);
        }
        WifiConfiguration wifiConfiguration = IsExists(SSID);
        if (wifiConfiguration != null) {
            mWifiManager.removeNetwork(wifiConfiguration.networkId);
            WifiConfiguration wifiConfig;
            wifiConfig = this.CreateWifiInfo(SSID, Password, cipherType);
            try {
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            netWorkId = mWifiManager.addNetwork(wifiConfig);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bRet = mWifiManager.enableNetwork(netWorkId, true);
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, cipherType);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            netWorkId = mWifiManager.addNetwork(wifiConfig);
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            bRet = mWifiManager.enableNetwork(netWorkId, true);
            try {
                Thread.sleep(2000);

            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return bRet;
    }

    /**
     * Replaces mWifiManager from the given context and mWifiList with the current results, without
     * starting a scan. The loop does not stop at a match, so the last access point with this name
     * decides the type. An unknown name gives WPA.
     */
    public WifiCipherType getWifiCipherType(Context context, String SSID) {
        WifiCipherType type = null;
        mWifiManager = (WifiManager) context
                .getSystemService(Context.WIFI_SERVICE);
        mWifiList = mWifiManager.getScanResults();
        if (mWifiList != null) {
            for (int i = 0; i < mWifiList.size(); i++) {
                ScanResult sr = mWifiList.get(i);
                if (sr.SSID.equals(SSID)) {
                    type = getCipherType(sr);
                }
            }
        }
        if (type == null) type = WifiCipherType.WPA;
        return type;
    }

    /**
     * Finds the position in the saved-network list by quoted SSID, and returns -1 when the name is
     * absent.
     */
    private int getPosition(String SSID) {
        List<WifiConfiguration> existingConfigs = mWifiManager
                .getConfiguredNetworks();
        int size = existingConfigs.size();
        for (int i = 0; i < size; i++) {
            WifiConfiguration existingConfig = existingConfigs.get(i);
            if (existingConfig.SSID.equals("\"" + SSID + "\"")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Polls up to 50 times, 200 ms apart (about 10 s), for WIFI_STATE_ENABLED. Unlike OpenWifi,
     * the result reflects the actual state.
     */
    public boolean openWifi() {
        boolean bRet = false;
        this.mWifiManager.setWifiEnabled(true);
        int count = 0;
        while (count < 50) {
            int wifiState = this.mWifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                break;
            } else {
                try {
                    Thread.currentThread().sleep(200);
                    System.out.println("open wifi===============");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            count++;
        }
        // Re-reads the state after the loop, so a timeout returns false.
        int wifiState = this.mWifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
            bRet = true;
        }
        return bRet;
    }

    /**
     * Mirrors openWifi, waiting up to about 10 s for WIFI_STATE_DISABLED.
     */
    public boolean closeWifi() {
        boolean bRet = false;
        this.mWifiManager.setWifiEnabled(false);
        int count = 0;
        while (count < 50) {
            int wifiState = this.mWifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                break;
            } else {
                try {
                    Thread.currentThread().sleep(200);
                    System.out.println("close wifi===============");
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            count++;
        }
        int wifiState = this.mWifiManager.getWifiState();
        if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
            bRet = true;
        }
        return bRet;
    }

    public boolean checkWifiEnabled() {
        return mWifiManager.isWifiEnabled();
    }

    /**
     * Reads fresh results and keeps only the first access point seen for each name, recorded in
     * nameMap. "level" is calculateSignalLevel's bucket from 0 to 4. Returns null, not an empty
     * list, when getScanResults returns null.
     */
    public List<Map<String, Object>> getWifiList() {
        List<Map<String, Object>> list = null;
        this.mWifiManager.startScan();
        List<ScanResult> wifiList = this.mWifiManager.getScanResults();
        Map<String, String> nameMap = new HashMap<String, String>();
        if (wifiList != null) {
            list = new ArrayList<Map<String, Object>>();
            int size = wifiList.size();

            for (int i = 0; i < size; i++) {
                Map<String, Object> listItem = new HashMap<String, Object>();
                ScanResult sr = wifiList.get(i);
                String wifiName = sr.SSID;
                if (!TextUtils.isEmpty(nameMap.get(wifiName))) {
                    continue;
                }

                listItem.put("name", wifiName);
                listItem.put("capabilities", getSecurity(sr));
                listItem.put("level", WifiManager.calculateSignalLevel(sr.level, 5));
                list.add(listItem);
                nameMap.put(wifiName, wifiName);
            }
        }
        return list;
    }

    /**
     * Returns one entry per access point, duplicates included, or null when there are no results.
     * The cache is left unchanged.
     */
    public String[] getWifiName() {
        String[] names = null;
        mWifiManager.startScan();
        List<ScanResult> wifiList = mWifiManager.getScanResults();
        if (wifiList != null) {
            int size = wifiList.size();
            names = new String[size];

            for (int i = 0; i < size; i++) {
                ScanResult sr = wifiList.get(i);
                names[i] = sr.SSID;
            }
        }
        return names;
    }

    /**
     * Always builds a WPA profile. After enabling, it polls getSSID up to 8 times, 5 s apart, so
     * it can wait about 40 s. If removing an existing profile is refused, nothing is attempted and
     * connectSSID stays empty.
     */
    public boolean connectWifi(Context context, final String SSID, final String Password) {
        int netID;
        boolean bRet;
        String connectSSID = "";
        final WifiCipherType type = WifiCipherType.WPA;
        WifiConfiguration tempConfig = this.IsExists(SSID);
        if (tempConfig != null) {
            boolean removed = mWifiManager.removeNetwork(tempConfig.networkId);
            if (removed) {
                WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, type);
                netID = mWifiManager.addNetwork(wifiConfig);
                bRet = mWifiManager
                        .enableNetwork(netID, true);
                if (bRet) {
                    int count = 0;
                    connectSSID = getSSID();
                    // The first comparison happens before any sleep, so an immediate match skips
                    // the wait.
                    while ((!SSID.equals(connectSSID)) && count < 8) {
                        try {
                            Thread.sleep(5000);
                            mWifiInfo = mWifiManager.getConnectionInfo();
                            connectSSID = getSSID();
                            count++;
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            WifiConfiguration wifiConfig = this.CreateWifiInfo(SSID, Password, type);
            netID = mWifiManager.addNetwork(wifiConfig);
            bRet = mWifiManager
                    .enableNetwork(netID, true);
            if (bRet) {
                int count = 0;
                connectSSID = getSSID();
                while ((!SSID.equals(connectSSID)) && count < 8) {
                    try {
                        Thread.sleep(5000);
                        mWifiInfo = mWifiManager.getConnectionInfo();
                        connectSSID = getSSID();
                        count++;
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        // Success is judged by the connected name, not by enableNetwork's answer.
        return SSID.equals(connectSSID);
    }

    /**
     * Returns true when a fresh scan lists an access point with exactly this name; security is not
     * examined. A null or empty name returns false without scanning.
     */
    public boolean checkWifiIsOpen(String wifiName) {
        boolean flag = false;
        if (wifiName == null || wifiName.equals("")) {
            return flag;
        }
        mWifiManager.startScan();
        List<ScanResult> wifiList = mWifiManager.getScanResults();
        if (wifiList != null) {
            int size = wifiList.size();
            for (int i = 0; i < size; i++) {
                ScanResult sr = wifiList.get(i);
                if (wifiName.equals(sr.SSID)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }
}
