/*
 * Stand-in for the WiFi access points around the phone (the cameras' own access points): a name,
 * a password, a security kind and an on/off switch. The phone's WiFi (ShadowPhoneWifi) lists the
 * ones that are on in its scan and joins one when the app gives its password.
 */
package host;

import java.util.ArrayList;
import java.util.List;

public class AccessPoint {
    public static final String WPA = "WPA";
    public static final String WEP = "WEP";
    public static final String OPEN = "OPEN";

    static final List<AccessPoint> all = new ArrayList<>();

    private String ssid;
    private String password;
    private final String security;
    private boolean on = true;

    private AccessPoint(String ssid, String password, String security) {
        this.ssid = ssid;
        this.password = password;
        this.security = security;
    }

    /** A new access point, switched on. */
    public static synchronized AccessPoint add(String ssid, String password, String security) {
        AccessPoint ap = new AccessPoint(ssid, password, security);
        all.add(ap);
        return ap;
    }

    /** Forgets every access point and the phone's networks, and leaves the phone unjoined. */
    public static void reset() {
        ShadowPhoneWifi.reset();
        synchronized (AccessPoint.class) {
            all.clear();
        }
    }

    static synchronized AccessPoint find(String ssid) {
        for (AccessPoint ap : all) {
            if (ap.on && ap.ssid.equals(ssid)) {
                return ap;
            }
        }
        return null;
    }

    public String getSsid() {
        return ssid;
    }

    public String getPassword() {
        return password;
    }

    public String getSecurity() {
        return security;
    }

    public boolean isOn() {
        return on;
    }

    /** Switching it off drops the phone if it was joined to it. */
    public void setOn(boolean on) {
        this.on = on;
        if (!on && isJoined()) {
            ShadowPhoneWifi.drop();
        }
    }

    /** New name and password take effect as the access point restarts: a joined phone is dropped. */
    public void change(String ssid, String password) {
        boolean joined = isJoined();
        this.ssid = ssid;
        this.password = password;
        if (joined) {
            ShadowPhoneWifi.drop();
        }
    }

    public boolean isJoined() {
        return ShadowPhoneWifi.joined() == this;
    }

    /** The scan's capabilities text for this security kind. */
    String capabilities() {
        if (WPA.equals(security)) {
            return "[WPA2-PSK-CCMP][ESS]";
        } else if (WEP.equals(security)) {
            return "[WEP][ESS]";
        }
        return "[ESS]";
    }

    /** Whether a network the app configured opens this access point. */
    boolean accepts(String preSharedKey, String wepKey) {
        if (OPEN.equals(security)) {
            return true;
        }
        String quoted = "\"" + password + "\"";
        if (WEP.equals(security)) {
            return quoted.equals(wepKey) || password.equals(wepKey);
        }
        return quoted.equals(preSharedKey);
    }
}
