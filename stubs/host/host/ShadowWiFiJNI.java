/*
 * Stand-in for the camera maker's native library "action" behind com.action.wifi.WiFiJNI, as a
 * Robolectric shadow of the native methods the app reaches (and of the static initializer that
 * loads the library). It works on the stand-in ION camera that is on (IonCamera.current()); with
 * no camera, or the phone off its access point, every call fails (-1, or an empty text).
 */
package host;

import com.action.wifi.SettingInfo;
import com.action.wifi.SupportSettingInfo;
import com.action.wifi.WiFiJNI;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WiFiJNI.class)
public class ShadowWiFiJNI {

    /**
     * This body is empty, so the class loads without the native library that the real static
     * initializer loads.
     */
    @Implementation
    protected static void __staticInitializer__() {
    }

    private static IonCamera camera() {
        IonCamera camera = IonCamera.current();
        return camera != null && camera.accessPoint.isJoined() ? camera : null;
    }

    @Implementation
    protected int ProtocolHostName() {
        return camera() == null ? -1 : 0;
    }

    @Implementation
    protected String getHostName() {
        return camera() == null ? "" : camera().model;
    }

    @Implementation
    protected int ProtocolHostVersion() {
        return camera() == null ? -1 : 0;
    }

    @Implementation
    protected String getHostVersion() {
        return camera() == null ? "" : camera().hostVersion;
    }

    @Implementation
    protected int ProtocolWifiVersion() {
        return camera() == null ? -1 : 0;
    }

    @Implementation
    protected String getWifiVersion() {
        return camera() == null ? "" : camera().wifiVersion;
    }

    @Implementation
    protected String getActionMode() {
        return camera() == null ? "" : camera().mode;
    }

    @Implementation
    protected int getActionBatteryStatus() {
        return camera() == null ? -1 : 0;
    }

    /**
     * Battery in percent from an ION3 (version 15); the others answer the 0-5 level, from the
     * percent in the bands that the app reads an ION3's percent in.
     */
    @Implementation
    protected int getBatteryValue() {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        if (camera.family == IonCamera.Family.ION3) {
            return camera.battery;
        }
        return camera.battery > 70 ? 5 : camera.battery > 20 ? 4 : camera.battery > 10 ? 2 : 0;
    }

    /** 1 while recording. */
    @Implementation
    protected int getRecordState() {
        return camera() == null ? -1 : camera().isRecording() ? 1 : 0;
    }

    @Implementation
    protected int getCameraFreeCount() {
        return camera() == null ? -1 : camera().freeCount();
    }

    @Implementation
    protected int getCameraShot() {
        IonCamera camera = camera();
        try {
            return camera == null ? -1 : camera.takePhoto() != null ? 0 : -1;
        } catch (java.io.IOException e) {
            return -4;
        }
    }

    @Implementation
    protected int getVideoStart() {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        camera.startRecording();
        return 0;
    }

    @Implementation
    protected int getVideoStop() {
        IonCamera camera = camera();
        try {
            return camera == null ? -1 : camera.stopRecording() != null ? 0 : -1;
        } catch (java.io.IOException e) {
            return -4;
        }
    }

    @Implementation
    protected int ProtocolSwitchMassStorage() {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        camera.mode = IonCamera.MODE_STORAGE;
        return 0;
    }

    @Implementation
    protected int ProtocolSwitchUVC() {
        IonCamera camera = camera();
        return camera != null && camera.enterLive(IonCamera.MODE_LIVE) ? 0 : -1;
    }

    @Implementation
    protected int ProtocolSwitchION3UVC() {
        return ProtocolSwitchUVC();
    }

    @Implementation
    protected int ProtocolSwitchRealtime() {
        IonCamera camera = camera();
        return camera != null && camera.enterLive(IonCamera.MODE_REAL_TIME) ? 0 : -1;
    }

    @Implementation
    protected int protocolGetSettings(SettingInfo response) {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        synchronized (camera.info) {
            IonCamera.copySettings(camera.info, response);
        }
        return 0;
    }

    @Implementation
    protected int protocolGetION3Settings(SettingInfo response) {
        return protocolGetSettings(response);
    }

    @Implementation
    protected int protocolSetSettings(SettingInfo set) {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        synchronized (camera.info) {
            IonCamera.copySettings(set, camera.info);
        }
        return 0;
    }

    @Implementation
    protected int protocolSetION3Settings(SettingInfo set) {
        return protocolSetSettings(set);
    }

    /** The values each setting can take, comma-separated. */
    @Implementation
    protected int getProtocolGetSupportSettings(SupportSettingInfo info) {
        if (camera() == null) {
            return -1;
        }
        info.setVideoFhdResolution("1080P60,1080P30");
        info.setVideoHdResolution("720P120,720P60,720P30");
        info.setTvSystem("PAL,NTSC");
        info.setAutoPowerDown("Off,1,3");
        info.setAutoRotate("enable,disable");
        info.setStatus("0");
        return 0;
    }

    @Implementation
    protected int getProtocolGetION3SupportSettings(SupportSettingInfo info) {
        return getProtocolGetSupportSettings(info);
    }

    @Implementation
    protected int setSSID(String newSSID) {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        camera.stage("AP_SSID", newSSID);
        return 0;
    }

    /** The new name and password take effect together, as the access point restarts. */
    @Implementation
    protected int setPassword(String newpw) {
        IonCamera camera = camera();
        if (camera == null) {
            return -1;
        }
        camera.stage("PSK_KEY", newpw);
        camera.commit();
        return 0;
    }
}
