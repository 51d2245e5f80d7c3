/*
 * Keeps one AndroidType per device id, each holding a CapacityTracker sized from the device's
 * capacity as read through AndroidDevicesLoader. getInstance creates the entry on first use and,
 * when asked, re-reads the capacity of an existing one. getDeviceAndThreadNo then takes a slot
 * from that tracker for a script and returns it together with the device id.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.android.AndroidDevicesLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * One Android device's thread slots for playback.
 */
public class AndroidType {

    private static final Logger logger = Logger.getLogger(AndroidType.class.getName());

    private static Map<String, AndroidType> types = new HashMap<String, AndroidType>();

    private final String deviceId;
    /**
     * Shared by every caller that gets this device id from getInstance, so slots taken and
     * released through it are counted per device.
     */
    public CapacityTracker capacityTracker;

    public static synchronized AndroidType getInstance(String deviceId, Boolean updateCapacity) {
        AndroidType type = types.get(deviceId);
        if (type == null) {
            type = new AndroidType(deviceId);
            types.put(deviceId, type);
        } else if (Boolean.TRUE.equals(updateCapacity)) {
            type.updateCapacity(deviceId);
        }
        return type;
    }

    private AndroidType(String deviceId) {
        this.deviceId = deviceId;
        capacityTracker = new CapacityTracker(readCapacity(deviceId));
    }

    public void updateCapacity(String deviceId) {
        capacityTracker.setCapacity(readCapacity(deviceId));
    }

    private static int readCapacity(String deviceId) {
        int capacity = AndroidDevicesLoader.getAndroidDeviceInfo(deviceId).getCapacity();
        // A capacity below 1 becomes 1; for example, 0 gives 1.
        return capacity > 0 ? capacity : 1;
    }

    /**
     * @return {deviceId, Integer threadNo}: the slot scriptThreadNo, or the first free one for -1
     */
    public Object[] getDeviceAndThreadNo(int scriptThreadNo, boolean isNativeOnly) throws Exception {
        // acquire throws when -1 is asked for and every slot is taken. A non-negative number is
        // taken even if it is already in use or lies beyond the capacity.
        int threadNo = capacityTracker.acquire(scriptThreadNo);
        logger.fine("Device " + deviceId + " slot " + threadNo);
        return new Object[] { deviceId, Integer.valueOf(threadNo) };
    }
}
