/*
 * Keeps one AndroidNativeType per device id in a static registry, each wrapping an AndroidType
 * that selects devices and tracks per-thread capacity. connectDevice stores a
 * NativeAndroidLauncher per device id and connects it. killInstance later stops that launcher and
 * releases the thread slot it held. A failed connection releases its slot at once.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.android.AndroidDeviceInfo;
import in.co.torlevia.android.AndroidDevicesLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import net.sf.torlevia.test.NativeAndroidLauncher;

public class AndroidNativeType {
    private final static Logger logger = Logger.getLogger(AndroidNativeType.class.getName());

    /**
     * Registry filled lazily by getInstance, which does all its work under the class lock.
     */
    private static Map<String, AndroidNativeType> devices = new HashMap<String, AndroidNativeType>();

    private List<AndroidDeviceInfo> androidDeviceInfoList = new ArrayList<AndroidDeviceInfo>();
    private Map<String, NativeAndroidLauncher> launchers = new ConcurrentHashMap<String, NativeAndroidLauncher>();
    private AndroidType androidType = null;

    public synchronized static AndroidNativeType getInstance(String deviceId) {
        return getInstance(deviceId, false);
    }

    /**
     * The first call for an id builds the instance and passes updateCapacity to AndroidType. Later
     * calls return the cached instance and refresh its capacity only when updateCapacity is true.
     */
    public synchronized static AndroidNativeType getInstance(String deviceId, Boolean updateCapacity) {
        AndroidNativeType device = devices.get(deviceId);
        if (device == null) {
            device = new AndroidNativeType(deviceId, updateCapacity);
            devices.put(deviceId, device);
        } else if (updateCapacity) {
            device.androidType.updateCapacity(deviceId);
        }

        return device;
    }

    private AndroidNativeType(String deviceId, Boolean updateCapacity) {
        androidType = AndroidType.getInstance(deviceId, updateCapacity);
        AndroidDeviceInfo info = AndroidDevicesLoader.getAndroidDeviceInfo(deviceId);
        // Adds the same info object once per unit of capacity, so a capacity of 3 gives entries 0
        // to 2, all with one device id.
        for (int i = 0; i < info.getCapacity(); i++) androidDeviceInfoList.add(info);
    }

    public NativeAndroidLauncher connectDevice(String deviceId, int threadNo) throws Exception {
        NativeAndroidLauncher launcher = NativeAndroidLauncher.getInstance(deviceId);
        // The launcher is stored before connecting so killInstance can find it by the same id.
        launchers.put(deviceId, launcher);
        launcher.setThreadNo(threadNo);
        boolean launched = launcher.connectDevice();
        if (!launched) {
            // Frees the thread slot the caller took through getDeviceAndThreadNo, so a failed
            // connection doesn't hold capacity.
            androidType.capacityTracker.release(threadNo);
            throw new Exception("Could not connect to device");
        }
        return launcher;
    }

    public String killInstance(String deviceId) {
        NativeAndroidLauncher launcher = launchers.get(deviceId);
        launcher.stop();
        int threadNo = launcher.getThreadNo();
        androidType.capacityTracker.release(threadNo);

        // AndroidManager uses this id as the key to remove from its shared device map.
        return launcher.getDeviceId();
    }

    public String getCurrentDeviceId(int threadNo) {
        // Any thread number from 0 to capacity - 1 gives the same id; a larger one makes
        // ArrayList.get throw IndexOutOfBoundsException.
        return androidDeviceInfoList.get(threadNo).getDeviceId();
    }

    public static void clear() {
        devices.clear();
    }

    public Object[] getDeviceAndThreadNo(int scriptThreadNo, boolean isNativeOnly) throws Exception {
        return androidType.getDeviceAndThreadNo(scriptThreadNo, isNativeOnly);
    }
}
