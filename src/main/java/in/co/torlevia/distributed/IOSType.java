/*
 * Keeps one IOSType per device id, each holding a CapacityTracker sized from the device's capacity
 * as given by IOSDevicesLoader. getInstance creates the entry on first use and re-reads the
 * capacity only when updateCapacity is TRUE. getDeviceAndThreadNo takes a slot from the tracker
 * and returns it with the device id.
 */
package in.co.torlevia.distributed;

import in.co.torlevia.ios.IOSDevicesLoader;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

/**
 * One iOS device's thread slots for playback: as many as its capacity in config/ios_devices.xml.
 */
public class IOSType {
	private static final Logger logger = Logger.getLogger(IOSType.class.getName());
	private static Map<String, IOSType> types = new HashMap<String, IOSType>();

	private final String deviceId;
	public CapacityTracker capacityTracker;

	public static synchronized IOSType getInstance(String deviceId, Boolean updateCapacity) {
		IOSType type = types.get(deviceId);
		if (type == null) {
			type = new IOSType(deviceId);
			types.put(deviceId, type);
		} else if (Boolean.TRUE.equals(updateCapacity)) {
			type.updateCapacity(deviceId);
		}
		return type;
	}

	private IOSType(String deviceId) {
		this.deviceId = deviceId;
		// Reading the capacity can run xcrun inside IOSDevicesLoader when the id is not yet known.
		capacityTracker = new CapacityTracker(readCapacity(deviceId));
	}

	public void updateCapacity(String deviceId) {
		capacityTracker.setCapacity(readCapacity(deviceId));
	}

	private static int readCapacity(String deviceId) {
		int capacity = IOSDevicesLoader.getIOSDeviceProps(deviceId).getCapacity();
		// This guard matters here, because the loader takes the capacity attribute as parsed
		// without clamping it. For example, capacity="0" gives 1 slot.
		return capacity > 0 ? capacity : 1;
	}

	/**
	 * @return {deviceId, Integer threadNo}: the slot threadNo, or the first free one for -1
	 */
	public Object[] getDeviceAndThreadNo(int threadNo) throws Exception {
		// Throws when -1 is asked for and all slots are taken. A non-negative slot number is taken
		// even if it is already in use.
		int slot = capacityTracker.acquire(threadNo);
		logger.fine("Device " + deviceId + " slot " + slot);
		return new Object[] { deviceId, Integer.valueOf(slot) };
	}
}
