/*
 * Connects Android devices by id, tracks them and hands them to callers, with every instance
 * sharing one static map from device id to AndroidDevice. Each instance also records which devices
 * it connected itself, so kill() tears down only those. connectDevice asks AndroidNativeType to
 * choose a device and thread slot, opens an "ANDROID" session for it, connects through the
 * returned launcher, optionally starts a package, then registers the device. The other methods
 * look devices up in the shared map by id.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.android.AndroidDevice;
import in.co.torlevia.mode.ModeManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.response.HttpResponse;
import net.sf.torlevia.rhino.ApplicationTypeManager;
import net.sf.torlevia.rhino.ScriptRunner;
import net.sf.torlevia.session.Session;
import net.sf.torlevia.test.NativeAndroidLauncher;
import net.sf.torlevia.util.AndroidUtils;
import net.sf.torlevia.util.Utils;

public class AndroidManager implements ApplicationTypeManager {

    private final static Logger logger = Logger.getLogger(AndroidManager.class.getName());
    /**
     * Shared by every AndroidManager and keyed by the id the launcher reports, so a device
     * connected through one manager is visible to all of them.
     */
    private static Map<String, AndroidDevice> androidDevices = new ConcurrentHashMap<String, AndroidDevice>();
    /**
     * Device id to the AndroidNativeType that connected it; kill() uses it to release capacity
     * slots and drop entries from the shared map.
     */
    private Map<String, AndroidNativeType> devicesConnectedByThisManager = new HashMap<String, AndroidNativeType>();
    private ScriptRunner scriptRunner;

    public AndroidManager() {
    }

    /**
     * Registers this manager with the runner; only this constructor sets scriptRunner.
     */
    public AndroidManager(ScriptRunner scriptRunner) {
        this.scriptRunner = scriptRunner;
        scriptRunner.addApplicationTypeManager(this);
    }

    /**
     * Needs the ScriptRunner constructor, since the thread number comes from the runner and picks
     * an entry of that type's per-thread device list.
     */
    public String getConnectedDevice(String type) throws Exception {
        int threadNo = scriptRunner.getThreadNo();
        AndroidNativeType androidNativeType = AndroidNativeType.getInstance(type);
        return androidNativeType.getCurrentDeviceId(threadNo);
    }

    /**
     * Passes a null package, so no application is started, and -1 as the script thread number.
     */
    public String connectDevice(String type) throws Exception {
        return connectDevice(type, null, -1);
    }

    /**
     * Holds the shared map's lock across the check, the connection and the put, so two callers
     * can't both connect the same id. If the id is already present it is returned unchanged and
     * nothing else runs. A failed connection throws from AndroidNativeType.connectDevice before
     * any map entry is made.
     */
    public String connectDevice(String type, String pkg, int scriptThreadNo) throws Exception {
        synchronized (androidDevices) {
            if (!androidDevices.containsKey(type)) {
                AndroidNativeType androidNativeType = AndroidNativeType.getInstance(type);
                Object deviceIds[] = androidNativeType.getDeviceAndThreadNo(scriptThreadNo, true);
                type = (String) deviceIds[0];
                int threadNo = (Integer) deviceIds[1];
                Session androidDeviceSession = ModeManager.getInstance().getSession("ANDROID", type);
                if (scriptRunner != null) {
                    androidDeviceSession.setSuiteInfo(scriptRunner.getSuiteInfo());
                }
                NativeAndroidLauncher nativeAndroidLauncher = androidNativeType.connectDevice(type, threadNo);
                AndroidDevice androidDevice = nativeAndroidLauncher.getDevice();
                if (!Utils.isBlankOrNull(pkg)) {
                    androidDevice.startApplication(pkg);
                }
                // The key stored and returned is the launcher's device id, which can differ from
                // the type passed in.
                type = nativeAndroidLauncher.getDeviceId();
                androidDevices.put(type, androidDevice);
                devicesConnectedByThisManager.put(type, androidNativeType);
            }
        }
        return type;
    }

    /**
     * For each device this instance connected, killInstance stops its launcher, frees its capacity
     * slot and returns the launcher's id, which is the key removed from the shared map.
     */
    public void kill() {
        Set<String> keys = devicesConnectedByThisManager.keySet();
        for (String type : keys) {
            AndroidNativeType androidNativeType = devicesConnectedByThisManager.get(type);
            type = androidNativeType.killInstance(type);
            androidDevices.remove(type);
        }
        devicesConnectedByThisManager.clear();
    }

    public void startNativeSession(String type, String pkg) throws Exception {
        if (!androidDevices.containsKey(type)) {
            // Thread slot 0 is passed as the script thread number.
            connectDevice(type, pkg, 0);
        }
    }

    public void stopNativeSession(String type) {
        if (androidDevices.containsKey(type)) {
            androidDevices.get(type).stop();
            androidDevices.remove(type);
            devicesConnectedByThisManager.remove(type);
        }
    }

    /**
     * Returns null when the id isn't connected; AndroidViewerUI turns that into an empty response.
     */
    public HttpResponse viewScreenShot(String type) {
        if (androidDevices.containsKey(type)) {
            return androidDevices.get(type).viewScreenShot();
        }
        return null;
    }

    public boolean getScreenShotAndUIDump(String type) {
        if (androidDevices.containsKey(type)) {
            return androidDevices.get(type).getScreenShotAndUIDump();
        }
        return false;
    }

    public boolean isConnected(String type) {
        return androidDevices.containsKey(type);
    }

    public AndroidDevice getAndroidDevice(String type) {
        return androidDevices.get(type);
    }

    public List<String> getConnectedDevices() {
        return getConnectedDevices(false);
    }

    /**
     * Builds a new list from the concurrent map's keys, wrapping each key with Utils.quoted when
     * quoted is true.
     */
    public List<String> getConnectedDevices(boolean quoted) {
        List<String> androidDeviceList = new ArrayList<String>();
        Set<String> keys = androidDevices.keySet();
        for (String key : keys) {
            if (quoted) {
                androidDeviceList.add(Utils.quoted(key));
            } else {
                androidDeviceList.add(key);
            }
        }
        return androidDeviceList;
    }

    public List<String> getInstalledPackagesInDevice(String deviceId) {
        return AndroidUtils.getInstalledPackagesInDevice(deviceId);
    }

}
